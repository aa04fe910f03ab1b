/*
 * Defines the table name, column names and the create and drop SQL for the user cards table. The
 * outer class only scopes the nested UserCard class, which holds constants and is never
 * instantiated.
 */
package com.lanrodex.terrain.data.card;

import android.provider.BaseColumns;

/**
 * Schema of the user cards table.
 */
public class UserCardContract {
    
	  /**
	   * The private constructor keeps this a pure namespace; everything useful is a static member
	   * of UserCard.
	   */
	  private UserCardContract() {}
	  
	  /**
	   * Implementing BaseColumns supplies the _ID column name "_id", which the create statement
	   * uses as the primary key.
	   */
	  public static final class UserCard implements BaseColumns {
		  	public static final int ID_PATH = 1;
		  	
    		private UserCard() {
    			
    		}
    		
        	/**
        	 * Database specific constants
        	 */
        	public static final String TABLE_NAME = "user_cards";
        	
            public static final String CARD_ID = "card_id";
        	public static final String CARD_TITLE = "title";
        	public static final String CARD_TYPE = "type";
        	public static final String CARD_STATUS = "status";
        	
        	public static final String NATIVE = "native";
        	public static final String EXTERNAL_NATIVE = "external_native";
        	
        	public static final String DATA_TYPE = "datasource_type";
        	public static final String DATA_PACKAGE_NAME = "datasource_package_name";
        	public static final String DATA_HANDLER_NAME = "datasource_handler_name";
        	
        	public static final String HEXCOLOR = "hexcolor";
        	
        	public static final String CARD_DATA = "card_data";
        	
        	public static final String CARD_TEMPLATE = "template";
        	
        	public static final String SETTINGS = "settings";
        	
        	public static final String TIMESTAMP = "timestamp";
        	
        	/**
        	 * Every column is TEXT except _ID and the timestamp, which are INTEGER; SQLite
        	 * AUTOINCREMENT means ids of deleted rows are not handed out again.
        	 */
        	public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
        			 + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
        			 + CARD_ID + " TEXT,"
        			 + CARD_TITLE + " TEXT,"
        			 + CARD_TYPE + " TEXT,"
                	 + CARD_STATUS + " TEXT,"
                	 + NATIVE + " TEXT,"
                	 + EXTERNAL_NATIVE + " TEXT,"
                	 + DATA_TYPE + " TEXT,"
                	 + DATA_PACKAGE_NAME + " TEXT,"
                	 + DATA_HANDLER_NAME + " TEXT,"
                	 + HEXCOLOR + " TEXT,"
                	 + CARD_DATA + " TEXT,"
                	 + CARD_TEMPLATE + " TEXT,"
                	 + SETTINGS + " TEXT,"
                	 + TIMESTAMP + " INTEGER"
                	 + ");";
        	
        	/**
        	 * IF EXISTS lets the statement run without error when the table is absent, e.g. before
        	 * the table is first created or when it is dropped twice.
        	 */
        	public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
     }
}
