package com.lanrodex.terrain.data;

import android.provider.BaseColumns;

/**
 * The contract class describes the database - table names and column names
 * that we will use to query, update, insert, delete records
 */
public class ContactSearchResultContract {

    /**
     * Only holds constants, so it is never instantiated.
     */
    private ContactSearchResultContract() {
    }

    /**
     * Column names here must match the CREATE TABLE statement and the cursor reads in
     * ContactSearchResultModel and ContactSearchResultDal; renaming one without the others breaks
     * those reads.
     */
    public static final class ContactSearchResult implements BaseColumns {

        /**
         * The path we use to identify a single or set of ContactSearchResult entries
         */
        public static final int ID_PATH = 1;

        /**
         * Identifies the name of the table in a SQLite database (e.g. CREATE TABLE contact_search_result...)
         */
        public static final String TABLE_NAME = "contact_search_result";

        /**
         * The CREATE TABLE statement
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ("
                        + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + ContactSearchResult.CONTACT_ID + " LONG,"
                        + ContactSearchResult.DISPLAY_NAME + " TEXT,"
                        + ContactSearchResult.PHOTO_THUMBNAIL_URI + " TEXT,"
                        + ContactSearchResult.LOOKUP_KEY + " TEXT,"
                        + ContactSearchResult.DISPLAY_NUMBER + " TEXT,"
                        + ContactSearchResult.DISPLAY_NUMBER_TYPE + " INTEGER,"
                        + ContactSearchResult.TIMESTAMP + " INTEGER);";

        /**
         * The DROP TABLE statement
         */
        public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * Contact columns
         */
        public static final String CONTACT_ID = "contact_id";
        /**
         * DISPLAY_NUMBER is the de-duplication key: createContactSearchResult deletes any row with
         * the same number before inserting.
         */
        public static final String DISPLAY_NAME = "display_name";
        public static final String PHOTO_THUMBNAIL_URI = "thumb_uri";
        public static final String LOOKUP_KEY = "lookup_key";
        public static final String DISPLAY_NUMBER = "display_number";
        public static final String DISPLAY_NUMBER_TYPE = "display_number_type";

        /**
         * Timestamp for created at
         */
        public static final String TIMESTAMP = "time_stamp";

        /**
         * Only holds constants, so it is never instantiated.
         */
        private ContactSearchResult() {
        }
    }
}
