package com.lanrodex.terrain.data;

import android.database.Cursor;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.data.AppSearchResultContract.AppSearchResult;

/**
 * Search-result model for one app row. The type is always set to 1 for apps.
 */
public class AppModel extends SearchResultModel {
	private static final String TAG = AppModel.class.getSimpleName();

	// package name of the application's activity to call 
	private String mActivityPackageName;
	
	// full path of the application's activity to call 
	private String mActivityName;
	
	// name of the application
	private String mAppLabel;
	
	// aliases for the application
	private String mAlias;
	
	// time when this record was last inserted
	private long mTimestamp;

	/**
	 * Creates a new app model from the supplied cursor
	 * @param cursor supplied cursor pointing to a record
	 */
	public AppModel(final Cursor cursor) {
		if (cursor == null) {
			throw new IllegalArgumentException("supplied cursor cannot be null");
		}
		
		Log.d(TAG, "AppModel(cursor) -- START");
		
		// set the DB ID of this app search result
		// NOTE:	for DB inserts this value gets set later on
		mId = cursor.getInt(cursor.getColumnIndex(AppSearchResult._ID));
		
		// set the search result type (app)
		mType = 1;
		
		// set the package name of the application's activity to call
		mActivityPackageName = cursor.getString(cursor.getColumnIndex(AppSearchResult.ACTIVITY_PACKAGE_NAME));
		
		// set the full path of the application's activity to call
		mActivityName = cursor.getString(cursor.getColumnIndex(AppSearchResult.ACTIVITY_NAME));
		
		// set the name of the application
		mAppLabel = cursor.getString(cursor.getColumnIndex(AppSearchResult.APP_LABEL));
		
		// set the alias for the application
		mAlias = cursor.getString(cursor.getColumnIndex(AppSearchResult.APP_LABEL_ALIAS));
		
		// set the time when this record was last inserted
		mTimestamp = cursor.getLong(cursor.getColumnIndex(AppSearchResult.TIMESTAMP));
		
		Log.d(TAG, "AppModel(cursor) -- END");
	}
	
	/**
	 * Creates a new app model from the supplied arguments along with the specified alias
	 * @param packageName package name of the application that is being launched
	 * @param activityName full path of the activity name of the application that is being launched
	 * @param appLabel actual app label
	 * @param alias app label alias
	 */
	public AppModel(final String packageName, final String activityName, final String appLabel, final String alias) {
		// Leaves the id and timestamp unset. The provider's insert supplies both values.
		Log.d(TAG, "AppModel(packageName) -- START: " + appLabel);
		
		// set the package name of the application's activity to call
		setActivityPackageName(packageName);
		
		// set the full path of the application's activity to call
		setActivityName(activityName);
		
		// set the name of the application
		setAppLabel(appLabel);
		
		// set the alias for the application
		setAlias(alias);
		
		// set the search result type (app)
		setType(1);
		
		Log.d(TAG, "AppModel(packageName) -- END");
	}
	
	/**
	 * @return the package name of the application's activity to call
	 */
	public String getActivityPackageName() {
		return mActivityPackageName;
	}	
	
	/**
	 * @param packageName package name of the application's activity to call
	 */
	public void setActivityPackageName(final String packageName) {
		mActivityPackageName = packageName;
	}
	
	/**
	 * @return the full path of the application's activity to call
	 */
	public String getActivityName() {
		return mActivityName;
	}	
	
	/**
	 * @param name full path of the application's activity to call
	 */
	public void setActivityName(final String name) {
		mActivityName = name;
	}
	
	/**
	 * @return the app label
	 */
	public String getAppLabel() {
		return mAppLabel;
	}

	/**
	 * @param applabel the app label to set
	 */
	public void setAppLabel(final String applabel) {
		mAppLabel = applabel;
	}

	/**
	 * @return the alias
	 */
	public String getAlias() {
		return mAlias;
	}

	/**
	 * @param alias the alias to set
	 */
	public void setAlias(final String alias) {
		mAlias = alias;
	}
	
	public long getTimestamp() {
		return mTimestamp;
	}

	/**
	 * @param tstamp the timestamp
	 */
	public void setTimestamp(final long tstamp) {
		mTimestamp = tstamp;
	}
	
	@Override
	public String toString() {
		// Used only for logging. The alias and id are not included.
		return mActivityPackageName + ":" +  mActivityName + ":" +  mAppLabel;
	}
}
