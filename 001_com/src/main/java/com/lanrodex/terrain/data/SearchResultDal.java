/*
 * Stores and reads recent search results for three kinds of entry (apps, contacts and free-text
 * extra searches) as rows of one content-provider table, using type codes 1, 2 and 3 and generic
 * columns named by slot and kind. Each create path first deletes any row with the same key, then
 * inserts a fresh row with the current time, so a repeated search moves to the newest position.
 * Reads return at most ten distinct app or contact results, newest first. cleanSearchResults
 * rebuilds the app and contact rows from that read, so older and duplicate rows are dropped.
 */
package com.lanrodex.terrain.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;

import com.lanrodex.dash.sdk.Log;

import java.util.ArrayList;
import java.util.List;

public class SearchResultDal {
    private static final String TAG = SearchResultDal.class.getSimpleName();

    /**
     * Writes one contact row keyed by its display number and returns the new row id, or -1 if the
     * provider returned no Uri; on success the id is also stored on the passed model.
     */
    private static int createSearchResult(Context context,
                                          ContactSearchResultModel contactSearchResult) {

        Log.d(TAG, "createSearchResult(contact) -- START: creating a new " +
                "Contact search result record:" + contactSearchResult);

        // The search result id to return
        int contactSearchResultId = -1;

        // First, delete the result if it exists
        deleteContactSearchResultByNumber(context, contactSearchResult.getDisplayNumber());

        // Then create it again
        ContentValues values = new ContentValues();

        // Type code 2 marks a contact row; getAllSearchResults reads this column to choose the
        // model class to rebuild from the cursor.
        values.put("type", 2);

        // The contact's display number goes in field_4_text, the column
        // deleteContactSearchResultByNumber matches on.
        values.put("field_1_long", contactSearchResult.getContactId());
        values.put("field_3_text", contactSearchResult.getDisplayName());
        values.put("field_4_text", contactSearchResult.getDisplayNumber());
        values.put("field_7_int", contactSearchResult.getDisplayNumberType());
        values.put("field_5_text", contactSearchResult.getThumbUri());
        values.put("field_6_text", contactSearchResult.getLookupKey());

        values.put("time_stamp", System.currentTimeMillis());

        // The provider's returned Uri carries the new row id as its last path segment.
        Uri searchResultUri = context.getContentResolver().insert(TerrainContentProvider.SEARCH_RESULT_URI, values);

        if (searchResultUri != null) {
            Log.d(TAG, "createSearchResult(contact) -- Created Uri:" + searchResultUri);
            // A last segment of "42" gives id 42; a non-numeric segment would make parseInt throw
            // NumberFormatException.
            contactSearchResultId = Integer.parseInt(searchResultUri.getLastPathSegment());
            contactSearchResult.setId(contactSearchResultId);

            Log.d(TAG, "createSearchResult(contact) -- OK: inserted new contact search result record");
        } else {
            Log.e(TAG, "createSearchResult(contact) -- ERROR: failed to insert new contact search result record");
        }

        Log.d(TAG, "createSearchResult(contact) -- END: contactSearchResultId=" + contactSearchResultId);
        return contactSearchResultId;
    }

    /**
     * Writes one app row keyed by its activity package name, with the same id handling as the
     * contact version: -1 when the insert returns no Uri.
     */
    private static int createSearchResult(Context context, AppModel appSearchResult) {
        Log.d(TAG, "createSearchResult(app) -- START: creating a new app search result record:\n" + appSearchResult);

        // The search result id to return
        int appSearchResultId = -1;

        // First, delete the result if it exists
        deleteAppSearchResult(context, appSearchResult.getActivityPackageName());

        // Then create it again
        ContentValues values = new ContentValues();

        // Type code 1 marks an app row, stored with the package name in field_3_text, the column
        // deleteAppSearchResult matches on.
        values.put("type", 1);

        values.put("field_3_text", appSearchResult.getActivityPackageName());
        values.put("field_4_text", appSearchResult.getActivityName());
        values.put("field_5_text", appSearchResult.getAppLabel());
        values.put("field_6_text", appSearchResult.getAlias());

        values.put("time_stamp", System.currentTimeMillis());

        Uri searchResultUri = context.getContentResolver().insert(TerrainContentProvider.SEARCH_RESULT_URI, values);

        if (searchResultUri != null) {
            appSearchResultId = Integer.parseInt(searchResultUri.getLastPathSegment());
            appSearchResult.setId(appSearchResultId);

            Log.d(TAG, "createSearchResult(app) -- OK: inserted new app search result record");
        } else {
            Log.e(TAG, "createSearchResult(app) -- ERROR: failed to insert new app search result record");
        }

        Log.d(TAG, "createSearchResult(app) -- END: appSearchResultId=" + appSearchResultId);
        return appSearchResultId;
    }

