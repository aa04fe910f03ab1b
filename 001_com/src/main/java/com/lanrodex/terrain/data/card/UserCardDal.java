/*
 * Keeps the user's cards in the content provider at CardContentProvider.USER_CARD_URI and reads
 * them back as UserCardModel objects, all through static methods that need a Context. A server
 * response is parsed from its data.cards array. The table is then cleared and each card is
 * inserted through createCardEntry with notification off, so observers hear about it once at the
 * end. Reads build one UserCardModel per cursor row, selected by type or card_id. Deletes work by
 * type, by row _id or on the whole table. Updates match on card_id and rewrite every column with a
 * fresh timestamp. Change notifications are sent only when the caller's flag asks for them.
 */
package com.lanrodex.terrain.data.card;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.store.NativeCardStoreActivity;
import com.lanrodex.terrain.utils.Analytics;
import com.lanrodex.terrain.utils.TerrainDebugUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used as DAL for local user cards storage.
 * Multiple cards with same card type can be stored in db.
 */
public class UserCardDal {

	/**
	 * Log tag for every method in this class; it is the simple class name.
	 */
	private static final String TAG = UserCardDal.class.getSimpleName();

	//Parses the cards from the server response and replaces all stored user cards with them
	public static void createUserCardEntries(Context context, String serverData, boolean shouldNotify) {
		Log.d(TAG, "createUserCardEntries() -- START");
		Log.v(TAG, "createUserCardEntries() -- serverData: " + serverData);

        // Stays null if any parse step throws, which leaves the stored cards untouched further
        // down.
        List<UserCardModel> cards = null;

			// Deserialize the cards from the JSON
			try {
				// A new mapper is built on each call. Unknown JSON properties are ignored, so
				// extra fields sent by the server do not make mapping fail.
				ObjectMapper mapper = new ObjectMapper();
	            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	            // Expects a response shaped like {"data":{"cards":[...]}}. If either field is
	            // missing, JsonNode.get returns null, and the later dereference throws an
	            // exception that the catch-all handler takes.
	            JsonNode json = mapper.readTree(serverData).get("data").get("cards");
	            Log.v(TAG, "createUserCardEntries() -- json: " + json);
                // The anonymous TypeReference subclass keeps the generic element type, so Jackson
                // builds UserCardModel elements rather than maps.
                TypeReference<List<UserCardModel>> typeRef = new TypeReference<List<UserCardModel>>() { };
	            // traverse() replays the already parsed cards subtree as a token stream, so the
	            // full response is not parsed again.
	            cards = mapper.readValue(json.traverse(), typeRef);
			} catch (JsonParseException ex) {
				// JsonParseException and JsonMappingException both extend IOException, so they
				// must be caught before it to get their own log messages. Each handler logs the
				// error, reports the raw serverData and tracks a "card_fail" event, then execution
				// goes on with cards still null.
				Log.e(TAG, "createUserCardEntries() -- json parsing error", ex);
				Crashlytics.log("createCardEntries() -- (WARN) Cards JSON malformed: " + serverData);
				Crashlytics.logException(ex);
				Analytics.trackError(context, "card_fail", "json error", ex);
			} catch (JsonMappingException ex) {
				Log.e(TAG, "createUserCardEntries() -- mapping problem", ex);
				Crashlytics.log("createUserCardEntries() -- (WARN) error mapping to object: " + serverData);
				Crashlytics.logException(ex);
				Analytics.trackError(context, "card_fail", "json error", ex);
			} catch (IOException ex) {
				Log.e(TAG, "createUserCardEntries() -- io error", ex);
				Crashlytics.log("createCardEntries() -- (WARN) Cards JSON io error: " + serverData);
				Crashlytics.logException(ex);
				Analytics.trackError(context, "card_fail", "json error", ex);
			} catch (Exception ex) {
                // Catches runtime failures such as the null node from a missing "data" or "cards"
                // field.
                Log.e(TAG, "createUserCardEntries() -- unknown error", ex);
                Crashlytics.log("createCardEntries() -- (WARN) Cards JSON io error: " + serverData);
                Crashlytics.logException(ex);
                Analytics.trackError(context, "card_fail", "Unhandled exception ", ex);
            }

        //JSON Parsing done, now create the entries in DB and notify change if needed
        if(cards != null && cards.size() > 0) {
            //clear cards up
            deleteAllUserCards(context);
            // Reached only with a non-empty list, after every row was deleted, so an empty or
            // unparseable response keeps the old cards. Each insert passes false so observers get
            // at most one notification, sent below, instead of one per card.
            for(UserCardModel card : cards){
                createCardEntry(context, card, false);
            }
            // Records the number of cards received as an analytics property; for example, 3 parsed
            // cards set cards_count to 3.
            Analytics.set(context, "cards_count", cards==null?0L:cards.size());
        } else {
            Log.w(TAG, "createUserCardEntries() -- no cards to add");
        }

		// The notification is sent even when nothing was written, for example after a parse
		// failure, so observers may reload unchanged data.
		if(shouldNotify){
			Log.d(TAG, "updateCard() -- notifying change for cards");
        	//notify about the change
			context.getContentResolver().notifyChange(CardContentProvider.USER_CARD_URI, null, false);
		}
	}

