/*
 * Keeps a short list of contact search results in the app's content provider and seeds it from the
 * device's phone contacts when it is empty. Inserts go through createContactSearchResult, which
 * first deletes any row with the same display number, so each number is stored at most once.
 * getAllContactSearchResults reads rows newest-first by _ID and keeps up to 10 distinct contacts;
 * on an empty table it falls back to loadFrequentContacts and persists the result. The loaders
 * insert their results in reverse order so the first result gets the highest _ID and is read back
 * first. getAllContactSearchResults and cleanContactSearchResults synchronize on the class, so
 * those two never run at the same time.
 */
package com.lanrodex.terrain.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.search.ContactListCursorAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Data access layer for ContactSearchResult REST and native contact objects
 */
public class ContactSearchResultDal {

    private static final String TAG = ContactSearchResultDal.class.getSimpleName();

    /**
     * Inserts a new contact search result record
     *
     * @param context
     * @param contactSearchResult ContactSearchResultModel object to insert into the db
     * @return the ID of the inserted row or -1 if it failed
     */
    public static int createContactSearchResult(Context context, ContactSearchResultModel contactSearchResult) {
        Log.d(TAG, "createContactSearchResult() -- START: creating a new Contact search result record:" + contactSearchResult);
        int contactSearchResultId = -1;

        // remove any existing record with the same number first
        deleteContactSearchResultByNumber(context,contactSearchResult.getDisplayNumber());

        // Only the contact columns and the timestamp are filled in; _ID is left to the
        // AUTOINCREMENT key, so each insert gets a higher _ID than any earlier row, and readers
        // rely on that for newest-first order.
        ContentValues values = new ContentValues();
        values.put(ContactSearchResultContract.ContactSearchResult.CONTACT_ID, contactSearchResult.getContactId());
        values.put(ContactSearchResultContract.ContactSearchResult.DISPLAY_NAME, contactSearchResult.getDisplayName());
        values.put(ContactSearchResultContract.ContactSearchResult.DISPLAY_NUMBER, contactSearchResult.getDisplayNumber());
        values.put(ContactSearchResultContract.ContactSearchResult.DISPLAY_NUMBER_TYPE, contactSearchResult.getDisplayNumberType());
        values.put(ContactSearchResultContract.ContactSearchResult.PHOTO_THUMBNAIL_URI, contactSearchResult.getThumbUri());
        values.put(ContactSearchResultContract.ContactSearchResult.LOOKUP_KEY, contactSearchResult.getLookupKey());
        // Wall-clock milliseconds
        long now = System.currentTimeMillis();
        values.put(ContactSearchResultContract.ContactSearchResult.TIMESTAMP, now);

        // The provider returns the new row's Uri, or null when the insert did not happen, which
        // leaves the result at -1.
        Uri searchResultUri = context.getContentResolver().insert(TerrainContentProvider.CONTACT_SEARCH_RESULT_URI, values);

        if (searchResultUri != null) {
            Log.d(TAG, "createContactSearchResult() -- Created Uri:" + searchResultUri);

            // The new row id is taken from the Uri's last path segment, so a Uri ending in "/42"
            // gives 42; a non-numeric segment would throw NumberFormatException here. The id is
            // also written back into the caller's model.
            contactSearchResultId = Integer.parseInt(searchResultUri.getLastPathSegment());
            contactSearchResult.setId(contactSearchResultId);

            Log.d(TAG, "createContactSearchResult() -- OK: inserted new contact search result record");
        } else {
            Log.e(TAG, "createContactSearchResult() -- ERROR: failed to insert new contact search result record");
        }

        Log.d(TAG, "createContactSearchResult() -- END: contactSearchResultId=" + contactSearchResultId);
        return contactSearchResultId;
    }