    /**
     * Writes one extra-search row keyed by its query text, returning the new id or -1 on a failed
     * insert.
     */
    private static int createSearchResult(Context context, ExtraSearchModel extraSearchResult) {
        Log.d(TAG, "createSearchResult(extra) -- START: creating a new search result record:\n" + extraSearchResult);

        // The search result id to return
        int extraSearchResultId = -1;

        // First, delete the result if it exists
        deleteExtraSearchResult(context, extraSearchResult.getSearchQuery());

        // Then create it again
        ContentValues values = new ContentValues();

        // Type code 3 is never rebuilt by getAllSearchResults, so these rows are written here but
        // never returned by that read.
        values.put("type", 3);

        values.put("field_7_int", extraSearchResult.getSearchType());
        // The query text goes in field_3_text, the column deleteExtraSearchResult matches on.
        values.put("field_3_text", extraSearchResult.getSearchQuery());

        values.put("time_stamp", System.currentTimeMillis());

        Uri searchResultUri = context.getContentResolver().insert(TerrainContentProvider.SEARCH_RESULT_URI, values);

        if (searchResultUri != null) {
            extraSearchResultId = Integer.parseInt(searchResultUri.getLastPathSegment());
            extraSearchResult.setId(extraSearchResultId);

            Log.d(TAG, "createSearchResult(extra) -- OK: inserted new app search result record");
        } else {
            Log.e(TAG, "createSearchResult(extra) -- ERROR: failed to insert new app search result record");
        }

        Log.d(TAG, "createSearchResult(extra) -- END: appSearchResultId=" + extraSearchResultId);
        return extraSearchResultId;
    }