	/**
	 * Method to add multiple cards to DB and notify change if needed
     */
	public static void createUserCardEntries(Context context, List<UserCardModel> cards, boolean shouldNotify){
		Log.d(TAG, "createUserCardEntries() -- START: LOADER_DEBUG");

		//clear cards up
		deleteAllUserCards(context);

		// Unlike the JSON overload, the table is cleared before the list is looked at, so passing
		// an empty list leaves the store with no cards.
		for(UserCardModel card : cards){
			UserCardDal.createCardEntry(context, card, false);
		}

		// One notification on the collection URI covers all the inserts, with syncToNetwork false.
		if(shouldNotify){
			Log.d(TAG, "updateCard() -- notifying change for cards");
			//notify about the change
			context.getContentResolver().notifyChange(CardContentProvider.USER_CARD_URI, null, false);
		}
		Log.d(TAG, "createUserCardEntries() -- END: LOADER_DEBUG");
	}

    /**
     * Builds the per-row URI used for notifications; for example, row id 7 gives USER_CARD_URI
     * followed by "/_id/7".
     */
    public static Uri getCardSpecificUri(int usercard_id) {
        return Uri.withAppendedPath(CardContentProvider.USER_CARD_URI, "_id/"+ usercard_id);
    }
    /**
     * Insert without a change notification.
     */
    public static int createCardEntry(Context context, UserCardModel usercard) {
        return createCardEntry(context, usercard, false);
    }

