package com.lanrodex.terrain.data;

import android.provider.BaseColumns;

/**
 * The contract class describes the database - table names and column names
 * that we will use to query, update, insert, delete records
 */
public class SearchResultContract {

    private SearchResultContract() {
    }

    /**
     * Generic row layout shared by all result kinds; meaning of each field depends on TYPE.
     */
    public static final class SearchResult implements BaseColumns {

        /**
         * The path we use to identify a single or set of SearchResult entries
         */
        public static final int ID_PATH = 1;

        /**
         * Identifies the name of the table in a SQLite database (e.g. CREATE TABLE search_result...)
         */
        public static final String TABLE_NAME = "search_result";

        /**
         * The CREATE TABLE statement
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ("
                        + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + SearchResult.TYPE + " TEXT,"
                        + SearchResult.LONG_FIELD_1 + " LONG,"
                        + SearchResult.LONG_FIELD_2 + " LONG,"
                        + SearchResult.TEXT_FIELD_1 + " TEXT,"
                        + SearchResult.TEXT_FIELD_2 + " TEXT,"
                        + SearchResult.TEXT_FIELD_3 + " TEXT,"
                        + SearchResult.TEXT_FIELD_4 + " TEXT,"
                        + SearchResult.INT_FIELD_1 + " INTEGER,"
                        + SearchResult.INT_FIELD_2 + " INTEGER,"
                        + SearchResult.TIMESTAMP + " INTEGER);";

        /**
         * The DROP TABLE statement
         */
        public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * Type Columns
         */
        public static final String TYPE = "type";
        /**
         * Column names carry their own sequence numbers, which differ from the constant names; use
         * the constants, not the suffixes.
         */
        public static final String LONG_FIELD_1 = "field_1_long";
        public static final String LONG_FIELD_2 = "field_2_long";
        public static final String TEXT_FIELD_1 = "field_3_text";
        public static final String TEXT_FIELD_2 = "field_4_text";
        public static final String TEXT_FIELD_3 = "field_5_text";
        public static final String TEXT_FIELD_4 = "field_6_text";
        public static final String INT_FIELD_1 = "field_7_int";
        public static final String INT_FIELD_2 = "field_8_int";

        /**
         * Timestamp for created at
         */
        public static final String TIMESTAMP = "time_stamp";

        /**
         * Field values associated with each searchResultType intType
         */
        public static final int TYPE_APP = 1;
        /**
         * TYPE is declared TEXT in the table yet these values are ints, so SQLite stores them with
         * TEXT affinity.
         */
        public static final int TYPE_CONTACT = 2;
        public static final int TYPE_SEARCH = 3;

        /**
         * Field values associated with each search type intField1 value
         * (the values are contiguous)
         */
        public static final int TYPE_SEARCH_GOOGLE = 1;
        /**
         * Kept contiguous from 1 so a type can be range-checked or used as an offset.
         */
        public static final int TYPE_SEARCH_YOUTUBE = 2;
        public static final int TYPE_SEARCH_MAPS = 3;
        public static final int TYPE_SEARCH_YELP = 4;
        public static final int TYPE_SEARCH_PLAYSTORE = 5;

        /**
         * Only holds constants, so it is never instantiated.
         */
        private SearchResult() {
        }
    }
}
