/*
 * Shows the launcher's settings screen. The activity skips preference headers and places a single
 * fragment, which loads the XML preferences, adds numeric list entries for home screen count,
 * default screen and dock size, and handles clicks for links, feedback, clipboard copy and history
 * clearing. Changes that need a fresh start go through quitLauncher, which commits the global
 * preferences and then broadcasts an exit request after a short delay. When
 * GlobalPreferences.UNDER_THE_HOOD_VISIBLE is set, the fragment also lists every stored preference
 * on the About screen, each with an editor chosen by value type. On pause, the activity reloads
 * the global preferences so other code reads the new values.
 */
package com.torvorio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.lanrodex.dash.sdk.Device;
import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.cards.UserCardHelper;
import com.lanrodex.terrain.data.SearchResultDal;
import com.lanrodex.terrain.services.TouchWizBadgeReader;
import com.lanrodex.terrain.utils.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

public class TerrainPreferences extends PreferenceActivity {

  static final String TAG = TerrainPreferences.class.getSimpleName();

  @Override
  protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onBuildHeaders(List<PreferenceActivity.Header> target) {
    // Don't show the preference headers in our case.
    Log.d(TAG, "onBuildHeaders - creating prefsFragment");
    PrefsFragment prefsFragment = new PrefsFragment();
    // Each header build commits a new fragment, replacing whatever fragment held the content view.
    getFragmentManager().beginTransaction().replace(android.R.id.content, prefsFragment).commit();
  }

  @Override
  protected void onPause() {
    Log.d(TAG, "onPause");
    super.onPause();

    // Reload so the global preferences reflect the values changed on this screen.
    GlobalPreferences.reloadPreferences();
  }

  /**
   * Owns all of the settings UI and is the one click listener, dispatching by preference key in
   * onPreferenceClick.
   */
  public static class PrefsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    public PrefsFragment() {
      // Required empty public constructor
    }

