/*
 * Defines the column names and the create and drop SQL for the analytics event table.
 * AnalyticsEventDal uses these constants as ContentValues keys and in selection and sort clauses,
 * and AnalyticsEventModel reads each column back by the same names. The create statement makes _ID
 * an autoincrementing primary key, declares the timestamp LONG and every other column TEXT.
 */
package com.lanrodex.terrain.data;

import android.provider.BaseColumns;

/**
 * Contract class for the analytics event table served by {@link TerrainContentProvider}.
 */
public class AnalyticsEventContract {

    /**
     * The private constructor keeps the outer class from being instantiated, so it only holds
     * constants.
     */
    private AnalyticsEventContract() {
    }

    /** Inner class that defines the table contents */
    public static final class AnalyticsEvent implements BaseColumns {
        public static final int ID_PATH = 1;
        public static final String TABLE_NAME = "analytics_event";
        public static final String EVENT_TYPE = "eventtype";
        public static final String ACTIVITY = "activity";
        public static final String LAUNCH_CLASS = "launch_class";
        public static final String BLUETOOTH = "bluetooth";
        public static final String WIFI = "wifi";
        public static final String NETWORK = "network";
        public static final String USER_ACTIVITY = "user_activity";
        public static final String USER_ACTIVITY_CONFIDENCE = "user_activity_confidence";
        public static final String USER_ACTIVITY_TIMESTAMP = "user_activity_timestamp";
        /**
         * The column is named "lat", and getAnalyticsEventsJSON sends it under the same key.
         */
        public static final String LATITUDE = "lat";
        /**
         * The column is named "long", but getAnalyticsEventsJSON sends this value under the key
         * "lon".
         */
        public static final String LONGITUDE = "long";
        public static final String ACTIVITY_NAME = "activity_name";
        public static final String PACKAGE_NAME = "package_name";
        /**
         * getAnalyticsEventsJSON takes the udid of the first event read and sends it once for the
         * whole batch.
         */
        public static final String UDID = "udid";
        public static final String LOGS = "logs";
        /**
         * createAnalyticsEvent fills this column with seconds, not milliseconds.
         */
        public static final String TIMESTAMP = "timestamp";

        /**
         * NOTE: if you update the columns here (i.e. add/remove columns), then be sure to update {@link AnalyticsEventDal}
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                EVENT_TYPE + " TEXT," +
                ACTIVITY + " TEXT," +
                LAUNCH_CLASS + " TEXT," +
                BLUETOOTH + " TEXT," +
                WIFI + " TEXT," +
                NETWORK + " TEXT," +
                USER_ACTIVITY + " TEXT," +
                USER_ACTIVITY_CONFIDENCE + " TEXT," +
                USER_ACTIVITY_TIMESTAMP + " TEXT," +
                LATITUDE + " TEXT," +
                LONGITUDE + " TEXT," +
                ACTIVITY_NAME + " TEXT," +
                PACKAGE_NAME + " TEXT," +
                UDID + " TEXT," +
                LOGS + " TEXT," +
                TIMESTAMP + " LONG" +
                ");";

        /**
         * IF EXISTS lets the drop succeed when the table has not been created yet.
         */
        public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        private AnalyticsEvent() {
        }
    }
}
