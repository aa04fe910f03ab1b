/*
 * Defines the table names, column names and CREATE and DROP statements for the card tables that
 * CardsDb builds and CardContentProvider reads and writes. BaseCard holds the shared columns, and
 * subclasses inherit them. DashCard and ObjectDataCard describe two tables with the same columns,
 * while CalendarCard has its own event columns.
 */
package com.lanrodex.terrain.data.card;

import android.provider.BaseColumns;

public class CardContract {

    /**
     * BaseColumns supplies _ID, the primary key of every table here.
     */
    public static class BaseCard implements BaseColumns {

        public static final String CARD_ID = "card_id";
        public static final String TIMESTAMP = "time_stamp";
        public static final String CARD_TYPE = "card_type";

        /**
         * Index of the row id among a URI's path segments, used by the provider's delete and
         * update: segment 0 is the table path and segment 1 the id.
         */
        public static final int ID_PATH = 1;

        private BaseCard() {

        }

    }

    public static class DashCard extends BaseCard {

        public static final String CARD_DATA = "card_data";
        public static final String TABLE_NAME = "dash_card";

        /**
         * card_id is UNIQUE, which is the key the provider's CONFLICT_REPLACE inserts and updates
         * act on. AUTOINCREMENT stops SQLite from reusing _id values after deletes.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + CARD_TYPE + " TEXT,"
                + CARD_ID + " TEXT UNIQUE,"
                + CARD_DATA + " TEXT,"
                + TIMESTAMP + " INTEGER" + ");";


        public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    }

    public static final class CalendarCard extends BaseCard {

        public static final String CARD_TEMPLATE = "card_template";
        public static final String EVENT_ID = "event_id";
        public static final String TITLE = "title";
        public static final String BEGIN_TIME = "begin_time";
        public static final String END_TIME = "end_time";
        public static final String LOCATION = "location";
        public static final String ALL_DAY = "all_day";
        public static final String TABLE_NAME = "calendar_card";
        /**
         * There is no card_id or card_type column, so _id is the only unique key. A
         * replace-on-conflict insert replaces an existing row here only when values supplies that
         * row's _id.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + CARD_TEMPLATE + " TEXT,"
                + EVENT_ID + " INTEGER,"
                + TITLE + " TEXT,"
                + BEGIN_TIME + " INTEGER,"
                + END_TIME + " INTEGER,"
                + LOCATION + " TEXT,"
                + TIMESTAMP + " INTEGER,"
                + ALL_DAY + " INTEGER" + ");";
        public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
        
    }
    
    /**
     * Inherits CARD_DATA and the base columns from DashCard but hides TABLE_NAME and the SQL
     * strings with its own, giving a second table of the same shape.
     */
    public static final class ObjectDataCard extends DashCard {

        public static final String TABLE_NAME = "object_data_card";
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + CARD_TYPE + " TEXT,"
                + CARD_ID + " TEXT UNIQUE,"
                + CARD_DATA + " TEXT,"
                + TIMESTAMP + " INTEGER" + ");";
        public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    }
    
}
