/*
 * Opens the card database file and keeps its schema in step with DB_VERSION through the
 * SQLiteOpenHelper callbacks. Both the create and upgrade paths take their SQL from CardContract
 * and UserCardContract.
 */
package com.lanrodex.terrain.data.card;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanrodex.dash.sdk.Log;

public class CardsDb extends SQLiteOpenHelper {

    private static final String TAG = CardsDb.class.getSimpleName();

    private static final String DB_NAME = "terrain.cards.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade the next time an older file is opened.
     */
    private static final int DB_VERSION = 14;


    public CardsDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CardContract.DashCard.SQL_CREATE_TABLE);
        db.execSQL(CardContract.CalendarCard.SQL_CREATE_TABLE);
        db.execSQL(UserCardContract.UserCard.SQL_CREATE_TABLE);
        db.execSQL(CardContract.ObjectDataCard.SQL_CREATE_TABLE);
        Log.d(TAG, "onCreate() -- created " + DB_NAME + " db..");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() -- START: upgrading db=" + DB_NAME);

        db.execSQL(CardContract.DashCard.SQL_DROP_TABLE);
        db.execSQL(CardContract.DashCard.SQL_CREATE_TABLE);
        Log.d(TAG, "onUpgrade() -- upgraded table: " + CardContract.DashCard.TABLE_NAME);

        db.execSQL(CardContract.CalendarCard.SQL_DROP_TABLE);
        db.execSQL(CardContract.CalendarCard.SQL_CREATE_TABLE);
        Log.d(TAG, "onUpgrade() -- upgraded table: " + CardContract.CalendarCard.TABLE_NAME);
        
        db.execSQL(CardContract.ObjectDataCard.SQL_DROP_TABLE);
        db.execSQL(CardContract.ObjectDataCard.SQL_CREATE_TABLE);        
        Log.d(TAG, "onUpgrade() -- upgraded table: " + CardContract.ObjectDataCard.TABLE_NAME);

        db.execSQL(UserCardContract.UserCard.SQL_DROP_TABLE);
        db.execSQL(UserCardContract.UserCard.SQL_CREATE_TABLE);
        Log.d(TAG, "onUpgrade() -- upgraded table: " + UserCardContract.UserCard.TABLE_NAME);
        
        Log.d(TAG, "onUpgrade() -- END: upgraded db=" + DB_NAME);
    }
}