    /**
     * Dispatches on the model's type code to the matching private create method; the cast assumes
     * the code agrees with the model's class.
     */
    public static int createSearchResult(Context context, SearchResultModel searchModel) {
        Log.d(TAG, "createSearchResult(generic) -- START");
        // Stays 0 for a type code other than 1, 2 or 3, so nothing is written; 0 differs from the
        // -1 a failed insert returns.
        int result = 0;

        switch (searchModel.getType()) {
            case 1:
                result = createSearchResult(context, (AppModel) searchModel);
                break;

            case 2:
                result = createSearchResult(context, (ContactSearchResultModel) searchModel);
                break;

            case 3:
                result = createSearchResult(context, (ExtraSearchModel) searchModel);
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Creates the search result after a short delay.
     */
    public static void createSearchResultDelayed(final Context context, final SearchResultModel searchResultModel) {

        // A Handler built with no arguments binds to the calling thread's Looper, so this must be
        // called from a thread that has one, and the create then runs on that thread after 500 ms;
        // the returned id is discarded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SearchResultDal.createSearchResult(context, searchResultModel);
            }
        }, 500);
    }

    /**
     * Deletes every row of the table whatever its type, and returns the count the provider
     * reports.
     */
    public static int deleteSearchResults(Context context) {
        Log.d(TAG, "deleteSearchResults() -- START");
        int numDeleted = context.getContentResolver().delete(TerrainContentProvider.SEARCH_RESULT_URI, null, null);
        Log.d(TAG, "deleteSearchResults() -- END: numDeleted=" + numDeleted);
        return numDeleted;
    }

    /**
     * Removes any row whose field_4_text equals the number; the contact create calls it first so
     * each number has one row.
     */
    public static void deleteContactSearchResultByNumber(Context context, String number) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        Log.d(TAG, "deleteContactSearchResultById() -- START: number=" + number);
        int deletedCount = context.getContentResolver().delete(TerrainContentProvider.SEARCH_RESULT_URI, "field_4_text = ?", new String[]{number});
        Log.d(TAG, "deleteContactSearchResultById() -- END: num deleted=" + deletedCount);
    }

    /**
     * Removes rows whose field_3_text equals the package name, called before each app insert.
     */
    public static void deleteAppSearchResult(Context context, String packageName) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        Log.d(TAG, "deleteAppSearchResult() -- START: packageName=" + packageName);
        int deletedCount = context.getContentResolver().delete(TerrainContentProvider.SEARCH_RESULT_URI, "field_3_text = ?", new String[]{packageName});
        Log.d(TAG, "deleteAppSearchResult() -- END: num deleted=" + deletedCount);
    }

    /**
     * Removes rows whose field_3_text equals the query text, called before each extra insert.
     */
    public static void deleteExtraSearchResult(Context context, String searchQuery) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        Log.d(TAG, "deleteExtraSearchResult() -- START: searchQuery=" + searchQuery);
        int deletedCount = context.getContentResolver().delete(TerrainContentProvider.SEARCH_RESULT_URI, "field_3_text = ?", new String[]{searchQuery});
        Log.d(TAG, "deleteExtraSearchResult() -- END: num deleted=" + deletedCount);
    }

    /**
     * This is the only way we should use to retrieve the search results from
     * the content provider, since it filters out multiple results for each
     * search.
     */
    public static synchronized List<SearchResultModel> getAllSearchResults(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        Log.d(TAG, "getAllSearchResults() -- START");
        List<SearchResultModel> searchResults = new ArrayList<SearchResultModel>();

        // The LIMIT clause is appended to the sort order string, so at most the 20 highest ids,
        // that is the 20 most recently inserted rows, come back in descending id order.
        Cursor cursor = context.getContentResolver().query(TerrainContentProvider.CONTACT_SEARCH_RESULT_URI, // search result uri
                null, // columns
                null, // selection
                null, // selectionArgs
                BaseColumns._ID + " DESC" + " LIMIT " + 20 // sortOrder
        );

        // A null or empty cursor skips the loop and yields an empty list.
        if (cursor != null && cursor.getCount() > 0) {
            try {
                Log.d(TAG, "getAllSearchResults() -- Cursor size: " + cursor.getCount());
                if (cursor.moveToFirst()) {
                    // The do-while stops once ten distinct models are collected or the cursor runs
                    // out, so duplicates among the 20 rows do not reduce the result below ten when
                    // enough distinct rows exist.
                    do {
                        int type = cursor.getInt(cursor.getColumnIndex("type"));
                        SearchResultModel searchModel = null;

                        switch (type) {
                            case 1:
                                searchModel = new AppModel(cursor);
                                break;

                            case 2:
                                searchModel = new ContactSearchResultModel(cursor);
                                break;

                            // Type 3 and any other code leave searchModel null, so those rows are
                            // read but neither listed nor counted toward the ten.
                            default:
                                break;
                        }

                        if (searchModel != null) {
                            Log.d(TAG, "getAllSearchResults() -- adding " + searchModel + "(id:" + searchModel.getId() + ")");
                        }

                        // Only add if the result is non-null and it doesn't already contain the same search result record
                        if (searchModel != null && !searchResults.contains(searchModel)) {
                            searchResults.add(searchModel);
                        }
                    } while ((searchResults.size() < 10) && cursor.moveToNext());
                }
            } finally {
                // Closed in finally so the cursor is released even if building a model throws.
                cursor.close();
            }
        }

        Log.d(TAG, "getAllSearchResults() -- END: # of records = " + searchResults.size());
        return searchResults;
    }

    /**
     * Rebuilds the app and contact rows so that only the up-to-ten distinct results returned by
     * getAllSearchResults survive. Being static synchronized, it shares the class lock with
     * getAllSearchResults, and the nested call re-enters that lock without blocking.
     */
    public static synchronized void cleanSearchResults(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        Log.d(TAG, "cleanSearchResults() -- START");

        // The list must be read before the delete below, since it is the only copy of the rows
        // that will be written back.
        List<SearchResultModel> searchResults = SearchResultDal.getAllSearchResults(context);
        // Removes only the rows of the types the reader rebuilds (1 and 2). Rows of other types,
        // such as type 3, are kept as they are.
        context.getContentResolver().delete(TerrainContentProvider.SEARCH_RESULT_URI, "type IN (?, ?)", new String[]{"1", "2"});

        // Walking from the end re-inserts the oldest first. For a list [C, B, A], where C is
        // newest, the inserts run A, B, C, so C gets the highest new id and the descending-id read
        // still returns C first.
        for(int i = (searchResults.size() - 1); i >= 0; i--) {
            SearchResultModel searchResult = searchResults.get(i);
            Log.d(TAG, "cleanSearchResults() -- searchResult: " + searchResult);
            // Goes through the type dispatcher, which deletes by key before inserting; after the
            // bulk delete above, those per-row deletes find nothing.
            createSearchResult(context, searchResult);
        }

        Log.d(TAG, "cleanSearchResults() -- DONE");
    }

}
