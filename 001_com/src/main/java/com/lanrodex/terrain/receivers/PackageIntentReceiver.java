/*
 * Keeps the local app index in step with package events. PACKAGE_REMOVED deletes the package's
 * search result and app rows. PACKAGE_CHANGED, PACKAGE_REPLACED and PACKAGE_ADDED look up the
 * package's launcher activities and create one AppModel row per activity. Any exception thrown
 * while handling is logged and sent to Crashlytics instead of escaping onReceive.
 */
package com.lanrodex.terrain.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.crashlytics.android.Crashlytics;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.data.AppDal;
import com.lanrodex.terrain.data.AppModel;
import com.lanrodex.terrain.data.SearchResultDal;
import com.lanrodex.terrain.search.AppListLoader;

import java.util.ArrayList;
import java.util.List;

/*
 * Broadcast receiver listening for PACKAGE_ADDED , PACKAGE_REMOVED, PACKAGE_CHANGED and PACKAGE_REPLACED intents. Will add/remove activities as needed. 
 */
public class PackageIntentReceiver extends BroadcastReceiver {
	private static final String TAG = PackageIntentReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive() -- START");
		// A null context or intent is reported to Crashlytics and then ignored.
		if (context == null || intent == null) {
			Log.e(TAG, "onReceive() -- context or intent null");
			Crashlytics.logException(new Exception("onReceive() -- context or intent null"));
			return;
		}

		Log.v(TAG, "onReceive() -- Intent received: " + intent.getAction());
		// Package broadcasts carry a URI such as "package:com.example.app", and the
		// scheme-specific part is the bare package name.
		String packageName = intent.getData().getSchemeSpecificPart();
		try {
			// During an app update Android also sends PACKAGE_REMOVED and PACKAGE_ADDED with
			// EXTRA_REPLACING. Rows are deleted here and then recreated by the added branch.
			if ((intent.getAction().equals("android.intent.action.PACKAGE_REMOVED"))) {
				Log.v(TAG, "onReceive() -- package removed:" + packageName);

				// remove search result for package
				SearchResultDal.deleteAppSearchResult(context, packageName);

				// remove app for package
				AppDal.deleteApp(context, packageName);
				Log.v(TAG, "onReceive() -- apps for package removed:" + packageName);
			}
			else if (intent.getAction().endsWith("android.intent.action.PACKAGE_CHANGED")) {
				Log.v(TAG, "onReceive() -- package changed:" + packageName);
				// The component list is only logged. Every launcher activity of the package is
				// indexed again whatever changed.
				String cnList = intent.getStringExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);
				Log.v(TAG, "onReceive() -- component name list: " + cnList);
				addActivitiesForPackage(context, packageName);
			}
			else if (intent.getAction().endsWith("android.intent.action.PACKAGE_REPLACED")) {
				Log.v(TAG, "onReceive() -- package replaced:" + packageName);
				addActivitiesForPackage(context, packageName);
			}
			else if (intent.getAction().endsWith("android.intent.action.PACKAGE_ADDED")) {
				Log.v(TAG, "onReceive() -- package added:" + packageName);
				// reason is never read, so added and replacing installs take the same path.
				String reason = intent.getStringExtra(Intent.EXTRA_REPLACING);
				addActivitiesForPackage(context, packageName);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "onReceive() -- exception thrown", e);
			Crashlytics.log("onReceive() -- exception thrown");
			Crashlytics.logException(e);
		}
	}

	/**
	 * For each launcher activity, an AppEntry supplies the label and an AppModel row is created.
	 * NameNotFoundException skips only that activity. Other exceptions reach onReceive's catch and
	 * stop the loop. With three activities where the second fails, the count log prints 1, 1, 2.
	 */
	private static void addActivitiesForPackage(Context context, String packageName) {
		List<ResolveInfo> activities = findActivitiesForPackage(context, packageName);

		int appsAdded = 0;
		for (ResolveInfo info : activities) {
			try {

				// Extract relevant app details
				AppListLoader.AppEntry e = new AppListLoader.AppEntry(context, packageName, info.activityInfo.name);

				AppModel app = new AppModel(packageName, info.activityInfo.name, e.getLabel(), null);
				AppDal.createApp(context, app);
				appsAdded++;
				Log.v(TAG, "addActivitiesForPackage() -- indexing activity: " + info.activityInfo.name);
			}
			catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "addActivitiesForPackage() -- error indexing activity: " + info.activityInfo.name);
			}
			Log.v(TAG, "addActivitiesForPackage() -- apps indexed: " + appsAdded);
		}

	}

	/**
	 * Matches the launcher query: ACTION_MAIN with CATEGORY_LAUNCHER, restricted to this package.
	 * A package with no launcher activity yields an empty list, and a null result is also turned
	 * into an empty list so callers can loop without checks.
	 */
	private static List<ResolveInfo> findActivitiesForPackage(Context context, String packageName) {
		final PackageManager packageManager = context.getPackageManager();

		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.setPackage(packageName);

		final List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
		return apps != null ? apps : new ArrayList<ResolveInfo>();
	}
}
