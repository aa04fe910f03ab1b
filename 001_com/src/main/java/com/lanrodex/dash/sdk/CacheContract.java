/*
 * Defines the cache table's name, its columns and the SQL that creates and drops it, used by
 * CacheDb and CacheContentProvider.
 */
package com.lanrodex.dash.sdk;

import android.provider.BaseColumns;

public class CacheContract {

    public static final class Cache implements BaseColumns {
        /**
         * Equals the index that update and delete read the id from in cache/<id>.
         */
        public static final int ID_PATH = 1;

        private Cache() {}

        public static final String TABLE_NAME       = "cache";
        public static final String CACHE_KEY        = "cache_key";
        public static final String CACHE_VALUE      = "cache_value";
        public static final String TIMESTAMP        = "time_stamp";

        /**
         * The UNIQUE cache_key is what makes the provider's replace-on-conflict writes keep one
         * row per key.
         */
        public static final String SQL_CREATE_TABLE =
            "CREATE TABLE " +
                TABLE_NAME + " " +
            "(" +
                CacheContract.Cache._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +    // auto-incrementing id (unique)
                CACHE_KEY + " TEXT UNIQUE," +
                CACHE_VALUE + " BLOB," +
                TIMESTAMP + " INTEGER" +    // current time millis
            ");";

        public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

}
