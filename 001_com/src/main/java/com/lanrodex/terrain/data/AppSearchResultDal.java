/*
 * Keeps a table of recently launched apps and settings entries behind the content provider at
 * APP_SEARCH_RESULT_URI. Before inserting, createAppSearchResult deletes rows with the same
 * package name, so a relaunch gets a fresh row with a larger _ID. Both readers order by _ID
 * descending and keep at most 8 distinct entries, so a larger _ID means more recent.
 * getAllAppEntrySearchResults turns rows into AppEntry objects, skipping rows it cannot resolve or
 * whose package is not installed. If the table is empty, it first fills it from the system's
 * recent apps and returns those.
 */
package com.lanrodex.terrain.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.SettingsAppList;
import com.lanrodex.terrain.data.AppSearchResultContract.AppSearchResult;
import com.lanrodex.terrain.search.AppListHelper;
import com.lanrodex.terrain.search.AppListLoader.AppEntry;
import com.lanrodex.terrain.utils.Analytics;
import com.lanrodex.terrain.search.AppsCursorAdapter;

import java.util.ArrayList;
import java.util.List;

public class AppSearchResultDal {
	private static final String TAG = AppSearchResultDal.class.getSimpleName();

	
	
	/**
	 * Returns the new row id taken from the last path segment of the URI the provider returns, and
	 * also stores it on the model; returns -1 if the insert gives back null. For example, a
	 * returned URI ending in 42 yields 42.
	 */
	public static int createAppSearchResult(final Context context, final AppModel appSearchResult) {
		Log.d(TAG, "createAppSearchResult() -- START: creating a new app search result record:\n" + appSearchResult);
		
		int appSearchResultId = -1;
	
		//delete old record so we get a new timestamp				
		deleteAppSearchResult(context,appSearchResult.getActivityPackageName());
		
		// The delete above must come first: the reinserted row then gets a new, higher
		// autoincrement _ID, which moves it to the front of the _ID DESC reads.
		final ContentValues values = new ContentValues();
		values.put(AppSearchResult.ACTIVITY_PACKAGE_NAME, appSearchResult.getActivityPackageName());
		values.put(AppSearchResult.ACTIVITY_NAME, appSearchResult.getActivityName());
		values.put(AppSearchResult.APP_LABEL, appSearchResult.getAppLabel());
		values.put(AppSearchResult.APP_LABEL_ALIAS, appSearchResult.getAlias());
		values.put(AppSearchResult.TIMESTAMP, System.currentTimeMillis());
		final Uri searchResultUri = context.getContentResolver().insert(TerrainContentProvider.APP_SEARCH_RESULT_URI, values);
		if (searchResultUri != null) {
			// Integer.parseInt throws NumberFormatException if the last segment is not a plain
			// decimal number.
			appSearchResultId = Integer.parseInt(searchResultUri.getLastPathSegment());
			appSearchResult.setId(appSearchResultId);
			Log.d(TAG, "createAppSearchResult() -- OK: inserted new app search result record");
		} else {
			Log.e(TAG, "createAppSearchResult() -- ERROR: failed to insert new app search result record");
		}
		
		Log.d(TAG, "createAppSearchResult() -- END: appSearchResultId=" + appSearchResultId);
		
		return appSearchResultId;
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
	 * has one. The insert runs 500 ms later with whatever the model holds at that moment.
	 */
	public static void createAppSearchResultDelayed(final Context context, final AppModel appSearchResult) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				createAppSearchResult(context,appSearchResult);
			}
		}, 500);
	}

	/**
	 * Deletes every row; the return value is the count the provider reports.
	 */
	public static int deleteAppSearchResults(Context context) {
		Log.d(TAG, "deleteAppSearchResults() -- START");
		
		int numDeleted = context.getContentResolver().delete(TerrainContentProvider.APP_SEARCH_RESULT_URI, null, null);

		Log.d(TAG, "deleteAppSearchResults() -- END: numDeleted=" + numDeleted);
		
		return numDeleted;
	}
	
	/**
	 * Matches on package only, so rows for every activity of that package are removed together.
	 */
	public static void deleteAppSearchResult(Context context, String packageName) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null");
		}
		
		Log.d(TAG, "deleteAppSearchResult() -- START: packageName=" + packageName);
		
		int numDeleted = context.getContentResolver().delete(TerrainContentProvider.APP_SEARCH_RESULT_URI,
														AppSearchResult.ACTIVITY_PACKAGE_NAME + " = ?",
														new String[] {packageName});
		
		Log.d(TAG, "deleteAppSearchResult() -- END: num deleted=" + numDeleted);
	}

	/**
	 * return app search result model for row associated to specified id
	 * @param context calling context
	 * @param appSearchResultId is row id of the app search result
	 * @return result app search result model for row associated to specified id
	 */
	public static AppModel getAppSearchResultById(final Context context,
													final int appSearchResultId) {
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null");
		}

		Log.d(TAG, "getAppSearchResultById() -- START: searchResultId=" + appSearchResultId);

		AppModel res = null;

		// The id is bound as a string argument; a missing id leaves res null.
		final Cursor cursor = context.getContentResolver().query(TerrainContentProvider.APP_SEARCH_RESULT_URI, null, AppSearchResult._ID + " = ?",
				new String[] { "" + appSearchResultId }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					Log.d(TAG, "getAppSearchResultById() -- @@@ FOUND SEARCH RESULT RECORD @@@");
					res = new AppModel(cursor);
				}
			} finally {
				cursor.close();
			}
		}

		Log.d(TAG, "getAppSearchResultById() -- END: search result record is " + (res == null ? "null" : "not null"));

		return res;
	}
	
	/**
	 * return the most recent app search result models
	 * @param context calling context
	 * @return array list of app search results models
	 */
	public static List<AppModel> getAllAppSearchResults(final Context context) {
		// Reads at most 16 rows, newest _ID first, and keeps models that are not already in the
		// list (judged by equals), stopping at 8.
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null");
		}

		Log.d(TAG, "getAllAppSearchResults() -- START");

		List<AppModel> res = new ArrayList<AppModel>();

		// query the content provider
		final Cursor cursor = context.getContentResolver().query(TerrainContentProvider.APP_SEARCH_RESULT_URI, null,
				null, null, AppSearchResult._ID + " DESC LIMIT 16");
		if (cursor != null) {
			try {
				// A fresh cursor sits before the first row, so the first moveToNext lands on it.
				while (cursor.moveToNext()) {
					final AppModel appSearchResult = new AppModel(cursor);
					Log.d(TAG, "getAllAppSearchResults() -- adding " + appSearchResult);
					if (!res.contains(appSearchResult)) {
						res.add(appSearchResult);
					}

					// keep max limit to 8 records
					if (res.size() >= 8) {
						// Once 8 models are kept, the remaining fetched rows are not read.
						break;
					}
				}
			} finally {
				cursor.close();
			}
		}

		Log.d(TAG, "getAllAppSearchResults() -- END: # of records = " + res.size());

		return res;
	}
	
	
	/**
	 * return the most recent installed app / setting entries from the search results
	 * @param context calling context
	 * @return array list of app entries
	 */
	public static synchronized List<AppEntry> getAllAppEntrySearchResults(final Context context) {
		// The method is static synchronized, so calls from different threads run one at a time,
		// including the seeding from recents in the else branch.
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null");
		}

		Log.d(TAG, "getAllAppSearchResults() -- START");

		List<AppEntry> res = new ArrayList<AppEntry>();

		// query the content provider
		final Cursor cursor = context.getContentResolver().query(TerrainContentProvider.APP_SEARCH_RESULT_URI, null,
				null, null, AppSearchResult._ID + " DESC LIMIT 16");
		// if there are no results, fall back to the recent apps
		if (cursor != null && cursor.getCount() > 0) {
			// This try/finally closes the cursor only in this branch; the else branch below closes
			// it itself.
			try {
				if (cursor.moveToFirst()) {
					do {
						final AppModel appSearchResult = new AppModel(cursor);
						try {
							AppEntry app = null;
							// A null package name marks a settings entry, which is looked up by
							// activity name instead of being built from a package.
							if (appSearchResult.getActivityPackageName() == null) {
								app =
									SettingsAppList.
										getInstance(context).
										getSettingsAppEntry(appSearchResult.getActivityName());
							} else {
								app = new AppEntry(context, appSearchResult.getActivityPackageName(), appSearchResult.getActivityName());
							}
							
							if (app == null) {
								Log.d(TAG, "getAllAppEntrySearchResults() - App / Settings not found:" + appSearchResult.getActivityName());
								// Inside a do-while, continue jumps to the moveToNext condition,
								// so the unresolved row is skipped without ending the loop.
								continue;
							} else if (!res.contains(app)) {
								// An entry already in res is neither checked nor added again. An
								// uninstalled package is skipped, and the 8-entry check below is
								// not reached for it.
								if (!AppsCursorAdapter.isAppInstalled(context, app.getActivityPackageName())) {
									// skip this app
									// continue the loop here, as break will break the loop and go the finally block
									continue;
								}								
								
								res.add(app);
								Log.d(TAG, "getAllAppEntrySearchResults() - App name added to results:" + app.getLabel());
							}
						} catch (PackageManager.NameNotFoundException e) {							
							// Thrown when building the AppEntry fails to resolve the package. The
							// row is logged and reported, then the loop goes on to the next row.
							Log.w(TAG, "App not found: " + appSearchResult.getActivityPackageName() + " // " + appSearchResult.getActivityName());
							Analytics.trackError(context, "app_search", 
									appSearchResult.getActivityPackageName() + " // " + appSearchResult.getActivityName(), e);
						} catch (Exception e) {
							Log.w(TAG, "Error while loading app: " + appSearchResult.getActivityPackageName() + " // " + appSearchResult.getActivityName());
							Analytics.trackError(context, "app_search", 
									appSearchResult.getActivityPackageName() + " // " + appSearchResult.getActivityName(), e);
							Crashlytics.logException(e);
						}
		
						// keep max limit to 8 records
						if (res.size() >= 8) {
							// With 16 rows fetched and 8 kept after, say, the tenth row, the last
							// six rows are never turned into entries.
							break;
						}
					} while (cursor.moveToNext());
				}
					
			} finally {
				Log.d(TAG, "getAllAppEntrySearchResults() -- Closing cursor");
				cursor.close();
			}
			
		} else {
			// A cursor with zero rows is still open and is closed here before seeding.
			if (cursor != null) {
				cursor.close();
			}
			Log.d(TAG, "getAllSearchResults empty, creating defaults");
			// The seeded entries are returned as AppListHelper gave them, without the install
			// check or the 8-entry cap used above.
			res = loadDefaultSearchResultsFromRecents(context);
		}

		Log.d(TAG, "getAllSearchResults() -- END: # of records = " + res.size());
		
		return res;
	}

	
	/**
	 * Opens a query only to count rows, closes it, and seeds from recents only when the count is
	 * zero or the cursor is null.
	 */
	public static void loadDefaultSearchResults(final Context context) {
		Log.d(TAG, "loadDefaultSearchResults -- START");
		
		Cursor cursor = context.getContentResolver()
				.query(TerrainContentProvider.APP_SEARCH_RESULT_URI,
						null, null, null,
						AppSearchResult._ID + " DESC LIMIT 16");
		boolean empty = cursor == null || cursor.getCount() == 0;
		if (cursor != null) {
			cursor.close();
		}
		if (empty) {
			loadDefaultSearchResultsFromRecents(context);
		}
	}
		
	/**
	 * Inserts the recent apps in list order, so the last app gets the highest _ID and comes first
	 * in later reads. Each insert also deletes earlier rows with the same package name.
	 */
	private static List<AppEntry> loadDefaultSearchResultsFromRecents(final Context context) {
		List<AppEntry> apps = AppListHelper.getRecentAppsFromSystem(context);
		Log.d(TAG, "loadDefaultSearchResultsFromRecents:getRecentAppsFromSystem() -- got total apps: " + apps.size());
		
		// insert the new index
		for (AppEntry app : apps) {			
			AppSearchResultDal.createAppSearchResult(context,
					new AppModel(app.getActivityPackageName(),
							app.getActivityName(),
							app.getLabel(),
							app.getAliases()));
		}
		
		return apps;
	}

	
	
	/**
	 * Return all search results as string for debugging
	 * DO NOT USE IN PRODUCTION CODE
	 */
	public static String getSearchResults(Context context) {
		// Entries are listed newest TIMESTAMP first, numbered from 1, with a blank line after each
		// entry.
		final StringBuilder sbuf = new StringBuilder();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(TerrainContentProvider.APP_SEARCH_RESULT_URI,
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