    /**
     * Deletes all the records in the Contact Search Result table
     *
     * @param context
     * @return the number of deleted records
     */
    public static int deleteContactSearchResults(Context context) {
        Log.d(TAG, "deleteContactSearchResults() -- START");

        // A null selection deletes every row of the table.
        int numDeleted = context.getContentResolver().delete(TerrainContentProvider.CONTACT_SEARCH_RESULT_URI, null, null);

        Log.d(TAG, "deleteContactSearchResults() -- END: numDeleted=" + numDeleted);
        return numDeleted;
    }

    /**
     * Get the search result record for the supplied contact_id
     *
     * @param context   application context
     * @param contactId the contact id
     * @return ContactSearchResultModel of desired record
     */
    public static ContactSearchResultModel getContactSearchResultById(Context context, long contactId) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        Log.d(TAG, "getContactSearchResultById() -- START: contactId=" + contactId);
        ContactSearchResultModel contactSearchResult = null;

        // Matches on the CONTACT_ID column, not on the table's own _ID. If several rows share the
        // contact id, only the first row the cursor returns is turned into a model; with no match
        // the method returns null.
        Cursor cursor = context.getContentResolver().query(
                TerrainContentProvider.CONTACT_SEARCH_RESULT_URI,
                null,
                ContactSearchResultContract.ContactSearchResult.CONTACT_ID + " = ?",
                new String[]{"" + contactId},
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Log.d(TAG, "getContactSearchResultById() -- @@@ FOUND SEARCH RESULT RECORD @@@");
                    contactSearchResult = new ContactSearchResultModel(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        Log.d(TAG, "getContactSearchResultById() -- END: search result record is " + (contactSearchResult != null ? "not null" : "null"));
        return contactSearchResult;
    }


    /**
     * Delete the search result records whose number is the supplied display_number
     *
     * @param context            application context
     * @param display_number     the display number to delete
     */
    public static void deleteContactSearchResultByNumber(Context context, String display_number) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        Log.d(TAG, "deleteContactSearchResultById() -- START: number=" + display_number);

        // Removes every row whose number equals the given text exactly, so numbers written with
        // different formatting are treated as different.
        int deletedCount = context.getContentResolver().delete(
                TerrainContentProvider.CONTACT_SEARCH_RESULT_URI,
                ContactSearchResultContract.ContactSearchResult.DISPLAY_NUMBER + " = ?",
                new String[]{display_number});

        Log.d(TAG, "deleteContactSearchResultById() -- END: num deleted=" + deletedCount);
    }

