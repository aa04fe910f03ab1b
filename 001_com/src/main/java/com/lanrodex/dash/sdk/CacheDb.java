/*
 * Opens the cache database, creating the cache table when the database is first created.
 */
package com.lanrodex.dash.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CacheDb extends SQLiteOpenHelper {
    private static final String TAG = CacheDb.class.getSimpleName();
    /**
     * Raising this makes onUpgrade run on existing databases.
     */
    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "com.lanrodex.dash.db";

    public CacheDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CacheContract.Cache.SQL_CREATE_TABLE);
        Log.d(TAG, "onCreate() -- created " + DB_NAME + " db..");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() -- START: upgrading db=" + DB_NAME);
        // An upgrade drops the table and recreates it, so every cached row is discarded whatever
        // the old and new versions are.
        db.execSQL(CacheContract.Cache.SQL_DROP_TABLE);
        db.execSQL(CacheContract.Cache.SQL_CREATE_TABLE);
        Log.d(TAG, "onUpgrade() -- upgraded table: " + CacheContract.Cache.TABLE_NAME);
        Log.d(TAG, "onUpgrade() -- END: upgraded db=" + DB_NAME);
    }

}
