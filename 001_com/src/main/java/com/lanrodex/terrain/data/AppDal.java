package com.lanrodex.terrain.data;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.SettingsAppList;
import com.lanrodex.terrain.data.AppSearchResultContract.AppSearchResult;
import com.lanrodex.terrain.search.AppListLoader;
import com.lanrodex.terrain.search.AppListLoader.AppEntry;
import com.lanrodex.terrain.utils.Analytics;
import com.lanrodex.terrain.search.AppsCursorAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the installed-app index in the table at APP_URI and rebuilds it at most once a day. It
 * also serves as the listener that receives the loaded app list.
 */
public class AppDal implements AppListLoader.OnAppListLoadedListener {
	private static final String TAG = AppDal.class.getSimpleName();

	// Singleton instance of this class.
	private static AppDal sInstance = null;

	/**
	 * Lazy and unsynchronized, so the single listener instance is only guaranteed if callers stay
	 * on one thread.
	 */
	private static AppDal getInstance() {
		if (sInstance == null) {
			sInstance = new AppDal();
		}

		return sInstance;
	}
	
	/**
	 * Returns before the row is written, so a read right after this call may not yet see it. The
	 * token and cookie are ignored because no completion callback is overridden.
	 */
	public static void createApp(final Context context, final AppModel app) {
		Log.d(TAG, "createApp() -- START: creating a new app search result record:\n" + app.getAppLabel());
		
		final ContentValues values = new ContentValues();
		values.put(AppSearchResult.ACTIVITY_PACKAGE_NAME, app.getActivityPackageName());
		values.put(AppSearchResult.ACTIVITY_NAME, app.getActivityName());
		values.put(AppSearchResult.APP_LABEL, app.getAppLabel());
		values.put(AppSearchResult.APP_LABEL_ALIAS, app.getAlias());
		values.put(AppSearchResult.TIMESTAMP, System.currentTimeMillis());
		
		// insert asynchronously through an AsyncQueryHandler
		AsyncQueryHandler handler = new AsyncQueryHandler(context.getContentResolver()) {
		};
		handler.startInsert(-1/* token proxy for query ID, we can ignore this */,
				null /*cookie, not used*/,
				TerrainContentProvider.APP_URI,
				values);
		Log.d(TAG, "createApp() -- END");
	}
	
	/**
	 * Removes every row of the app index and returns the count the provider reports.
	 */
	public static int deleteApps(Context context) {
		Log.d(TAG, "deleteApps() -- START");
		
		int numDeleted = context.getContentResolver().delete(TerrainContentProvider.APP_URI, null, null);

		Log.d(TAG, "deleteApps() -- END: numDeleted=" + numDeleted);
		
		return numDeleted;
	}
	