    /**
     * Get a list of all the contact search result records
     *
     * @param context application context
     * @return List of ContactSearchResultModels
     */
    public synchronized static List<ContactSearchResultModel> getAllContactSearchResults(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        Log.d(TAG, "getAllContactSearchResults() -- START");

        List<ContactSearchResultModel> contactSearchResults = new ArrayList<ContactSearchResultModel>();

        // The provider's sort order string also carries a LIMIT, so at most 20 rows come back,
        // newest insert first.
        Cursor cursor = context.getContentResolver().query(
                TerrainContentProvider.CONTACT_SEARCH_RESULT_URI,
                null,
                null,
                null,
                ContactSearchResultContract.ContactSearchResult._ID + " DESC LIMIT 20");

        // An empty or null cursor is treated as "no history yet": the table is cleared and
        // repopulated from the frequent contacts of the last week, which are also returned.
        if (cursor != null && cursor.getCount() > 0) {
            try {
                Log.d(TAG, "getAllContactSearchResults() -- Cursor size: " + cursor.getCount());
                if (cursor.moveToFirst()) {
                    // Rows are read until 10 distinct contacts are collected or the cursor runs
                    // out, so at most 20 rows are looked at to fill 10 slots.
                    do {
                        ContactSearchResultModel contactSearchResult = new ContactSearchResultModel(cursor);
                        Log.d(TAG, "getAllContactSearchResults() -- adding " + contactSearchResult + "(id:" + contactSearchResult.getId() + ")");
                        // contains uses ContactSearchResultModel.equals, which compares only the
                        // contact id, so a second row for the same contact with another number is
                        // skipped and the newer row wins.
                        if (!contactSearchResults.contains(contactSearchResult)) {
                            contactSearchResults.add(contactSearchResult);
                        }
                    } while (contactSearchResults.size() < 10 && cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

            Log.d(TAG, "getAllContactSearchResults() -- END: # of records = " + contactSearchResults.size());
        } else {
            Log.d(TAG, "getAllContactSearchResults empty, loading defaults.");
            deleteContactSearchResults(context);
            contactSearchResults = loadFrequentContacts(context,true);
        }

        return contactSearchResults;
    }

    // Gets the latest unique records and re-inserts them
    public synchronized static void cleanContactSearchResults(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        Log.d(TAG, "cleanContactSearchResults() -- START");
        // Cleaning keeps at most the 10 newest distinct contacts and drops the rest. This nested
        // synchronized call works because the lock on the class can be taken again by the thread
        // that holds it.
        List<ContactSearchResultModel> searchResults = getAllContactSearchResults(context);
        // The table must be emptied before re-inserting, otherwise rows with other numbers of the
        // same contact would stay behind.
        deleteContactSearchResults(context);
        for (int i = searchResults.size()-1 ; i >= 0;i--)//iterate reverse so that the data continues to be inserted in the same order
        {
            ContactSearchResultModel searchResult = searchResults.get(i);
            Log.d(TAG,"cleanContactSearchResults() -- searchResult: "+searchResult);
            // Each insert assigns a fresh _ID and timestamp, so the stored ids change, and the
            // list keeps its order only because it is walked from oldest to newest.
            createContactSearchResult(context,searchResult);
        }
        Log.d(TAG, "cleanContactSearchResults() -- DONE");
    }

    /**
     * No filter: phone rows are sorted by the last time the contact was reached, newest first.
     */
    public static List<ContactSearchResultModel> loadRecentContacts(Context context, boolean persistLocally) {
        return loadDefaultContactSearchResults(context, persistLocally, null, ContactsContract.Contacts.LAST_TIME_CONTACTED);
    }

    /**
     * One week in milliseconds is 1000 × 60 × 60 × 24 × 7 = 604,800,000; only contacts reached
     * after now minus that value pass, and they are ranked by how often they were contacted.
     */
    public static List<ContactSearchResultModel> loadFrequentContacts(Context context, boolean persistLocally) {
        //this selection limits our lookup to contacts contacted in the trailing week
        return loadDefaultContactSearchResults(context, persistLocally,
                ContactsContract.Contacts.LAST_TIME_CONTACTED + " > " + (System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 7)),
                ContactsContract.Contacts.TIMES_CONTACTED);
    }

    /**
     * The selection is the STARRED column alone, so SQLite keeps rows where that column is
     * non-zero, meaning starred contacts, ranked by last contact time.
     */
    public static List<ContactSearchResultModel> loadFavoriteContacts(Context context, boolean persistLocally) {
        return loadDefaultContactSearchResults(context, persistLocally, ContactsContract.Contacts.STARRED, ContactsContract.Contacts.LAST_TIME_CONTACTED);
    }

    private static List<ContactSearchResultModel> loadDefaultContactSearchResults(Context context, boolean persistLocally, String selection, String sortorder) {
        // Queries phone rows instead of contacts, so a contact with several numbers can appear
        // several times; the lookup-key check below keeps the first one in sort order.
        final Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // The LIMIT rides in the sort order string, so at most 20 phone rows are read; sortorder
        // must be a column name for the DESC to attach to it.
        final Cursor cursor = context.getContentResolver()
                .query(uri, ContactListCursorAdapter.CONTACTS_LIST_PROJECTION,
                        selection, null, sortorder + " DESC LIMIT 20");

        List<ContactSearchResultModel> ret = new ArrayList<ContactSearchResultModel>();
        HashSet<String> lookUpKeys = new HashSet<String>();
        if (cursor != null && cursor.getCount() > 0) {
            try {
                // getCount above is greater than zero, so the move to the first row cannot fail
                // here.
                cursor.moveToFirst();
                do {
                    // Column positions 0 to 5 must match the order of
                    // ContactListCursorAdapter.CONTACTS_LIST_PROJECTION: id, lookup key, name,
                    // number, number type, thumbnail uri.
                    final long id = cursor.getLong(0);
                    final String lookUpKey = cursor.getString(1);
                    if (!lookUpKeys.contains(lookUpKey)) {
                        lookUpKeys.add(lookUpKey);
                        final String displayName = cursor.getString(2);
                        final String displayNumber = cursor.getString(3);
                        final int displayNumberType = cursor.getInt(4);
                        final String thumbUri = cursor.getString(5);
                        // This constructor goes through setThumbUri, which loads the photo and
                        // encodes it, so each kept contact costs an image read.
                        final ContactSearchResultModel contact = new ContactSearchResultModel(id,
                                displayName, displayNumber, displayNumberType, thumbUri, lookUpKey);
                        ret.add(contact);
                    }
                    // The cap on collected models stops the scan at 10 distinct contacts even if
                    // more rows remain.
                    if (ret.size() >= 10) {
                        break;
                    }
                } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }
        }

        if (persistLocally) {
            // Reverse order: ret.get(0) is inserted last, gets the highest _ID and so comes first
            // in getAllContactSearchResults. Each insert also drops earlier rows with the same
            // number.
            for (int i = ret.size() - 1; i >= 0; i--)//iterate reverse so that the data continues to be inserted in the same order
            {
                createContactSearchResult(context, ret.get(i));
            }
        }

        Log.d(TAG, "getAllContactSearchResults: loadDefaultContactSearchResults returning total records " + ret.size());
        return ret;
    }

    /**
     * Dumps the contact search result table as text
     *
     * @param context
     */
    public static String getContactSearchResults(Context context) {
        String result = "";
        Cursor cursor = null;
        StringBuilder sbuf = new StringBuilder();
        try {
            // Unlike the other readers, this query has no limit or sort order, so every stored row
            // is listed in the provider's default order.
            cursor = context.getContentResolver().query(
                    TerrainContentProvider.CONTACT_SEARCH_RESULT_URI,
                    null,
                    null,
                    null,
                    null);

            // Rows are numbered from 1 in the text.
            int i = 1;
            while (cursor.moveToNext()) {
                // Each column is found by name, so this text dump does not depend on the column
                // order of the table.
                long contact_id = cursor.getLong(cursor.getColumnIndex(ContactSearchResultContract.ContactSearchResult.CONTACT_ID));
                String display_name = cursor.getString(cursor.getColumnIndex(ContactSearchResultContract.ContactSearchResult.DISPLAY_NAME));
                String display_number = cursor.getString(cursor.getColumnIndex(ContactSearchResultContract.ContactSearchResult.DISPLAY_NUMBER));
                int display_number_type = cursor.getInt(cursor.getColumnIndex(ContactSearchResultContract.ContactSearchResult.DISPLAY_NUMBER_TYPE));
                String photo_uri = cursor.getString(cursor.getColumnIndex(ContactSearchResultContract.ContactSearchResult.PHOTO_THUMBNAIL_URI));
                String lookupKey = cursor.getString(cursor.getColumnIndex(ContactSearchResultContract.ContactSearchResult.LOOKUP_KEY));
                long timestamp = cursor.getLong(cursor.getColumnIndex(ContactSearchResultContract.ContactSearchResult.TIMESTAMP));

                {
                    sbuf.append("result#=").append(i++).append("\n");
                    sbuf.append("contact_id=").append(contact_id).append("\n");
                    sbuf.append("display_name=").append(display_name).append("\n");
                    sbuf.append("display_number=").append(display_number).append("\n");
                    sbuf.append("display_number_type =").append(display_number_type).append("\n");
                    sbuf.append("photo_uri=").append(photo_uri).append("\n");
                    sbuf.append("lookupKey=").append(lookupKey).append("\n");
                    sbuf.append("timestamp=").append(timestamp).append("\n\n");
                }

            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        result = sbuf.toString();

        return result;
    }
}