    @Override
    public void onPause() {
      super.onPause();
      if (mQuitLauncherOnPause) {
        Log.i(TAG, "mQuitLauncherOnPause true.");
        Toast.makeText(getActivity(), "Applying settings... Terrain will restart", Toast.LENGTH_LONG).show();
        quitLauncher();
      } else {
        Log.d(TAG, "Preferences onPause.");
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      SharedPreferences sp = GlobalPreferences.getSharedPreferencesInstance();

      // The XML must define every key looked up below. findPreference returns null for a key it
      // lacks, and the calls that follow would then throw.
      addPreferencesFromResource(R.xml.terrain_preferences);
      PreferenceCategory pcDisplay = (PreferenceCategory) findPreference("preference_category_display");

      IntegerListPreference homescreens = new IntegerListPreference(getActivity(), 1, 8, 1, 8);
      homescreens.setKey("HOME_SCREENS_COUNT");
      homescreens.setDefaultValue(String.valueOf(GlobalPreferences.HOME_SCREENS_COUNT));
      homescreens.setTitle(R.string.preference_home_screens_count);
      homescreens.setSummary(R.string.preference_home_screens_count_description);
      homescreens.setPersistent(true);

      // Its bounds are the HOME_SCREENS_COUNT value read here, when the fragment is created.
      IntegerListPreference defaultscreen = new IntegerListPreference(getActivity(), 1, GlobalPreferences.HOME_SCREENS_COUNT, 0, GlobalPreferences.HOME_SCREENS_COUNT - 1);
      defaultscreen.setKey("HOME_SCREEN_DEFAULT_INDEX");
      defaultscreen.setTitle(R.string.preference_home_screen);
      defaultscreen.setSummary(R.string.preference_home_screen_description);
      defaultscreen.setPersistent(true);

      pcDisplay.addPreference(homescreens);
      pcDisplay.addPreference(defaultscreen);

      // The dock's icon count, kept as the int TerrainWorkspace listens for. It has no default:
      // one would be written when the screen opens, and the launcher would take it for a change.
      IntegerListPreference dock = new IntegerListPreference(getActivity(), 3, 7, 3, 7);
      dock.setKey(getString(R.string.prefs_key_dock));
      dock.setTitle(R.string.preference_dock);
      dock.setSummary(R.string.preference_dock_description);
      dock.setPersistent(true);
      pcDisplay.addPreference(dock);

      // The version and device id summaries are filled together. If the package lookup fails, all
      // three keep their XML summaries.
      try {
        PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        findPreference("preference_about").setSummary(String.format(getString(R.string.preference_version), pinfo.versionName, 0));
        findPreference("preference_about_screen").setSummary(String.format(getString(R.string.preference_version), pinfo.versionName, 0));
        findPreference("preference_udid").setSummary(String.format(getString(R.string.preference_udid_value), Device.getDeviceId(getActivity())));
      } catch (PackageManager.NameNotFoundException e) {
        Log.e(TAG, "Cannot read app version info: " + e);
      }
      // Each of these keys is routed to onPreferenceClick below.
      findPreference("preference_contact").setOnPreferenceClickListener(this);
      findPreference("preference_system_settings").setOnPreferenceClickListener(this);
      findPreference("preference_privacy").setOnPreferenceClickListener(this);
      findPreference("preference_terms").setOnPreferenceClickListener(this);
      findPreference("preference_udid").setOnPreferenceClickListener(this);
      findPreference("preference_update").setOnPreferenceClickListener(this);
      findPreference("preference_help_faq").setOnPreferenceClickListener(this);
      findPreference("preference_clear_history").setOnPreferenceClickListener(this);
      //We will always initialize preference, but only show it on TouchWiz devices.
      Preference badgePreference = findPreference("TOUCHWIZ_BADGES_ENABLED");
      if (TouchWizBadgeReader.isTouchWizBadgeSupported(getActivity())) {
        // On supported devices the default comes from the stored value, or from the global default
        // when nothing is stored.
        badgePreference.setDefaultValue(sp.getBoolean("TOUCHWIZ_BADGES_ENABLED", GlobalPreferences.TOUCHWIZ_BADGES_ENABLED));
      } else {
        // Remove the preference from its category on devices without TouchWiz badges.
        PreferenceGroup pg = (PreferenceGroup) findPreference("preference_category_display");
        pg.removePreference(badgePreference);
        // Set to null so the change listener is attached below only when the preference is still
        // on screen.
        badgePreference = null;
      }

      Preference useTerrainBrowswer = findPreference("USE_SYSTEM_BROWSER");
      useTerrainBrowswer.setDefaultValue(sp.getBoolean("USE_SYSTEM_BROWSER",
              GlobalPreferences.USE_SYSTEM_BROWSER));

      Preference prefDefaultLauncher = findPreference("preference_default_launcher");
      prefDefaultLauncher.setOnPreferenceClickListener(this);

      // Created once per fragment instance and shared by the default screen, screen count, badge
      // and hardware acceleration preferences. It returns true for every key, so each new value is
      // stored.
      if (mStandardPreferenceChangeListener == null) {
        mStandardPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            Log.d(TAG, "onPreferenceChange() -- START");
            Log.d(TAG, "onPreferenceChange() -- preference key: " + preference.getKey());

            // The badge toggle only logs here. Its new value is still stored because the listener
            // returns true.
            if (preference.getKey().equals("TOUCHWIZ_BADGES_ENABLED")) {
              Log.i(TAG, "todo: enabled badge when badge preference changed for current session (otherwise it will reflect when terrain restarts)");
            } else if (preference.getKey().equals("HOME_SCREEN_DEFAULT_INDEX")) {
              Log.d(TAG, "Set default screen preference to " + newValue);
              // Default homescreen (specifies thumbnail and default preferences to load) only needs
              // a re-start.
              quitLauncher();
            } else if (preference.getKey().equals("HOME_SCREENS_COUNT")) {
              Log.d(TAG, "Set home screen count to " + newValue);
              // reload preferences to make sure the preferences will get loaded afresh.
              GlobalPreferences.reloadPreferences();
              int currentDefaultScreen = GlobalPreferences.HOME_SCREEN_DEFAULT_INDEX;
              // The count is parsed from newValue because the framework calls this listener before
              // it stores the value. Example: setting the count to 3 while the default index is 5
              // moves the index to 2 and saves it; with index 1 nothing changes. A non-numeric
              // value would throw NumberFormatException.
              int homeScreenCount = new Integer(newValue.toString());
              Log.d(TAG, "mStandardPreferenceChangeListener::onPreferenceChange() -- homescreen count:" + homeScreenCount + ",default: " + currentDefaultScreen);

              //Check if default screen does actually exist or not, and adjust the preference accordingly.
              if (currentDefaultScreen >= homeScreenCount) {
                // Default homescreen is maximum of the homescreen count.
                GlobalPreferences.HOME_SCREEN_DEFAULT_INDEX = homeScreenCount - 1;
                GlobalPreferences.saveToSharedPreferences();
                Log.d(TAG, "mStandardPreferenceChangeListener::onPreferenceChange() -- new default screen: " + GlobalPreferences.HOME_SCREEN_DEFAULT_INDEX);
              }
              // The restart is requested first, but quitLauncher only posts its exit 500 ms later,
              // so the reload and count-change broadcasts below go out before the exit.
              quitLauncher();

              // Reload the workspace
              Intent intentReload = new Intent("com.lanrodex.terrain.dash.LOAD_WORKSPACE_ACTION");
              Intent updateIntent = new Intent("com.lanrodex.terrain.dash.UPDATED_HOME_SCREEN_COUNT_ACTION");
              getActivity().sendBroadcast(intentReload);
              LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateIntent);
            } else if (preference.getKey().equals("HW_ACCELERATION_DISABLED")) {
              quitLauncher();
            }
            return true;
          }
        };
      }
      defaultscreen.setOnPreferenceChangeListener(mStandardPreferenceChangeListener);
      homescreens.setOnPreferenceChangeListener(mStandardPreferenceChangeListener);
      if (badgePreference != null) {
        badgePreference.setOnPreferenceChangeListener(mStandardPreferenceChangeListener);
      }

      Preference layerTypePreference = findPreference("HW_ACCELERATION_DISABLED");
      layerTypePreference.setOnPreferenceChangeListener(mStandardPreferenceChangeListener);

      // The debug entries are added only when the global flag is set, after all standard
      // preferences are wired.
      if (GlobalPreferences.UNDER_THE_HOOD_VISIBLE) {
        initUnderTheHoodPreferences();
      }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
      Log.d(TAG, "OnPreferenceClickListener: " + preference.getKey() + " / " + preference);
      if (preference.getKey().equals("preference_contact")) {
        Log.d(TAG, "Contact!");
        TerrainFeedback.launchFeedbackIntent(getActivity());

      } else if (preference.getKey().equals("preference_system_settings")) {
        TerrainFeedback.launchSystemSettings(getActivity());
      } else if (preference.getKey().equals("preference_privacy")) {
        TerrainFeedback.launchPrivacyPolicy(getActivity());
      } else if (preference.getKey().equals("preference_update")) {
        TerrainFeedback.launchUpdateIntent(getActivity());
      } else if (preference.getKey().equals("preference_help_faq")) {
        // The help page opens in the in-app browser activity, which receives the address in the
        // url extra.
        Intent faqInent = new Intent(preference.getContext(), InbuiltBrowser.class);
        faqInent.putExtra("url", "https://help.launcher.example/hc/en-us");
        startActivity(faqInent, null);
      } else if (preference.getKey().equals("preference_terms")) {
        TerrainFeedback.launchTermsOfUse(getActivity());
      } else if (preference.getKey().equals("preference_udid")) {
        Helper.copyToClipboard(preference.getContext(), "ID", Device.getDeviceId(preference.getContext()));
      } else if (preference.getKey().equals("preference_clear_history")) {
        clearSearchHistory();
      } else if (preference.getKey().equals("TOUCHWIZ_BADGES_ENABLED")) {
        //Nothing to do here
      } else if (preference.getKey().equals("preference_default_launcher")) {
        // Passes true so the two home aliases are swapped before the home intent is sent.
        TerrainFeedback.setDefaultLauncher(getActivity(), true);
      } else if (preference.getKey().equals("preference_use_terrain_browswer")) {
        //Nothing to do here
      }
      return true;
    }

    /**
     * Commits the global preferences first, so values are stored before the exit broadcast. The
     * no-argument Handler binds to the calling thread's looper and runs the exit after 500 ms.
     */
    private void quitLauncher() {
      GlobalPreferences.commitPreferences();
      Toast.makeText(getActivity(), "Applying settings, Terrain will restart", Toast.LENGTH_LONG).show();
      final Context appContext = getActivity().getApplicationContext();
      Handler h = new Handler();
      h.postDelayed(new Runnable() {
        @Override
        public void run() {
          // The activity may be gone by the time this runs 500 ms later, so the application
          // context captured above is used instead.
          LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("ACTION_EXIT_LAUNCHER"));
        }
      }, 500);
    }

    /**
     * Deletes the stored search results through SearchResultDal and confirms with a short toast.
     */
    private void clearSearchHistory() {
      Log.d(TAG, "clearSearchHistory -- START");
      SearchResultDal.deleteSearchResults(getActivity());
      Toast.makeText(getActivity(), "Search history cleared", Toast.LENGTH_SHORT).show();
    }

    /**
     * Created for the first entry built in initUnderTheHoodPreferences and reused for every later
     * one.
     */
    private Preference.OnPreferenceChangeListener mUnderTheHoodChangeListener = null;

    /**
     * Builds one editor per stored preference, in sorted key order, under a new category on the
     * About screen. It then adds three action switches: re-save, crash and restart.
     */
    private void initUnderTheHoodPreferences() {
      SharedPreferences sp = GlobalPreferences.getSharedPreferencesInstance();

      Map<String, ?> allPrefs = sp.getAll();

      PreferenceCategory pc = new PreferenceCategory(getActivity());
      pc.setTitle("Under the hood");

      PreferenceScreen pcAbout = (PreferenceScreen) findPreference("preference_about_screen");
      pcAbout.addPreference(pc);

      List<String> prefKeys = new ArrayList<String>(allPrefs.keySet());
      Collections.sort(prefKeys);

      for (String prefKey : prefKeys) {

        //Skip all internal/hidden keys
        if (prefKey.startsWith("_")) {
          continue;
        }

        Log.d(TAG, "Loading preference ui for key: " + prefKey);
        Object obj = allPrefs.get(prefKey);
        Preference pref;
        // The theme key always gets a color picker. Other values get an editor from
        // makePreferenceForObject, or a plain Preference when the type is not handled, which shows
        // the value but offers no editor.
        if(prefKey.equals(GlobalPreferences.KEY_DEFAULT_THEME)){
          //Special case to use a color picker for the default theme preference.
          pref = new ColorPickerPreference(getActivity());
        } else {
          pref = makePreferenceForObject(obj);
        }
        if (pref == null) {
          pref = new Preference(getActivity());
        }
        pref.setKey(prefKey);
        // The stored value becomes both the default and the summary, so each row shows what is
        // saved now.
        pref.setDefaultValue(obj);
        pref.setTitle(formatPrettyPreferenceName(prefKey));
        pref.setPersistent(true);

        pref.setSummary(obj.toString());

        if (mUnderTheHoodChangeListener == null) {
          mUnderTheHoodChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
              // Keeps the summary in step with the new value. Unlike the standard listener, a
              // screen count change here only broadcasts the reload; it does not clamp the default
              // index or restart the launcher.
              preference.setSummary(newValue.toString());
              Log.d(TAG, "preference changed, key='" + preference.getKey() + "', value='" + newValue.toString() + "'");
              if (preference.getKey().equals(GlobalPreferences.KEY_DEFAULT_THEME)) {
                UserCardHelper.updateCardData(getActivity());
              } else if (preference.getKey().equals("HOME_SCREENS_COUNT")) {
                Log.d(TAG, "Set home screen count to " + newValue);
                //reload to make sure that the changes are loaded and not overwritten.
                Intent intentReload = new Intent("com.lanrodex.terrain.dash.LOAD_WORKSPACE_ACTION");
                Intent updateIntent = new Intent("com.lanrodex.terrain.dash.UPDATED_HOME_SCREEN_COUNT_ACTION");
                getActivity().sendBroadcast(intentReload);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateIntent);
              }
              return true;
            }
          };
        }

        pref.setOnPreferenceChangeListener(mUnderTheHoodChangeListener);

        pc.addPreference(pref);
      }

      Preference resavePreference = new MySwitchPreference(getActivity());
      resavePreference.setTitle("Re-save Preferences");
      resavePreference.setSummary("Ensures all preferences are saved in shared preferences");
      resavePreference.setDefaultValue(false);
      resavePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          Boolean b = (Boolean) newValue;
          // Switching off is accepted. Switching on re-saves and returns false, so the switch
          // stays off and works like a button.
          if (!b) {
            return true;
          }
          Log.e(TAG, "Re-saving preferences");
          GlobalPreferences.saveToSharedPreferences();
          return false; //false means "preference should not change"
        }
      });
      pc.addPreference(resavePreference);


      Preference crashPreference = new MySwitchPreference(getActivity());
      crashPreference.setTitle("CRASH THE LAUNCHER");
      crashPreference.setSummary("Create an unhandled exception to crash Terrain and cause everything to reload.");
      crashPreference.setDefaultValue(false);
      crashPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          Boolean b = (Boolean) newValue;
          if (!b) {
            return true;
          }
          Log.e(TAG, "Crashing the launcher!! Yay!");
          // Dereferences null on purpose to throw an uncaught NullPointerException, as the switch
          // title says.
          String crash = null;
          crash.toString();
          return false; //false means "preference should not change"
        }
      });
      pc.addPreference(crashPreference);


      Preference restartPreference = new MySwitchPreference(getActivity());
      restartPreference.setTitle("Restart Launcher");
      restartPreference.setDefaultValue(false);
      restartPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          // Runs on every toggle, on or off, and the new value is accepted.
          quitLauncher();
          return true;
        }
      });
      pc.addPreference(restartPreference);
    }

    /**
     * Maps Boolean, String, Integer and Long values to editors. Any other type, such as Float,
     * yields null, and the caller falls back to a plain Preference.
     */
    private Preference makePreferenceForObject(Object obj) {
      Preference pref = null;
      if (obj instanceof Boolean) {
        pref = new MySwitchPreference(getActivity());
      } else if (obj instanceof String) {
        pref = new EditTextPreference(getActivity());
      } else if (obj instanceof Integer) {
        pref = new IntegerPreference(getActivity());
      } else if (obj instanceof Long) {
        pref = new LongPreference(getActivity());
      } else {
        Log.i(TAG, "Unknown pref type: " + obj.getClass().getName());
      }
      return pref;
    }

    /**
     * Turns a key into a title: underscores become spaces, everything is lowercased, and the first
     * letter after a space, dot or apostrophe is capitalized. Example: HOME_SCREENS_COUNT gives
     * Home Screens Count, and DOCK_2X gives Dock 2X, because a digit does not count as the first
     * letter.
     */
    private String formatPrettyPreferenceName(String string) {

      char[] chars = string.replace("_", " ").toLowerCase().toCharArray();
      boolean found = false;
      for (int i = 0; i < chars.length; i++) {
        if (!found && Character.isLetter(chars[i])) {
          chars[i] = Character.toUpperCase(chars[i]);
          found = true;
        } else if (Character.isWhitespace(chars[i]) || chars[i] == '.' || chars[i] == '\'') { // You can add other chars here
          found = false;
        }
      }
      return String.valueOf(chars);
    }

    /**
     * Stays null until onCreate builds it.
     */
    private Preference.OnPreferenceChangeListener mStandardPreferenceChangeListener = null;

    /**
     * Read in onPause. When it is true, leaving the screen restarts the launcher through
     * quitLauncher.
     */
    private boolean mQuitLauncherOnPause = false;
  }

}
