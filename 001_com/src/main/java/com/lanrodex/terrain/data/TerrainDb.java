/*
 * Opens the app's local SQLite store through Android's SQLiteOpenHelper, which calls onCreate when
 * the database file does not exist yet and onUpgrade when the stored schema version is lower than
 * DB_VERSION. Both paths build the same five tables with the same column lists. A schema change
 * must therefore be made in both methods, and it reaches existing installs only when DB_VERSION is
 * raised as well.
 */
package com.lanrodex.terrain.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanrodex.dash.sdk.Log;

/**
 * Sqllite Database for the Terrain app
 */
public class TerrainDb extends SQLiteOpenHelper {

    private static final String TAG = TerrainDb.class.getSimpleName();

    private static final String DB_NAME = "terrain.db";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on devices holding an older
     * version; because onUpgrade recreates every table, any bump also discards all stored rows.
     */
    private static final int DB_VERSION = 11;

    public TerrainDb(Context context) {
        // The null cursor factory selects the default cursor type; the file is not opened here but
        // by SQLiteOpenHelper on the first request for a readable or writable database.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // These CREATE statements must stay in step with the ones in onUpgrade, or a column added
        // only here would be missing on upgraded installs.
        sqLiteDatabase.execSQL("CREATE TABLE app_list (_id INTEGER PRIMARY KEY AUTOINCREMENT,activity_package_name TEXT,activity_name TEXT,app_label TEXT,app_label_alias TEXT,time_stamp INTEGER);");
        sqLiteDatabase.execSQL("CREATE TABLE app_search_result (_id INTEGER PRIMARY KEY AUTOINCREMENT,activity_package_name TEXT,activity_name TEXT,app_label TEXT,app_label_alias TEXT,time_stamp INTEGER);");
        // LONG is not a SQLite type name, so by SQLite's affinity rules contact_id gets NUMERIC
        // affinity; whole-number values are still stored as integers.
        sqLiteDatabase.execSQL("CREATE TABLE contact_search_result (_id INTEGER PRIMARY KEY AUTOINCREMENT,contact_id LONG,display_name TEXT,thumb_uri TEXT,lookup_key TEXT,display_number TEXT,display_number_type INTEGER,time_stamp INTEGER);");
        sqLiteDatabase.execSQL("CREATE TABLE analytics_event (_id INTEGER PRIMARY KEY AUTOINCREMENT,eventtype TEXT,activity TEXT,launch_class TEXT,bluetooth TEXT,wifi TEXT,network TEXT,user_activity TEXT,user_activity_confidence TEXT,user_activity_timestamp TEXT,lat TEXT,long TEXT,activity_name TEXT,package_name TEXT,udid TEXT,logs TEXT,timestamp LONG);");
        sqLiteDatabase.execSQL("CREATE TABLE search_result (_id INTEGER PRIMARY KEY AUTOINCREMENT,type TEXT,field_1_long LONG,field_2_long LONG,field_3_text TEXT,field_4_text TEXT,field_5_text TEXT,field_6_text TEXT,field_7_int INTEGER,field_8_int INTEGER,time_stamp INTEGER);");

        Log.d(TAG, "onCreate() -- created terrain.db db..");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // oldVersion and newVersion are not consulted, so the same steps run for any jump, for
        // example from 9 to 11 just as from 10 to 11, and no rows survive.
        Log.d(TAG, "onUpgrade() -- START: upgrading db=" + DB_NAME);

        // Every upgrade drops and recreates all tables.

        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS app_list");
        sqLiteDatabase.execSQL("CREATE TABLE app_list (_id INTEGER PRIMARY KEY AUTOINCREMENT,activity_package_name TEXT,activity_name TEXT,app_label TEXT,app_label_alias TEXT,time_stamp INTEGER);");
        Log.d(TAG, "onUpgrade() -- upgraded table: app_list");

        // IF EXISTS lets the drop succeed on a schema where this table was never created, so the
        // CREATE that follows always runs.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS app_search_result");
        sqLiteDatabase.execSQL("CREATE TABLE app_search_result (_id INTEGER PRIMARY KEY AUTOINCREMENT,activity_package_name TEXT,activity_name TEXT,app_label TEXT,app_label_alias TEXT,time_stamp INTEGER);");
        Log.d(TAG, "onUpgrade() -- upgraded table: app_search_result");

        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS contact_search_result");
        sqLiteDatabase.execSQL("CREATE TABLE contact_search_result (_id INTEGER PRIMARY KEY AUTOINCREMENT,contact_id LONG,display_name TEXT,thumb_uri TEXT,lookup_key TEXT,display_number TEXT,display_number_type INTEGER,time_stamp INTEGER);");
        Log.d(TAG, "onUpgrade() -- upgraded table: contact_search_result");

        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS analytics_event");
        sqLiteDatabase.execSQL("CREATE TABLE analytics_event (_id INTEGER PRIMARY KEY AUTOINCREMENT,eventtype TEXT,activity TEXT,launch_class TEXT,bluetooth TEXT,wifi TEXT,network TEXT,user_activity TEXT,user_activity_confidence TEXT,user_activity_timestamp TEXT,lat TEXT,long TEXT,activity_name TEXT,package_name TEXT,udid TEXT,logs TEXT,timestamp LONG);");
        Log.d(TAG, "onUpgrade() -- upgraded table: analytics_event");

        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS search_result");
        sqLiteDatabase.execSQL("CREATE TABLE search_result (_id INTEGER PRIMARY KEY AUTOINCREMENT,type TEXT,field_1_long LONG,field_2_long LONG,field_3_text TEXT,field_4_text TEXT,field_5_text TEXT,field_6_text TEXT,field_7_int INTEGER,field_8_int INTEGER,time_stamp INTEGER);");
        Log.d(TAG, "onUpgrade() -- upgraded table: search_result");

        Log.d(TAG, "onUpgrade() -- END: upgraded db=" + DB_NAME);
    }

}
