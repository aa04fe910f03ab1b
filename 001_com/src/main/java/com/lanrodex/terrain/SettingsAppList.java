/*
 * Builds a fixed catalogue of Android system settings screens as launchable app entries, so they
 * can be listed and searched alongside ordinary apps. Construction fills two static collections,
 * an ordered list and a map keyed by settings action, and every later lookup reads those shared
 * collections. Each entry takes its label and alias text from string resources and opens its
 * screen by firing an implicit intent for its action.
 */
package com.lanrodex.terrain;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.search.AppListLoader;
import com.torvorio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List of Settings Apps. Starts Android Settings Apps using the corresponding intents.
 * 
 * @see com.lanrodex.terrain.search.AppListLoader
 */

public class SettingsAppList {

	private static final String TAG = SettingsAppList.class.getSimpleName();
	
	// Loaded settings apps
	private static List<SettingsAppEntry> mSettingsApps;
	
	// Loaded settings apps dictionary that maps the action name to the app
	private static Map<String, SettingsAppEntry> mSettingsAppsDict;
	
	private static SettingsAppList _instance = null;
	/**
	 * Creates the shared instance on the first call; later calls return it and ignore the context
	 * passed in. The constructor stays public, and building another instance directly rebuilds
	 * both static collections.
	 */
	public static SettingsAppList getInstance(Context context) {
		if (_instance ==  null) {
			_instance = new SettingsAppList(context);
		}
		return _instance;
	}
	
	/**
	 * Constructor
	 */
	public SettingsAppList(Context context) {
		initSettingsApps(context);
	}
	
