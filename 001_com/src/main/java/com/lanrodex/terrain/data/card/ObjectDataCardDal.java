/*
 * Stores and reads object data card records through the content resolver at
 * CardContentProvider.OBJECT_DATA_CARD_URI, turning each returned cursor row into an
 * ObjectDataCardModel. Creating a card inserts its type, data and the current time, then writes
 * the new row id back into the passed model and notifies observers of that URI. Reads filter by
 * row id or by card type, and the delete removes every row of one type. All methods are static and
 * share no state apart from the log tag.
 */
package com.lanrodex.terrain.data.card;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lanrodex.dash.sdk.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access layer for Object Data card model.
 */
public class ObjectDataCardDal
{
    private static final String TAG = ObjectDataCardDal.class.getSimpleName();
    
    /**
     * Create a new Object Data card record.
     * @return the id of the new record, or -1 if the insert failed
     */
    public static int createCardEntry(Context context, ObjectDataCardModel userCard)
    {
        Log.d(TAG, "createCardEntry() -- START: creating a new object data card");
        Log.v(TAG, "createCardEntry() -- card record: " + userCard);
        
        // Stays -1 when the provider returns no URI, so callers can detect a failed insert from
        // the return value instead of an exception.
        int objCardId = -1;
        String cardType = userCard.getCardType();
        Log.d(TAG, "createCardEntry() -- cardType=" + cardType);
      
        //Add the card record to the DB
        ContentValues cardValues = new ContentValues();
        cardValues.put("card_type", cardType);
        cardValues.put("card_data", userCard.getData());
        // The stored time is taken at insert time in milliseconds since the epoch; the model's own
        // timestamp and card key are not sent.
        cardValues.put("time_stamp", System.currentTimeMillis());
        
        Uri inserted = context.getContentResolver().insert(CardContentProvider.OBJECT_DATA_CARD_URI, cardValues);
        
        if (inserted != null)
        {
            // The new row id is parsed from the last path segment of the returned URI, e.g. a URI
            // ending in "/42" yields 42; Integer.parseInt throws NumberFormatException if that
            // segment is not a number.
            objCardId = Integer.parseInt(inserted.getLastPathSegment());
            // Writing the id back keeps the caller's model matched to the stored row, so it can
            // later be fetched with getCardById.
            userCard.setId(objCardId);
            
            Log.d(TAG, "createCardEntry() -- OK: inserted new object data card record");
            
            // Observers of the URI are notified only after a successful insert, never on failure.
            context.getContentResolver().notifyChange(CardContentProvider.OBJECT_DATA_CARD_URI, null);
        }
        else
        {
            Log.e(TAG, "createCardEntry() -- ERROR: failed to insert new object data card record");
        }
        
        Log.d(TAG, "createCardEntry() -- END: cardId=" + objCardId);
        return objCardId;
    }
    
    public static ObjectDataCardModel getCardById(Context context, int cardId)
    {
    	// The read methods reject a null context up front with an IllegalArgumentException instead
    	// of failing inside the resolver call.
    	if (context == null)
    		throw new IllegalArgumentException("Context cannot be null");
    	
    	Log.d(TAG, "getCardById() -- START: cardId=" + cardId);
    	ObjectDataCardModel card = null;
    	
    	Cursor c = context.getContentResolver().query(CardContentProvider.OBJECT_DATA_CARD_URI,
        		null,
        		"_id = ?",
        		new String[]{cardId + ""},
        		null);
    	
    	if (c != null)
    	{
    		// Only the first matching row is read; an empty cursor leaves the result null.
    		if (c.moveToFirst())
    		{
    			Log.d(TAG, "getCardById() -- @@@ FOUND OBJECT DATA CARD RECORD @@@");
    			card = new ObjectDataCardModel(c);
    		}
    		
    		// Closing here is fine because the model constructor copies every value out of the
    		// cursor rather than keeping a reference to it.
    		c.close();
    	}
    	
    	Log.d(TAG, "getCardById() -- END: card record is " + (card != null ? "not null" : "null"));
    	return card;
    }
    
    /**
     * Remove all Object Data card records of a given card type.
     * @return The number of records that got deleted.
     */
    public static int deleteObjectDataCardRecords(Context context, String cardType)
    {
        Log.d(TAG, "deleteObjectDataCardRecords() -- START");
        
        // A null or empty type throws before the provider is reached, so a blank type never gets
        // turned into a delete selection.
        if (TextUtils.isEmpty(cardType))
        	throw new IllegalArgumentException("cardType not specified");
                
        String where = "card_type = ?";

        String[] selectionArgs = { cardType };

        // Returns the provider's row count, which is 0 when no row has this type.
        int deleted = context.getContentResolver().delete(
        		CardContentProvider.OBJECT_DATA_CARD_URI,
                where,
                selectionArgs);

        Log.d(TAG, "deleteObjectDataCardRecords() -- END: numDeleted=" + deleted);
        return deleted;
    }
    
    /**
     * Get all card data of a given card type.
     */
    public static List<ObjectDataCardModel> getAllCardData(Context context, String cardType)
    {
        if (context == null)
        	throw new IllegalArgumentException("Context cannot be null");
        
        Log.d(TAG, "getAllCardData() -- START");
        
        // Starts empty so the method returns an empty list, never null, when nothing matches or
        // the query returns a null cursor.
        List<ObjectDataCardModel> objDataCards = new ArrayList<ObjectDataCardModel>();
        
        String selection = "card_type = ?";
        String[] args = new String[]{cardType};

        Cursor c = context.getContentResolver().query(CardContentProvider.OBJECT_DATA_CARD_URI,
                null,
                selection,
                args,
                null);
        
        if (c != null)
        {
        	// A fresh cursor sits before the first row, so moveToNext visits every row in order,
        	// starting with the first.
        	while (c.moveToNext())
        	{
        		ObjectDataCardModel entry = new ObjectDataCardModel(c);
        		Log.d(TAG, "getAllCardData() -- adding " + entry);
        		objDataCards.add(entry);
        	}
        	
            c.close();
        }
        
        Log.d(TAG, "getAllCardData() -- END: # of records = " + objDataCards.size());
        return objDataCards;
    }
    
    /**
     * Get the first object data card record of a given card type, or null if there is none.
     */
    public static ObjectDataCardModel getCardData(Context context, String cardType)
    {    	
    	if (context == null)
        	throw new IllegalArgumentException("Context cannot be null");
    	
    	Log.d(TAG, "getCardData() -- START");
    	
        ObjectDataCardModel single = null;
        
        String selection = "card_type = ?";
        String[] args = new String[]{cardType};

        Cursor c = context.getContentResolver().query(CardContentProvider.OBJECT_DATA_CARD_URI,
                null,
                selection,
                args,
                null);
        
        if (c != null)
        {
        	// On a fresh cursor moveToNext lands on the first row; with a null sort order, which
        	// row counts as first is up to the provider's default ordering.
        	if (c.moveToNext())
        	{
        		single = new ObjectDataCardModel(c);
        		Log.d(TAG, "getCardData() -- OK: got result: " + single);
        	}

            c.close();
        }
        
        Log.d(TAG, "getCardData() -- END");
        return single;
    }
}