	/**
	 * Deletes all rows whose package name matches, which can be several activities of one package.
	 */
	public static void deleteApp(Context context, String packageName) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null");
		}
		
		Log.d(TAG, "deleteApp() -- START: packageName=" + packageName);
		
		int numDeleted = context.getContentResolver().delete(TerrainContentProvider.APP_URI,
														AppSearchResult.ACTIVITY_PACKAGE_NAME + " = ?",
														new String[] {packageName});
		
		Log.d(TAG, "deleteApp() -- END: num deleted=" + numDeleted);
	}

	/**
	 * Order matters: the old index is cleared first, so a reindex leaves no stale apps behind.
	 * Inserts are asynchronous, so the timestamp below is saved before they finish. An empty list
	 * still clears the index and marks it as fresh for a day.
	 */
	@Override
	public void onAppListLoaded(Context context, List<AppEntry> apps) {
		Log.d(TAG, "onAppListLoaded() -- got total apps: " + apps.size());
		
		// first clear the old index
		deleteApps(context);
		
		// insert the new index
		for (AppEntry app : apps) {
			Log.d(TAG, "onAppListLoaded() -- app: " + app.getLabel());
			createApp(context, new AppModel(app.getActivityPackageName(),
													app.getActivityName(),
													app.getLabel(),
													app.getAliases()));
		}
		
		// get the current time
		long currentTimestamp = System.currentTimeMillis();
		
		// save this as the last indexing time in shared prefs
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The key must match the one read in loadAppsIfNeccessary, or the index would be rebuilt
		// on every check.
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putLong("app_index_timestamp", currentTimestamp);
		prefEditor.commit();
	}

	/**
	 * A positive delay defers the check on a Handler bound to the calling thread, so that thread
	 * needs a Looper. A zero or negative delay checks at once.
	 */
	public static void loadAppsIfNeccessary(final Context context, int delay) {
		Log.d(TAG, "loadAppsIfNeccessary() -- START");
		Log.v(TAG, "loadAppsIfNeccessary() -- delay: " + delay);

		if (delay > 0) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadAppsIfNeccessary(context);
				}
			}, delay);
		} else {
			loadAppsIfNeccessary(context);
		}
	}

	public static void loadAppsIfNeccessary(Context context) {
		// 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before it is widened to long.
		final long INDEX_EXPIRATION_TIME = 1000 * 60 * 60 * 24; /* one day */

		// get the last indexing time from shared prefs
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 means no index has ever been saved.
		long last_load_timestamp = prefs.getLong("app_index_timestamp", -1);

		// get the current time
		long currentTimestamp = System.currentTimeMillis();

		// check when the last indexing was made
		if (currentTimestamp - last_load_timestamp >= INDEX_EXPIRATION_TIME || last_load_timestamp == -1) {
			Log.v(TAG, "loadAppsIfNeccessary() -- last time loading: " +
					(last_load_timestamp == -1  ? -1 : currentTimestamp - last_load_timestamp) / 1000 + " seconds ago"
							);

			// more time has elapsed than the desired expiration time, its time to make a new index
			loadApps(context);
		} else {
			// indexing is not neccessary
			Log.v(TAG, "loadAppsIfNeccessary() -- indexing not neccessary, indexed: " +
					(currentTimestamp - last_load_timestamp) / 1000 + " seconds ago"
					);
		}
	}

	/**
	 * Always reloads, without checking the timestamp. The loader reports back through
	 * onAppListLoaded on the shared instance.
	 */
	public static void loadApps(Context context) {
		// load apps on background thread
		AppListLoader loader = new AppListLoader(context);
		loader.setOnAppListLoadedListener(AppDal.getInstance());
		loader.execute();
	}

	/**
	 * return app model for row associated to specified id
	 * @param context calling context
	 * @param Id is row id of the app
	 * @return result app model for row associated to specified id
	 */
	public static AppModel getAppById(final Context context,
													final int Id) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null");
		}

		Log.d(TAG, "getAppById() -- START: Id=" + Id);

		AppModel res = null;

		// The id is bound as a string argument, so it is never spliced into the SQL.
		Cursor cursor = context.getContentResolver().query(TerrainContentProvider.APP_URI, null, AppSearchResult._ID + " = ?",
				new String[] { "" + Id }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					Log.d(TAG, "getAppById() -- @@@ FOUND SEARCH RESULT RECORD @@@");
					res = new AppModel(cursor);
				}
			} finally {
				cursor.close();
			}
		}

		Log.d(TAG, "getAppById() -- END: search result record is " + (res == null ? "null" : "not null"));

		return res;
	}

	/**
	 * return the most recent app models
	 * @param context calling context
	 * @return array list of app models
	 */
	public static List<AppModel> getAllApps(final Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null");
		}

		Log.d(TAG, "getAllApps() -- START");

		List<AppModel> res = new ArrayList<AppModel>();

		// query the content provider
		final Cursor cursor = context.getContentResolver().query(TerrainContentProvider.APP_URI, null,
				null, null, AppSearchResult._ID + " DESC LIMIT 16");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					final AppModel app = new AppModel(cursor);
					Log.d(TAG, "getAllApps() -- adding " + app);
					if (!res.contains(app)) {
						res.add(app);
					}

					// keep max limit to 8 records
					if (res.size() >= 8) {
						break;
					}
				}
			} finally {
				cursor.close();
			}
		}

		Log.d(TAG, "getAllApps() -- END: # of records = " + res.size());

		return res;
	}
	
	
	/**
	 * return the most recent installed app / setting entries
	 * @param context calling context
	 * @return array list of app entries
	 */
	public static synchronized List<AppEntry> getAllAppEntrys(final Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null");
		}

		Log.d(TAG, "getAllApps() -- START");

		List<AppEntry> res = new ArrayList<AppEntry>();

		// query the content provider
		final Cursor cursor = context.getContentResolver().query(TerrainContentProvider.APP_URI, null,
				null, null, AppSearchResult._ID + " DESC LIMIT 16");
		
		try {
			// Rows are read newest first, up to 16. Each one becomes an entry, and at most 8
			// distinct, installed entries are returned.
			if (cursor.moveToFirst()) {
				do {
					final AppModel appRecord = new AppModel(cursor);
					try {
						AppEntry app = null;
						// A row with no package name stands for a settings screen and is looked up
						// by activity name alone.
						if (appRecord.getActivityPackageName() == null) {
							app =
								SettingsAppList.
									getInstance(context).
									getSettingsAppEntry(appRecord.getActivityName());
						} else {
							app = new AppEntry(context, appRecord.getActivityPackageName(), appRecord.getActivityName());
						}
						
						if (app == null) {
							Log.d(TAG, "getAllAppEntrys() - App / Settings not found:" + appRecord.getActivityName());
							// In a do-while, continue still runs the moveToNext condition, so the
							// loop moves on to the next row without ending early.
							continue;
						} else if (!res.contains(app)) {
							// Rows whose package has since been uninstalled are skipped silently.
							if (!AppsCursorAdapter.isAppInstalled(context, app.getActivityPackageName())) {
								// skip this app
								// continue the loop here, as break will break the loop and go the finally block
								continue;
							}
							res.add(app);
							Log.d(TAG, "getAllAppEntrys() - App name added to results:" + app.getLabel());
						}
					} catch (PackageManager.NameNotFoundException e) {
						Log.w(TAG, "App not found: " + appRecord.getActivityPackageName() + " // " + appRecord.getActivityName());
						Analytics.trackError(context, "app_search", appRecord.getActivityPackageName() + " // " + appRecord.getActivityName(), e);
					} catch (Exception e) {
						Log.w(TAG, "Error while loading app: " + appRecord.getActivityPackageName() + " // " + appRecord.getActivityName());
						Analytics.trackError(context, "app_search", appRecord.getActivityPackageName() + " // " + appRecord.getActivityName(), e);
						Crashlytics.logException(e);
					}

					// keep max limit to 8 records
					if (res.size() >= 8) {
						break;
					}
				} while (cursor.moveToNext());
			}
				
		} finally {
			Log.d(TAG, "getAllAppEntrys() -- Closing cursor");
			cursor.close();

		}

		Log.d(TAG, "getAlls() -- END: # of records = " + res.size());
		
		return res;
	}
	
	/**
	 * Return all records as string for debugging
	 * DO NOT USE IN PRODUCTION CODE
	 */
	public static String gets(Context context) {
		final StringBuilder sbuf = new StringBuilder();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(TerrainContentProvider.APP_URI,
					null, null, null,
					AppSearchResult.TIMESTAMP + " DESC");
			int count = 1;
			while (cursor.moveToNext()) {
				final String package_name = cursor.getString(cursor.getColumnIndex(AppSearchResult.ACTIVITY_PACKAGE_NAME));
				final String activity_name = cursor.getString(cursor.getColumnIndex(AppSearchResult.ACTIVITY_NAME));
				final long timestamp = cursor.getLong(cursor.getColumnIndex(AppSearchResult.TIMESTAMP));
				sbuf.append("result#=").append(count++).append("\n");;
				sbuf.append("package_name=").append(activity_name).append("\n");;
				sbuf.append("timestamp=").append(timestamp).append("\n\n");;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return sbuf.toString();
	}
}