	//Inserts a single user card record and sets its generated id on the card
	public static int createCardEntry(Context context, UserCardModel usercard, boolean shouldNotify) {
		// Returns the generated row id, or -1 when the provider's insert returns null. On success
		// the same id is also written into the passed model.
		Log.d(TAG, "createCardEntry() -- START: creating a new user card record\n");
		Log.v(TAG, "createCardEntry() -- User card: " + usercard.toString());
		int cardId = -1;

        // Kept only for the closing log line.
        String userCardId = usercard.getCard_id();
		
		// Holds the same set of columns that updateCard writes, so a column added in one place
		// must be added in the other.
		ContentValues values = new ContentValues();
		values.put("title", usercard.getTitle());
		values.put("type", usercard.getType());
		values.put("card_id", usercard.getCard_id());
		// The native flag is stored as the text "true" or "false", not as an integer.
		values.put("native", Boolean.toString(usercard.isNative()));
		values.put("external_native", usercard.getExternalNative());
		// getColorScheme() and getDatasource() are dereferenced without checks, so a card missing
		// either one cannot be inserted.
		values.put("hexcolor", usercard.getColorScheme().getHexColor());
		values.put("settings", usercard.getJsonSettings());
		// The timestamp is the local insertion time in milliseconds, not a value from the server.
		values.put("timestamp", System.currentTimeMillis());
		values.put("card_data", usercard.getData());
		values.put("template", usercard.getTemplate());
		values.put("datasource_type", usercard.getDatasource().type);
		values.put("datasource_package_name", usercard.getDatasource().packageName);
		values.put("datasource_handler_name", usercard.getDatasource().handler);

		Log.v(TAG, "createCardEntry() -- User card record html: " + usercard.getData());
		
		//create user card entry
		Uri uri = context.getContentResolver().insert(CardContentProvider.USER_CARD_URI, values);
        if (uri != null) {

            //get unique card id
            cardId = Integer.parseInt(uri.getLastPathSegment());
            // Relies on the URI returned by the provider ending in the numeric row id; for
            // example, ".../12" gives 12. A non-numeric segment makes parseInt throw out of this
            // method.
            usercard.setId(cardId);
            Log.d(TAG, "createCardEntry() -- OK: inserted new user card record");
        }
        else {
            Log.e(TAG, "createCardEntry() -- ERROR: failed to insert new user card record");
        }
		Log.d(TAG, "createCardEntry() -- END: cardId=" + cardId + ", userCardId: " + userCardId);
        // Notifies the row-specific URI, not the collection URI. After a failed insert cardId is
        // -1, so the URI ends in "_id/-1".
        if(shouldNotify) {
            Log.d(TAG, "createCardEntry - notifying Change for card URI " + getCardSpecificUri(cardId));
            context.getContentResolver().notifyChange(getCardSpecificUri(cardId), null);
        }

        return cardId;
	}
	
	
	/**
	 * Deletes every row whose type equals cardType and returns the count the provider reports. A
	 * null or empty type throws IllegalArgumentException before the provider is touched. No
	 * notification is sent.
	 */
	public static int deleteUserCardRecords(Context context, String cardType) {
		Log.d(TAG, "deleteUserCardRecords() -- START");
		
		if (TextUtils.isEmpty(cardType)) {
			throw new IllegalArgumentException("cardType not specified");
		}
		
		String selection = "type = ?";
		String[] selectionArgs = new String[]{cardType};
		
		int numDeleted = context.getContentResolver().delete(CardContentProvider.USER_CARD_URI, selection, selectionArgs);
		Log.d(TAG, "deleteUserCardRecords() -- END: numDeleted=" + numDeleted);
		return numDeleted;
	}
	
	
	/**
	 * A null selection removes every row. No notification is sent here; callers such as
	 * createUserCardEntries notify afterwards.
	 */
	public static int deleteAllUserCards(Context context) {

		Log.d(TAG, "deleteAllUserCards() -- START");
		
		int numDeleted = context.getContentResolver().delete(CardContentProvider.USER_CARD_URI, null, null);
		Log.d(TAG, "deleteAllUserCards() -- END: numDeleted=" + numDeleted);
		return numDeleted;
		
	}
	
	
	/**
	 * Always returns a list, never null. If the query or a row conversion throws, the error is
	 * logged and the rows read so far are returned, which may be none.
	 */
	public static List<UserCardModel> getAllUserCards(Context context) {
        if(context==null)
            throw new IllegalArgumentException("Context cannot be null");

		Log.d(TAG, "getAllUserCards() -- START");
		List<UserCardModel> userCards = new ArrayList<UserCardModel>();
		Cursor cursor = null;
		try {
			// Retrieve all records in the user card table
	        cursor = context.getContentResolver().query(CardContentProvider.USER_CARD_URI, null, null, null, null);

	        //Iterate on each row of the results and create a new UserCardModel
	        //object based on the data from the DB
	        if (cursor != null && cursor.moveToFirst()) {
		        // A do-while after moveToFirst includes the first row, while an empty cursor skips
		        // the loop entirely.
		        do {
		        	UserCardModel entry = new UserCardModel(cursor);
		        	Log.v(TAG, "getAllUserCards() -- adding " + entry);
		            userCards.add(entry);
		        } while (cursor.moveToNext());
	        }
		} catch (Exception ex) {
            Log.e(TAG, "getAllUserCards() -- Error for load card data for all cards", ex);
			Crashlytics.log("getAllUserCards() -- Error for load card data for all cards");
			Crashlytics.logException(ex);
		} finally {
			// Closes the cursor on the success path and on the error path alike.
			if (cursor != null) cursor.close();
		}
		Log.d(TAG, "getAllUserCards() -- END: # of records = " + userCards.size());
		return userCards;
	}


    /**
     * Returns the open cursor to the caller, who owns it and must close it.
     */
    public static Cursor getAllUserCardsCursor(Context context) {
        if(context==null)
            throw new IllegalArgumentException("Context cannot be null");

        Log.d(TAG, "getAllUserCardsCursor() -- START");

        Cursor cursor = context.getContentResolver().query(CardContentProvider.USER_CARD_URI, null, null, null, null);
        Log.d(TAG, "getAllUserCardsCursor() -- END: # of records = " + cursor.getCount());
        return cursor;
    }

    public static int getUserCardCount(Context context) {
        if(context==null)
            throw new IllegalArgumentException("Context cannot be null");

        Log.d(TAG, "getUserCardCount() -- START");

        int numUserCards = 0;
        // Queries every column just to read getCount(), then closes the cursor. A null cursor
        // counts as 0.
        Cursor cursor = context.getContentResolver().query(CardContentProvider.USER_CARD_URI, null, null, null, null);
        if(cursor!=null) {
            numUserCards = cursor.getCount();
            cursor.close();
        }

        Log.d(TAG, "getUserCardCount() -- END: # of records = " + numUserCards);
        return numUserCards;
    }
	