	/*
	 * Load the Android Settings apps into mSettingsApps AND mSettingsAppsDict (simple dictionary lookup by action name)
	 */
	private void initSettingsApps(Context context) {
		Log.d(TAG, "initSettingsApps loading Settings Apps - START");
		
		// A new list replaces any earlier one before filling, so a second initialisation never
		// duplicates entries.
		mSettingsApps = new ArrayList<SettingsAppList.SettingsAppEntry>();
		
		// One try covers every add: if an entry's resources cannot be read, the exception stops
		// the remaining adds, but entries already added are kept and still indexed below.
		try {
			
			// Add the settings into the mSettingsApps set
			
			mSettingsApps.add(new SettingsAppEntry(context, Settings.ACTION_WIFI_SETTINGS, R.string.settings_name_wifi, R.string.settings_aliases_wifi));
			mSettingsApps.add(new SettingsAppEntry(context, Settings.ACTION_LOCATION_SOURCE_SETTINGS, R.string.settings_name_location, R.string.settings_aliases_location));
			mSettingsApps.add(new SettingsAppEntry(context, Settings.ACTION_ACCESSIBILITY_SETTINGS, R.string.settings_name_accessibility, R.string.settings_aliases_accessibility));
			mSettingsApps.add(new SettingsAppEntry(context, Settings.ACTION_AIRPLANE_MODE_SETTINGS, R.string.settings_name_airplane, R.string.settings_aliases_airplane));
			mSettingsApps.add(new SettingsAppEntry(context, Settings.ACTION_BLUETOOTH_SETTINGS, R.string.settings_name_bluetooth, R.string.settings_aliases_bluetooth));
			mSettingsApps.add(new SettingsAppEntry(context, Settings.ACTION_DATA_ROAMING_SETTINGS, R.string.settings_name_roaming, R.string.settings_aliases_roaming));
			mSettingsApps.add(new SettingsAppEntry(context, Settings.ACTION_DATE_SETTINGS, R.string.settings_name_date, R.string.settings_aliases_date));
			mSettingsApps.add(new SettingsAppEntry(context, Settings.ACTION_DISPLAY_SETTINGS, R.string.settings_name_display, R.string.settings_aliases_display));
			mSettingsApps.add(new SettingsAppEntry(context, Settings.ACTION_NFC_SETTINGS, R.string.settings_name_nfc, R.string.settings_aliases_nfc));
			mSettingsApps.add(new SettingsAppEntry(context, Settings.ACTION_PRIVACY_SETTINGS, R.string.settings_name_privacy, R.string.settings_aliases_privacy));
			mSettingsApps.add(new SettingsAppEntry(context, Settings.ACTION_SECURITY_SETTINGS, R.string.settings_name_security, R.string.settings_aliases_security));
			mSettingsApps.add(new SettingsAppEntry(context, Settings.ACTION_SOUND_SETTINGS, R.string.settings_name_sound, R.string.settings_aliases_sound));
			mSettingsApps.add(new SettingsAppEntry(context, Settings.ACTION_SYNC_SETTINGS, R.string.settings_name_sync, R.string.settings_aliases_sync));
			mSettingsApps.add(new SettingsAppEntry(context, Settings.ACTION_WIRELESS_SETTINGS, R.string.settings_name_wireless, R.string.settings_aliases_wireless));
			
			mSettingsApps.add(new SettingsAppEntry(context, Settings.ACTION_DEVICE_INFO_SETTINGS, R.string.settings_name_about, R.string.settings_aliases_about));
			mSettingsApps.add(new SettingsAppEntry(context, Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS, R.string.settings_name_allapps, R.string.settings_aliases_allapps));
			
			mSettingsApps.add(new SettingsAppEntry(context, Settings.ACTION_INPUT_METHOD_SETTINGS, R.string.settings_name_input, R.string.settings_aliases_input));
			
		} catch (Exception e) {
			Log.e(TAG, "loadSettingsApps: Unable to load settings app " + e);
		    Log.e(TAG, Log.getStackTraceString(e));
		}
		
		// Build the dictionary populated with SettingsEntries mapped to the action (key)
		mSettingsAppsDict = new HashMap<String, SettingsAppList.SettingsAppEntry>();
		// Built after the try, so the map mirrors whatever the list holds, including a partial
		// list; if two entries shared an action key, only the last one would stay in the map.
		for(SettingsAppEntry settingsEntry : mSettingsApps) {
			mSettingsAppsDict.put(settingsEntry.getActivityName(), settingsEntry);
			Log.d(TAG, "initSettingsApps: Added " + settingsEntry.getActivityName());
		}
		
		Log.d(TAG, "initSettingsApps loading Settings Apps - END " + mSettingsApps.size() + " settings loaded.");
	}
	
	
	/**
	 * 
	 * @param actionName
	 * @return the matching entry, or null if none is found
	 */
	public SettingsAppEntry getSettingsAppEntry(String actionName) {
		// Stays null when the action is not a key, for example a null or misspelled action string.
		SettingsAppEntry entry = null;
		
		Log.d(TAG, "getSettingsAppEntry: Searching for " + actionName);
		if (mSettingsAppsDict.containsKey(actionName)) {
			Log.d(TAG, "getSettingsAppEntry: Settings found " + actionName);
			entry = mSettingsAppsDict.get(actionName);
		} else {
			Log.d(TAG, "getSettingsAppEntry: Settings Key NOT found " + actionName);
		}
		
		return entry;
	}
	
	
	/**
	 * Returns the shared list itself, not a copy, so changes a caller makes show up in every later
	 * call.
	 */
	public List<SettingsAppEntry> getAllEntries() {
		return mSettingsApps;
	}
	
	/**
	 * Settings App entry, extension of AppListLoader.AppEntry
	 */
	public class SettingsAppEntry extends AppListLoader.AppEntry {
		
		/**
		 * Kept for launching; the same string is also stored as the activity name, which is the
		 * map's lookup key.
		 */
		private String mActionName;
		
		/**
		 * Inner class, so each entry needs an enclosing SettingsAppList, which initSettingsApps
		 * supplies implicitly. All entries share the generic preferences icon and have no package,
		 * because they are started by action alone; a missing label or alias resource throws,
		 * which ends the loading loop.
		 */
		public SettingsAppEntry(Context context, String actionName, int labelResource, int aliasResource) throws PackageManager.NameNotFoundException {
			mActionName = actionName;
			
			setIcon(context.getResources().getDrawable(android.R.drawable.ic_menu_preferences));
			setActivityName(actionName);
			setActivityPackageName(null);
			
			setLabel(context.getResources().getString(labelResource));
			setAliases(context.getResources().getString(aliasResource));
		}
		
		@Override
		public void launchApp(Context context) {
			Log.d(TAG, "Launching settings..." + mActionName);
			// An implicit intent carrying only the action, so the system picks the settings
			// activity; if none handles it, startActivity throws ActivityNotFoundException to the
			// caller.
			Intent intent = new Intent(mActionName);
			context.startActivity(intent);
		}
	}
	
}
