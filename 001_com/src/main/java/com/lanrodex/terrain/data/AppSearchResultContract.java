package com.lanrodex.terrain.data;

import android.provider.BaseColumns;

/**
 * Column names and DDL for the app table, which is shared by the app index and the search-result
 * history.
 */
public class AppSearchResultContract {
	// prevent instantiation
	private AppSearchResultContract() {}

	public static final class AppSearchResult implements BaseColumns {
		// prevent instantiation
		private AppSearchResult() {}

		public static final String TABLE_NAME = "app_search_result";

		/**
		 * Package name of the application's activity to call.
		 */
		public static final String ACTIVITY_PACKAGE_NAME = "activity_package_name";
		
		/**
		 * Full path of the application's activity to call.
		 */
		public static final String ACTIVITY_NAME = "activity_name";

		/**
		 * App label
		 */
		public static final String APP_LABEL = "app_label";

		/**
		 * Aliases for the application, used for search.
		 */
		public static final String APP_LABEL_ALIAS = "app_label_alias";

		/**
		 * Timestamp when this app was added/modified into the DB
		 */
		public static final String TIMESTAMP= "time_stamp";
		
		/**
		 * ID / path value for incoming URI query
		 */
		public static final int ID_PATH = 1;

		/**
		 * SQL query to create the app search result table 
		 */
		public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +
				" (" +
				_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				ACTIVITY_PACKAGE_NAME + " TEXT," +
				ACTIVITY_NAME + " TEXT," +
				APP_LABEL + " TEXT," +
				APP_LABEL_ALIAS + " TEXT," +
				TIMESTAMP + " INTEGER" +
				");";

		/**
		 * SQL query to drop the app search result table 
		 */
		public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
	}
}
