package com.lanrodex.terrain.data;

import android.provider.BaseColumns;

/**
 * Contract class for the app list table.
 */
public class AppContract {

    /**
     * Private constructor: this class only holds constants and is never instantiated.
     */
    private AppContract() {}

    /* Inner class that defines the table contents */
    public static final class App implements BaseColumns {
        public static final int ID_PATH = 1;

        public static final String TABLE_NAME = "app_list";
        public static final String ACTIVITY_PACKAGE_NAME = "activity_package_name";
        public static final String ACTIVITY_NAME = "activity_name";
        public static final String APP_LABEL = "app_label";
        public static final String APP_LABEL_ALIAS = "app_label_alias";

        /**
         * This column is "time_stamp", while the analytics table uses "timestamp"; queries must
         * use the matching constant.
         */
        public static final String TIMESTAMP = "time_stamp";
        /**
         * NOTE: if you update the columns here (i.e. add/remove columns), then be sure to update the code reading them
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                ACTIVITY_PACKAGE_NAME + " TEXT," +
                ACTIVITY_NAME + " TEXT," +
                APP_LABEL + " TEXT," +
                APP_LABEL_ALIAS + " TEXT," +
                TIMESTAMP + " INTEGER" +
                ");";

        /**
         * Drop uses IF EXISTS so it is harmless on a database where the table was never created.
         */
        public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        private App() {}
    }
}
