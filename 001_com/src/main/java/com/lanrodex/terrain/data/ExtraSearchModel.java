package com.lanrodex.terrain.data;

import android.database.Cursor;

import com.lanrodex.dash.sdk.Log;

/**
 * Model for extra search result records
 */
public class ExtraSearchModel extends SearchResultModel {

    private static final String TAG = ExtraSearchModel.class.getSimpleName();

    private int mSearchType;
    private String mSearchQuery;
    private long mTimestamp;

    /**
     * Constructor
     * @param cursor
     */
    public ExtraSearchModel(Cursor cursor) {
        // Reads from a search_result cursor: INT_FIELD_1 holds the search type and TEXT_FIELD_1
        // the query.
        if (cursor == null) {
            throw new IllegalArgumentException("supplied cursor cannot be null");
        }
        Log.d(TAG, "searchType(cursor) -- START");

        mId = cursor.getInt(cursor.getColumnIndex(SearchResultContract.SearchResult._ID));
        mType = SearchResultContract.SearchResult.TYPE_SEARCH;

        mSearchType = cursor.getInt(cursor.getColumnIndex(SearchResultContract.SearchResult.INT_FIELD_1));
        mSearchQuery = cursor.getString(cursor.getColumnIndex(SearchResultContract.SearchResult.TEXT_FIELD_1));
        mTimestamp = cursor.getLong(cursor.getColumnIndex(SearchResultContract.SearchResult.TIMESTAMP));

        Log.d(TAG, "searchType(cursor) -- END");
    }


    /**
     * Constructor
     *
     * @param searchType
     * @param searchText
     */
    public ExtraSearchModel(final int searchType, final String searchText) {
        // mId is left unset here.
        Log.d(TAG, "searchType(packageName) -- START");
        setSearchType(searchType);
        setSearchQuery(searchText);
        setType(SearchResultContract.SearchResult.TYPE_SEARCH);
        Log.d(TAG, "searchType(packageName) -- END");
    }

    /**
     * Get Extra Search Type
     *
     * @return
     */
    public int getSearchType() {
        return mSearchType;
    }

    /**
     * Set Extra Search Type
     *
     * @param searchType
     */
    public void setSearchType(int searchType) {
        mSearchType = searchType;
    }

    /**
     * Get Search Query
     *
     * @return
     */
    public String getSearchQuery() {
        return mSearchQuery;
    }

    /**
     * Set Search Query
     *
     * @param searchQuery
     */
    public void setSearchQuery(String searchQuery) {
        mSearchQuery = searchQuery;
    }

    /**
     * Get timestamp
     *
     * @return
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Set timestamp
     *
     * @param tstamp
     */
    public void setTimestamp(long tstamp) {
        mTimestamp = tstamp;
    }

    /**
     * Overrides toString() function to return string describing this object
     *
     * @return A formatted string to display Extra Search in the UI
     */
    @Override
    public String toString() {
        // Produces type number and query, e.g. 2:cats for a YouTube search.
        return "" + mSearchType + ":" + mSearchQuery;
    }
}
