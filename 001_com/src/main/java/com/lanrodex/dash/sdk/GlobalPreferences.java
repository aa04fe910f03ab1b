/*
 * Keeps app-wide settings in mutable static fields and mirrors them into the default
 * SharedPreferences. Call initialize first: it records the app version, binds sSharedPreferences,
 * writes the current field values when the stored PREFERENCES_INITIALIZED key is missing, and then
 * loads the stored values over the fields. After that, saveToSharedPreferences writes the fields
 * back to storage and reloadPreferences reads them in again. The typed getters and setters give
 * direct key access. Every method that touches storage dereferences sSharedPreferences, so none of
 * them may run before initialize.
 */
package com.lanrodex.dash.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class GlobalPreferences {

	static final String TAG = GlobalPreferences.class.getSimpleName();

	/**
	 * Time constants are in milliseconds: SECONDS is 1000, so MINUTES is 60,000 and HOURS is
	 * 3,600,000.
	 */
	private static final long SECONDS = 1000L;
	private static final long MINUTES = 60 * SECONDS;
	public static final long HOURS = 60 * MINUTES;

	// ===============
	// Cards
	// ===============

	public static long CARDS_LAST_UPDATE_THRESHOLD = 30 * SECONDS;
	/**
	 * 20 * MINUTES gives 1,200,000 ms, stored under the "CARDS_REFRESH_INTERVAL" key.
	 */
	public static long CARDS_REFRESH_INTERVAL = 20 * MINUTES;

	// ===============
	// Card Styles
	// ===============

	public static int DEFAULT_THEME = 0xff3333ff;
	public static String STYLE_DEFAULT = "";
	public static String STYLE_CARDS = "cards1";
	public static String STYLE_FLAT = "flat";
	/**
	 * Defaults to STYLE_CARDS, and loadPreferences replaces a stored "flat" or "cards" with it, so
	 * after loading this is never "flat".
	 */
	public static String STYLE = STYLE_CARDS;
	/**
	 * These are the storage keys for DEFAULT_THEME and STYLE, and getHexColor can be given
	 * KEY_DEFAULT_THEME to read the theme as a color string.
	 */
	public static String KEY_DEFAULT_THEME = "DEFAULT_THEME";
	public static String KEY_DEFAULT_STYLE = "DEFAULT_CARD_STYLE";

	// ==========================
	// Adding more cards
	// ==========================
	public static boolean CLOSE_ONBOARDING = false;

	/**
	 * Whether the "add more cards" card is shown expanded.
	 */
	public static boolean EXPAND_ADD_MORE_CARDS = true;

	/**
	 * Whether the "rate the app" card is shown expanded.
	 */
	public static boolean EXPAND_RATE_APP = true;

	// ===============
	// BigBrother
	// ===============

	public static long BIGBROTHER_REFRESH_INTERVAL = 60 * MINUTES;
	/**
	 * 8 * HOURS gives 28,800,000 ms.
	 */
	public static long APPS_INDEX_REFRESH_INTERVAL = 8 * HOURS;

	// ===============
	// Terrain preferences
	// ===============

	public static boolean HW_ACCELERATION_DISABLED = false;

	public static String KEY_CLING_SHOWN = "CLING_SHOWN";

	/**
	 * 42 * SECONDS gives 42,000 ms, stored under "CARD_SYNC_DELAY".
	 */
	public static long CARD_SYNC_DELAY = 42 * SECONDS;

	/**
	 * Being final, this is never replaced by loading; 24 * HOURS gives 86,400,000 ms.
	 */
	public static final long TEMPLATE_REFRESH_WINDOW = 24 * HOURS;

	/**
	 * This field is neither loaded nor saved here, so it keeps 15 * MINUTES (900,000 ms) unless
	 * other code assigns it.
	 */
	public static long WALLPAPER_REFRESH_INTERVAL = 15 * MINUTES;

	// ===============
	// Globals
	// ===============

	public static int HOME_SCREENS_COUNT = 1;
	public static int HOME_SCREEN_DEFAULT_INDEX = 1;

	public static boolean MIXPANEL_SEARCH_ENABLED = false;
	public static boolean MEASURED_SEARCH_ANALYTICS_ENABLED = true;
	public static boolean MIXPANEL_ENABLED = true;

	public static boolean BETA_CARDS_ENABLED = false;

	public static boolean LOCK_WORKSPACE = false;

	public static boolean VIEWSERVER_ENABLED = false;
	public static boolean GOOGLE_ANALYTICS_ENABLED = true;
	public static boolean BIGBROTHER_ENABLED = true;

	public static boolean BADGES_ENABLED = false;

	public static boolean TOUCHWIZ_BADGES_ENABLED = true;

	public static boolean CRASHLYTICS_ENABLED = true;

	/**
	 * action to be taken when the home button is pressed
	 */
	public static int HOME_BUTTON_ACTION = 0;

	// ===========================================
	// Debug settings
	// ===========================================

	public static boolean HTTP_DEBUG_PARAM = false;
	public static boolean INJECT_TIMESTAMP_IN_HTML = false;
	public static boolean UNDER_THE_HOOD_VISIBLE = false;
	public static boolean LOCATION_DEBUG = false;
	public static boolean NETWORK_DEBUG = false;

	/**
	 * setLogLevel accepts only 1 to 5, but loadPreferences takes whatever int is stored under
	 * "LOG_LEVEL".
	 */
	public static int LOG_LEVEL = 4;

	/**
	 * The field starts true; a first run is detected from the stored key, not from this field.
	 */
	public static boolean PREFERENCES_INITIALIZED = true;
	public static boolean USE_SYSTEM_BROWSER = false;

	/**
	 * Stays null until initialize runs, and getSharedPreferencesInstance returns it as is.
	 */
	private static SharedPreferences sSharedPreferences = null;

	public static boolean TERRAIN_DEFAULT_SET_REQUIRED = false;

	public static void initialize(Context appContext) {
		Log.d(TAG, "initialize() -- START");

		try {
			PackageInfo pinfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			Device.setTerrainAppVersion("" + pinfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// A failed version lookup is only logged, and the preferences still load.
			Log.e(TAG, "Cannot read app version info: " + e);
		}


		// The guard keeps the first instance when initialize is called again.
		if (sSharedPreferences == null) {
			sSharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
		}

		// On a fresh install the key is absent, so the false default applies and every field is
		// saved as it stands. The save also stores true under this key, so later starts skip the
		// save.
		boolean initialized = getBoolean("PREFERENCES_INITIALIZED", false);
		if (!initialized)
		{
			PREFERENCES_INITIALIZED = true;
			saveToSharedPreferences();
		}

		// Loading runs after the possible save, so on a first run it reads back the values just
		// written.
		loadPreferences();
	}

	/**
	 * Overwrites the debug and analytics flags and saves all fields, so these values also survive
	 * a later loadPreferences.
	 */
	public static void initDevPreferences() {
		VIEWSERVER_ENABLED = false;
		MIXPANEL_ENABLED = true;

		GOOGLE_ANALYTICS_ENABLED = false;
		HTTP_DEBUG_PARAM = true;
		INJECT_TIMESTAMP_IN_HTML = true;

		UNDER_THE_HOOD_VISIBLE = true;
		LOCATION_DEBUG = true;
		NETWORK_DEBUG = false;

		BETA_CARDS_ENABLED = true;

		BADGES_ENABLED = false;
		TOUCHWIZ_BADGES_ENABLED = true;

		LOG_LEVEL = 2;

		EXPAND_ADD_MORE_CARDS = true;
		EXPAND_RATE_APP = true;

		saveToSharedPreferences();
	}

	public static void setLogLevel(int level) {
		// Out-of-range values such as 0 or 6 return without any change; a value of 3 sets
		// LOG_LEVEL and saves every field.
		if (level < 1 || level > 5)
			return;
		LOG_LEVEL = level;
		saveToSharedPreferences();
	}

	/**
	 * Each field is read with its current value as the default, so a missing key leaves that field
	 * unchanged.
	 */
	private static void loadPreferences() {
		Log.d(TAG, "loadPreferences() -- START");

		VIEWSERVER_ENABLED = getBoolean("VIEWSERVER_ENABLED", VIEWSERVER_ENABLED);
		CRASHLYTICS_ENABLED = getBoolean("CRASHLYTICS_ENABLED", CRASHLYTICS_ENABLED);
		BIGBROTHER_ENABLED = getBoolean("BIGBROTHER_ENABLED", BIGBROTHER_ENABLED);
		MIXPANEL_ENABLED = getBoolean("MIXPANEL_ENABLED", MIXPANEL_ENABLED);
		GOOGLE_ANALYTICS_ENABLED = getBoolean("GOOGLE_ANALYTICS_ENABLED", GOOGLE_ANALYTICS_ENABLED);
		HTTP_DEBUG_PARAM = getBoolean("HTTP_DEBUG_PARAM", HTTP_DEBUG_PARAM);
		INJECT_TIMESTAMP_IN_HTML = getBoolean("INJECT_TIMESTAMP_IN_HTML", INJECT_TIMESTAMP_IN_HTML);
		BETA_CARDS_ENABLED = getBoolean("BETA_CARDS_ENABLED", BETA_CARDS_ENABLED);
		MEASURED_SEARCH_ANALYTICS_ENABLED = getBoolean("MEASURED_SEARCH_ANALYTICS_ENABLED", MEASURED_SEARCH_ANALYTICS_ENABLED);

		UNDER_THE_HOOD_VISIBLE = getBoolean("UNDER_THE_HOOD_VISIBLE", UNDER_THE_HOOD_VISIBLE);

		LOG_LEVEL = getInt("LOG_LEVEL", LOG_LEVEL);
		CARD_SYNC_DELAY = getLong("CARD_SYNC_DELAY", CARD_SYNC_DELAY);
		CARDS_REFRESH_INTERVAL = getLong("CARDS_REFRESH_INTERVAL", CARDS_REFRESH_INTERVAL);
		BIGBROTHER_REFRESH_INTERVAL = getLong("BIGBROTHER_REFRESH_INTERVAL", BIGBROTHER_REFRESH_INTERVAL);
		APPS_INDEX_REFRESH_INTERVAL = getLong("APPS_INDEX_REFRESH_INTERVAL", APPS_INDEX_REFRESH_INTERVAL);

		HOME_BUTTON_ACTION = getInt("HOME_BUTTON_ACTION", HOME_BUTTON_ACTION);

		LOCATION_DEBUG = getBoolean("LOCATION_DEBUG", LOCATION_DEBUG);
		NETWORK_DEBUG = getBoolean("NETWORK_DEBUG", NETWORK_DEBUG);
		MIXPANEL_SEARCH_ENABLED = getBoolean("MIXPANEL_SEARCH_ENABLED", MIXPANEL_SEARCH_ENABLED);

		TOUCHWIZ_BADGES_ENABLED = getBoolean("TOUCHWIZ_BADGES_ENABLED", TOUCHWIZ_BADGES_ENABLED);
		BADGES_ENABLED = getBoolean("BADGES_ENABLED", BADGES_ENABLED);
		HW_ACCELERATION_DISABLED = getBoolean("HW_ACCELERATION_DISABLED", HW_ACCELERATION_DISABLED);
		USE_SYSTEM_BROWSER = getBoolean("USE_SYSTEM_BROWSER", USE_SYSTEM_BROWSER);

		HOME_SCREENS_COUNT = getInt("HOME_SCREENS_COUNT", HOME_SCREENS_COUNT);

		HOME_SCREEN_DEFAULT_INDEX = getInt("HOME_SCREEN_DEFAULT_INDEX", HOME_SCREEN_DEFAULT_INDEX);

		DEFAULT_THEME = getInt(KEY_DEFAULT_THEME, DEFAULT_THEME);
		STYLE = getString(KEY_DEFAULT_STYLE, STYLE);

		// legacy style names are mapped to the current card style
		if (STYLE.equals(STYLE_FLAT) || STYLE.equals("cards")) {
			// The remapped name stays in memory only until saveToSharedPreferences stores it under
			// KEY_DEFAULT_STYLE.
			STYLE = STYLE_CARDS;
		}

		LOCK_WORKSPACE = getBoolean("LOCK_WORKSPACE", LOCK_WORKSPACE);

		EXPAND_ADD_MORE_CARDS = getBoolean("EXPAND_ADD_MORE_CARDS", EXPAND_ADD_MORE_CARDS);
		EXPAND_RATE_APP = getBoolean("EXPAND_RATE_APP", EXPAND_RATE_APP);

		TERRAIN_DEFAULT_SET_REQUIRED = getBoolean("TERRAIN_DEFAULT_SET_REQUIRED", TERRAIN_DEFAULT_SET_REQUIRED);
	}

	public static void reloadPreferences() {
		Log.d(TAG, "reloadPreferences() -- START");
		loadPreferences();
	}

	/**
	 * Writes a full snapshot of the listed fields, so a field changed in memory is kept only if it
	 * is written here; setLogLevel and initDevPreferences depend on this.
	 */
	public static void saveToSharedPreferences() {
		Log.i(TAG, "Initializing default preferences...");

		SharedPreferences.Editor editor = sSharedPreferences.edit();

		editor.putBoolean("VIEWSERVER_ENABLED", VIEWSERVER_ENABLED);
		editor.putBoolean("CRASHLYTICS_ENABLED", CRASHLYTICS_ENABLED);
		editor.putBoolean("BIGBROTHER_ENABLED", BIGBROTHER_ENABLED);
		editor.putBoolean("MIXPANEL_ENABLED", MIXPANEL_ENABLED);
		editor.putBoolean("GOOGLE_ANALYTICS_ENABLED", GOOGLE_ANALYTICS_ENABLED);

		editor.putBoolean("UNDER_THE_HOOD_VISIBLE", UNDER_THE_HOOD_VISIBLE);
		editor.putBoolean("HTTP_DEBUG_PARAM", HTTP_DEBUG_PARAM);
		editor.putBoolean("BETA_CARDS_ENABLED", BETA_CARDS_ENABLED);
		editor.putBoolean("MEASURED_SEARCH_ANALYTICS_ENABLED", MEASURED_SEARCH_ANALYTICS_ENABLED);
		editor.putBoolean("INJECT_TIMESTAMP_IN_HTML", INJECT_TIMESTAMP_IN_HTML);

		editor.putBoolean("PREFERENCES_INITIALIZED", PREFERENCES_INITIALIZED);
		editor.putBoolean("BADGES_ENABLED", BADGES_ENABLED);

		editor.putBoolean("HW_ACCELERATION_DISABLED", HW_ACCELERATION_DISABLED);
		editor.putBoolean("USE_SYSTEM_BROWSER", USE_SYSTEM_BROWSER);

		editor.putBoolean("TOUCHWIZ_BADGES_ENABLED", TOUCHWIZ_BADGES_ENABLED);
		editor.putBoolean("LOCATION_DEBUG", LOCATION_DEBUG);
		editor.putBoolean("NETWORK_DEBUG", NETWORK_DEBUG);
		editor.putBoolean("MIXPANEL_SEARCH_ENABLED", MIXPANEL_SEARCH_ENABLED);

		editor.putInt("HOME_SCREEN_DEFAULT_INDEX", HOME_SCREEN_DEFAULT_INDEX);
		editor.putInt("HOME_BUTTON_ACTION", HOME_BUTTON_ACTION);

		editor.putInt(KEY_DEFAULT_THEME, DEFAULT_THEME);
		editor.putString(KEY_DEFAULT_STYLE, STYLE);

		editor.putBoolean("DEFAULTS_LOADED", true);
		editor.putInt(KEY_DEFAULT_THEME, DEFAULT_THEME);

		editor.putInt("LOG_LEVEL", LOG_LEVEL);
		editor.putLong("CARDS_REFRESH_INTERVAL", CARDS_REFRESH_INTERVAL);
		editor.putLong("BIGBROTHER_REFRESH_INTERVAL", BIGBROTHER_REFRESH_INTERVAL);
		editor.putLong("APPS_INDEX_REFRESH_INTERVAL", APPS_INDEX_REFRESH_INTERVAL);

		editor.putLong("CARD_SYNC_DELAY", CARD_SYNC_DELAY);
		editor.putBoolean("LOCK_WORKSPACE", LOCK_WORKSPACE);

		editor.putBoolean("EXPAND_ADD_MORE_CARDS", EXPAND_ADD_MORE_CARDS);
		editor.putBoolean("EXPAND_RATE_APP", EXPAND_RATE_APP);

		editor.apply();
		editor.commit();

	}

	/**
	 * The typed getters return the default when the key is absent; a key stored with another type
	 * makes SharedPreferences throw ClassCastException.
	 */
	public static boolean getBoolean(String key, boolean defValue) {
		return sSharedPreferences.getBoolean(key, defValue);
	}

	public static long getLong(String key, long defValue) {
		return sSharedPreferences.getLong(key, defValue);
	}

	public static int getInt(String key, int defValue) {
		return sSharedPreferences.getInt(key, defValue);
	}

	public static String getHexColor(String key, int defValue) {
		// The mask drops the alpha byte, so 0xff3333ff becomes "#3333FF", and %06X pads small
		// values such as 0xff0000ff to "#0000FF".
		return String.format("#%06X", (0xFFFFFF & sSharedPreferences.getInt(key, defValue)));
	}

	public static String getString(String key, String defValue) {
		return sSharedPreferences.getString(key, defValue);
	}

	/**
	 * The setters write a single key asynchronously with apply and leave the static fields alone;
	 * reloadPreferences brings a matching field up to date.
	 */
	public static void setInt(String key, int newValue) {
		SharedPreferences.Editor editor = sSharedPreferences.edit();
		editor.putInt(key, newValue);
		editor.apply();
	}

	public static void setLong(String key, long newValue) {
		SharedPreferences.Editor editor = sSharedPreferences.edit();
		editor.putLong(key, newValue);
		editor.apply();
	}

	public static void setBoolean(String key, boolean newValue) {
		SharedPreferences.Editor editor = sSharedPreferences.edit();
		editor.putBoolean(key, newValue);
		editor.apply();
	}

	public static void setString(String key, String newValue) {
		SharedPreferences.Editor editor = sSharedPreferences.edit();
		editor.putString(key, newValue);
		editor.apply();
	}

	public static void commitPreferences() {
		// The editor carries no edits, so the lasting effect of this method is to reload the
		// static fields from storage.
		SharedPreferences.Editor editor = sSharedPreferences.edit();
		editor.apply();
		editor.commit();
		reloadPreferences();

	}

	public static SharedPreferences getSharedPreferencesInstance() {
		return sSharedPreferences;

	}

}