    /**
	 * This method loads the first user card with the given card type
     *
	 * @param context
	 * @param cardType
	 */
	public static UserCardModel getCardData(Context context, String cardType) {
        // Returns the first matching row in the provider's order, or null when no row matches or
        // the query fails.
        if (context == null)
            throw new IllegalArgumentException("Context cannot be null");

        Log.d(TAG, "getCardData() -- START");

        String selection = "type = ?";
        String[] selectionArgs = new String[]{cardType};

        UserCardModel usercard = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CardContentProvider.USER_CARD_URI, null, selection, selectionArgs, null);
            // On a fresh cursor, moveToNext moves to the first row, so this reads only that row.
            if (cursor != null && cursor.moveToNext()) {
                usercard = new UserCardModel(cursor);
                Log.d(TAG, "getCardData() -- OK");
                Log.v(TAG, "getCardData() -- got result: " + usercard);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error for load card data for " + cardType + ", " + ex);
            Log.e(TAG, Log.getStackTraceString(ex));
            Crashlytics.log("Error for load card data for " + cardType + ", " + ex);
            Crashlytics.logException(ex);
        } finally {
            if (cursor != null) cursor.close();
        }
        Log.d(TAG, "getCardData() -- END ");
        return usercard;
	}


    /**
     * This method loads the user card with the given card id
     *
     * @param context
     * @param cardId
     */
    public static UserCardModel getUserCard(Context context, String cardId) {
        if(context==null || cardId==null) {
            IllegalArgumentException ex = new IllegalArgumentException("Context cannot be null");
            Log.e(TAG, "getUserCard() -- null parameters", ex);
            Crashlytics.logException(ex);
        }
        Log.d(TAG, "getUserCard() -- START");
        UserCardModel usercard = null;
        Cursor cursor = null;
        try {
            // Matches on the card_id column, the card's own identifier, not the _id row key used
            // by deleteCard.
            String selection = "card_id = ?";
            String cardId_ = cardId;
            String[] selectionArgs = new String[]{cardId_};

            //query user card entry
            cursor = context.getContentResolver().query(CardContentProvider.USER_CARD_URI, null, selection, selectionArgs, null);
            // Only the first matching row is turned into a model; the result stays null when
            // nothing matches or an error is caught.
            if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                usercard = new UserCardModel(cursor);
                Log.d(TAG, "getCardData() -- OK");
                Log.v(TAG, "getCardData() -- got result: " + usercard);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error for load card data for " + cardId + ", " + ex);
            Log.e(TAG, Log.getStackTraceString(ex));
            Crashlytics.log("Error for load card data for " + cardId + ", " + ex);
            Crashlytics.logException(ex);
        } finally {
            if (cursor != null) cursor.close();
        }
        Log.d(TAG, "getUserCard() -- END ");
        return usercard;
    }


    /**
     * This method loads all the cards with a specific card type
     *
     * @param context
     * @param cardType
     */
    public static List<UserCardModel> getUserCards(Context context, String cardType) {
        // A null cardType is rejected, but an empty string is queried as is. Returns every row of
        // that type, or an empty list when none match or the query fails.
        if(context==null || cardType==null)
            throw new IllegalArgumentException("Context cannot be null");

        Log.d(TAG, "getUserCards() -- START");
        List<UserCardModel> results = new ArrayList<UserCardModel>();

        String selection = "type = ?";
        String[] selectionArgs = new String[]{cardType};
        UserCardModel usercard = null;
        Cursor cursor = null;
        try {

            //query user card entries
            cursor = context.getContentResolver().query(CardContentProvider.USER_CARD_URI, null, selection, selectionArgs, null);
            if (cursor != null){
                // A fresh cursor sits before the first row, so this loop visits every row.
                while(cursor.moveToNext()){
                    usercard = new UserCardModel(cursor);
                    results.add(usercard);
                    Log.v(TAG, "getUserCards() -- got result: " + usercard);
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "Error for load card data for " + cardType + ", " + ex);
            Log.e(TAG, Log.getStackTraceString(ex));
            Crashlytics.log("Error for load card data for " + cardType + ", " + ex);
            Crashlytics.logException(ex);
        } finally {
            if (cursor != null) cursor.close();
        }
        Log.d(TAG, "getUserCard() -- END -- results count: " + results.size());
        return results;
    }

    /**
     * Deletes by the _id row key taken from the model. The model therefore needs the id set by
     * createCardEntry or read from a cursor, not only a card_id.
     */
    public static int deleteCard(Context context, UserCardModel usercard, boolean notify) {
        if(context==null)
            throw new IllegalArgumentException("Context cannot be null");

        int id = usercard.getId();
        Log.d(TAG, "deleteCard() -- START: id=" + id);

        String whereClause = "_id=?";
        String[] whereArgs = new String[] { Integer.toString(id) };
        int affectedRows = context.getContentResolver().delete(CardContentProvider.USER_CARD_URI, whereClause, whereArgs);
        // Notifies the collection URI, unlike createCardEntry, which notifies the per-row URI.
        if(notify) {
            Log.d(TAG, "updateCard() -- notifying change for card:"+usercard);
            //notify any observers using the URI
            context.getContentResolver().notifyChange(CardContentProvider.USER_CARD_URI, null, false);
        }
        Log.d(TAG, "deleteCard() -- END: affectedRows: " + affectedRows );
        return affectedRows;
    }

	/**
	 * Rewrites every row whose card_id matches the model's card_id. A null usercard returns 0
	 * without calling the provider.
	 */
	public static int updateCard(Context context, UserCardModel usercard, boolean notify) {
        if(context==null)
            throw new IllegalArgumentException("Context cannot be null");

		int rowsAffected = 0;
		if(usercard != null){

			Log.d(TAG, "updateCard() -- card: " + usercard);
			String selection = "card_id = ?";
			String[] selectionArgs = new String[]{usercard.getCard_id()};

			ContentValues values = new ContentValues();
			String card_data = usercard.getData();

			//check if we need to inject timestamp
			if (GlobalPreferences.INJECT_TIMESTAMP_IN_HTML)
				card_data = TerrainDebugUtils.injectTimestamp(card_data);

			// card_data gets the debug timestamp only here; createCardEntry stores the data
			// unchanged.
			values.put("card_data",  card_data);

            values.put("title", usercard.getTitle());
            values.put("type", usercard.getType());
            values.put("card_id", usercard.getCard_id());
            values.put("native", Boolean.toString(usercard.isNative()));
			values.put("external_native", usercard.getExternalNative());
            values.put("hexcolor", usercard.getColorScheme().getHexColor());
            values.put("settings", usercard.getJsonSettings());
            // The timestamp is reset to the current time on every update.
            values.put("timestamp", System.currentTimeMillis());
            values.put("template", usercard.getTemplate());
            values.put("datasource_type", usercard.getDatasource().type);
            values.put("datasource_package_name", usercard.getDatasource().packageName);
            values.put("datasource_handler_name", usercard.getDatasource().handler);

			// Only the provider call is guarded. If it throws, rowsAffected stays 0, but the
			// notification and the read-back below still run.
			try {
				Log.d(TAG, "updateCard() -- where: " + selection + " args: " + selectionArgs[0]);
				//update user card entry
				rowsAffected = context.getContentResolver().update(CardContentProvider.USER_CARD_URI, values, selection, selectionArgs);
			} catch (Exception ex) {
				Log.e(TAG, "updateCard() -- Error for updating card data for " + usercard.getTitle(), ex);
				Crashlytics.log("Error for load card data for " + usercard.getTitle() + ", " + ex);
				Crashlytics.logException(ex);
			}

            if(notify) {
                Log.d(TAG, "updateCard() -- notifying change for card:"+usercard);
                //notify any observers using the URI
                context.getContentResolver().notifyChange(CardContentProvider.USER_CARD_URI, null, false);
            }
			Log.d(TAG, "updateCard() -- END ");
			Log.v(TAG, "updateCard() -- rowsAffected: " + rowsAffected);
            // The card is read back only for the verbose log; the return value is still the update
            // count.
            UserCardModel retrieved_card = getUserCard(context, usercard.getCard_id());
            Log.v(TAG, "updateCard() -- updated card: " + retrieved_card);
		}
		return rowsAffected;
	}

    /**
     * Returns true when at least one stored card has the same type as the store card. Returns
     * false when none match or the query throws.
     */
    public static boolean hasStoreCard(Context context, NativeCardStoreActivity.StoreCard storecard) {
        if(context==null)
            throw new IllegalArgumentException("Context cannot be null");

        Log.d(TAG, "hasStoreCard() -- START");
        boolean result  = false;

        String selection = "type = ?";
        String[] selectionArgs = new String[]{storecard.getType()};

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CardContentProvider.USER_CARD_URI, null, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0){
               result = true;
            }

        } catch (Exception ex) {
            Log.e(TAG, "Error for load card data for " + storecard.getType() + ", " + ex);
            Log.e(TAG, Log.getStackTraceString(ex));
            Crashlytics.log("Error for load card data for " + storecard.getType() + ", " + ex);
            Crashlytics.logException(ex);
        } finally {
            if (cursor != null) cursor.close();
        }
        Log.d(TAG, "hasStoreCard() -- END ");
        return result;
    }

}
