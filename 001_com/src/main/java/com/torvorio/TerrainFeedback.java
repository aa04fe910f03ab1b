/*
 * Opens outside screens for the launcher: system settings, web or store pages, a prefilled
 * feedback mail, and the home screen. Each launch is a static call that builds an Intent and
 * starts it, and most paths catch a missing handler and report it with a log or a toast. The
 * default-launcher helpers find which app answers the home intent and compare it with the
 * launcher's own package. They can also reset that choice by clearing this package's preferred
 * activities, optionally flipping between two home aliases first, and then sending the user home.
 */
package com.torvorio;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.utils.ActivityHelper;

public class TerrainFeedback {

  static final String TAG = TerrainFeedback.class.getSimpleName();
  private static Intent sFeedbackIntent = null;

  public static void launchSystemSettings(Context context) {
    Intent intentSettings = new Intent(android.provider.Settings.ACTION_SETTINGS);
    // The new-task flag lets this start from a context that is not an activity, such as the
    // application context.
    intentSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    try {
      context.startActivity(intentSettings);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(context, "Unable to launch settings: " + e, Toast.LENGTH_SHORT).show();
    }
  }

  public static void launchPrivacyPolicy(Context context) {
    launchUrl(context, "http://launcher.example/legal/privacypolicy");
  }

  public static void launchTermsOfUse(Context context) {
    launchUrl(context, "http://launcher.example/legal/termsofuse");
  }

  /**
   * Rate and update open the same store page. With no app that handles the market scheme,
   * launchUrl catches ActivityNotFoundException and shows a toast.
   */
  public static void launchRateIntent(Context context) {
    launchUrl(context, "market://details?id=com.torvorio");
  }

  public static void launchUpdateIntent(Context context) {
    launchUrl(context, "market://details?id=com.torvorio");
  }

  /**
   * Any string is parsed as a view URI. A missing handler is logged and toasted rather than
   * thrown, so callers need no try block.
   */
  public static void launchUrl(Context context, String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Log.e(TAG, "launchUrl failed for  " + url + ": " + e);
      Toast.makeText(context, "Unable to launch url: " + url + ", " + e, Toast.LENGTH_SHORT).show();
    }
  }

  public static void launchFeedbackIntent(Context context) {
    Log.d(TAG, "launchFeedbackIntent...");
    ActivityHelper.startActivity(context, getFeedbackIntent(context));
  }

  /**
   * Builds a mail intent whose body is an HTML block with the app version code, OS release and
   * device name. A held intent, if one is set, is returned instead of building a new one.
   */
  public static Intent getFeedbackIntent(Context context){
    if (sFeedbackIntent != null){
      return sFeedbackIntent;
    }
    // Stays empty when the package lookup fails, so the body then shows the version label with no
    // value after it.
    String versionInfo = "";
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      versionInfo += pInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      Log.w(TAG, "createFeedbackIntent() -- no version info: " + e.getStackTrace());
    }

    Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@launcher.example"));
    // Needed because launchFeedbackIntent may be called with a context that is not an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback on Terrain Launcher");

    String terrainVersion = "<b>Terrain Version: </b>" + versionInfo + "<br>";
    String osVersion = "<b>OS Version: </b>" + Build.VERSION.RELEASE + "<br>";
    String deviceModel = "<b>Phone Model: </b>" + getDeviceName() + "<br>";

    String htmlText = "<p>--------------------------------<br>" +
            terrainVersion +
            osVersion +
            deviceModel +
            "--------------------------------</p>";

    // Html.fromHtml turns the markup into styled text, so the extra is a Spanned rather than raw
    // tags.
    intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(htmlText));
    return intent;
  }

  /**
   * Example: manufacturer Acme with model Acme X1 gives Acme X1, and model X1 also gives Acme X1.
   * The prefix test is case-sensitive, so model acme X1 gives Acme acme X1.
   */
  public static String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    if (model.startsWith(manufacturer)) {
      return model;
    } else {
      return manufacturer + " " + model;
    }
  }

  /**
   * When the launcher is already default, this only sends the user home and leaves the choice
   * alone.
   */
  public static void setDefaultLauncherIfNotAlready(Context context, boolean use_activity_hack) {
    if (!isDefaultLauncher(context)) {
      setDefaultLauncher(context, use_activity_hack);
    } else {
      goToHomeScreen(context);
    }
  }

  public static void setDefaultLauncher(Context context) {
    setDefaultLauncher(context, false);
  }

  /**
   * Clearing this package's preferred activities drops its own saved default before the home
   * intent is sent, whether or not the aliases were flipped.
   */
  public static void setDefaultLauncher(Context context, boolean use_activity_hack) {
    PackageManager pm = context.getPackageManager();

    String packageName = "com.torvorio";
    if(use_activity_hack) {
      ComponentName cn1 = new ComponentName(packageName, packageName + ".TorvoRioAlias1");
      ComponentName cn2 = new ComponentName(packageName, packageName + ".TorvoRioAlias2");

      // Swap which home alias is enabled so the system has to ask for the default launcher again.
      int cn1State;
      int cn2State;
      // If the first alias is disabled, it is enabled and the second is disabled. Any other state,
      // including the default one, goes the other way, so after both calls exactly one alias is
      // enabled.
      if (pm.getComponentEnabledSetting(cn1) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
        cn1State = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        cn2State = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
      } else {
        cn1State = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        cn2State = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
      }
      // DONT_KILL_APP keeps the running process alive while the component states change.
      pm.setComponentEnabledSetting(cn1, cn1State, PackageManager.DONT_KILL_APP);
      pm.setComponentEnabledSetting(cn2, cn2State, PackageManager.DONT_KILL_APP);
    }
    pm.clearPackagePreferredActivities(context.getPackageName());
    goToHomeScreen(context);
  }

  public static void goToHomeScreen(Context context) {
    Intent startMain = new Intent(Intent.ACTION_MAIN);
    startMain.addCategory(Intent.CATEGORY_HOME);
    ActivityHelper.startActivity(context, startMain);
  }

  /**
   * Resolves the home intent with MATCH_DEFAULT_ONLY and returns the package of the chosen
   * activity. On any exception it returns the exception's text in place of a package name, and
   * that text will not match the launcher's package.
   */
  public static String getDefaultLauncher(Context context) {
    String packageName;
    try {
      Intent i = new Intent(Intent.ACTION_MAIN);
      i.addCategory(Intent.CATEGORY_HOME);

      PackageManager pm = context.getPackageManager();

      ResolveInfo mInfo = pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);

      Log.d(TAG, "Current default launcher is " + mInfo.activityInfo.packageName);

      packageName = mInfo.activityInfo.packageName;
    } catch (Exception e) {
      Log.wtf(TAG, "Unable to get default launcher: " + e);
      Crashlytics.logException(e);
      packageName = e.toString();
    }
    return packageName;
  }

  public static boolean isDefaultLauncher(Context context) {
    boolean isDefaultLauncher = false;
    try {
      Log.d(TAG, "Checking if Terrain is default launcher");
      String defaultLauncher = getDefaultLauncher(context);
      // Case-insensitive match against the package constant at the end of the class. Any failure
      // leaves the result false.
      isDefaultLauncher = defaultLauncher.equalsIgnoreCase(TERRAIN_LAUNCHER_PACKAGE_NAME);
    } catch (Exception e) {
      Log.w(TAG, "Unable to figure out default launcher: " + e.getMessage());
    }
    return isDefaultLauncher;
  }

  private static final String TERRAIN_LAUNCHER_PACKAGE_NAME = "com.torvorio";
}
