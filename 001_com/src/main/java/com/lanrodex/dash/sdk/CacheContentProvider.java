/*
 * Exposes the SQLite cache table to content resolvers under one authority, with one URI for the
 * whole table and one for a single row by numeric id. A static UriMatcher sends each call to one
 * of these two cases, or throws IllegalArgumentException for any other URI; insert accepts only
 * the table URI. Writes go through the CacheDb helper created in onCreate. Each write notifies
 * observers of its URI, and query cursors register on the URI they were opened with, so readers
 * can refresh after changes. Queries accept only projections whose columns are keys of the static
 * projection map.
 */
package com.lanrodex.dash.sdk;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class CacheContentProvider extends ContentProvider {
    private static final String TAG = CacheContentProvider.class.getSimpleName();
    private static final String SCHEME = "content://";
    private static final String AUTHORITY = "com.lanrodex.dash.sdk.provider";
    public static final Uri CACHE_URI = Uri.parse(SCHEME + AUTHORITY + "/" + CacheContract.Cache.TABLE_NAME);
    private static final String DASH_CACHE_DATA_TYPE = "vnd.android.cursor.dir/vnd.lanrodex.dash.sdk.cache";

    private static final String EXC_UNKNOWN_URI = "Unknown uri: ";
    private static final String EXC_NULL_CONTENT = "Content values cannot be null";
    private static final String EXC_INVALID_PROJECTION = "Empty projection or it contains unknown columns";

    /**
     * Match codes from sUriMatcher: CACHE for cache, CACHE_ID for cache/<digits>.
     */
    private static final int CACHE = 1;
    private static final int CACHE_ID = 2;

    private static final UriMatcher sUriMatcher;
    /**
     * Its keys are the only column names a query projection may list; it holds just _ID.
     */
    private static HashMap<String, String> sCacheProjectionMap;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "cache", CACHE);
        // # matches digits only, so cache/abc gives NO_MATCH and every method throws for it.
        sUriMatcher.addURI(AUTHORITY, "cache/#", CACHE_ID);

        sCacheProjectionMap = new HashMap<String, String>();
        sCacheProjectionMap.put(CacheContract.Cache._ID, CacheContract.Cache.TABLE_NAME + "." + CacheContract.Cache._ID + " AS " + CacheContract.Cache._ID);
    }

    private CacheDb mDb;

    @Override
    public String getType(Uri uri) {
        // The same directory type is returned for every URI, including ones the matcher rejects.
        return DASH_CACHE_DATA_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        assert(uri.getPathSegments().isEmpty());
        Log.d(TAG, "insert() -- START: uri=" + uri);
        if(cv == null)
            throw new IllegalArgumentException(EXC_NULL_CONTENT);

        SQLiteDatabase db = mDb.getWritableDatabase();
        db.execSQL("PRAGMA foreign_keys=ON");

        Uri resultUri = null;
        switch(sUriMatcher.match(uri)) {
        case CACHE:
            // With CONFLICT_REPLACE, an existing row with the same cache_key is removed and the
            // new row inserted, so putting one key twice leaves one row with a new id. A return of
            // -1 on failure fails the id > 0 test, so resultUri stays null.
            long id = db.insertWithOnConflict(CacheContract.Cache.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            if (id > 0) {
                resultUri = ContentUris.withAppendedId(CACHE_URI, id);
                getContext().getContentResolver().notifyChange(resultUri, null);
            }
            Log.d(TAG, "insert() -- DONE: uri=" + uri + ", resultUri=" + resultUri);
            break;
        default:
            throw new IllegalArgumentException(EXC_UNKNOWN_URI + uri);
        }
        return resultUri;
    }

    @Override
    public boolean onCreate() {
        // This only constructs the helper; the database is opened or created on the first
        // getReadableDatabase or getWritableDatabase call.
        mDb = new CacheDb(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        assert(uri.getPathSegments().isEmpty());
        Log.d(TAG, "query() -- START: uri=" + uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch(sUriMatcher.match(uri)) {
        case CACHE:
            // A null projection passes the check, which is how CacheDal.get reads every column.
            if(!isValidProjection(projection, sCacheProjectionMap))
                throw new IllegalArgumentException(EXC_INVALID_PROJECTION);
            qb.setTables(CacheContract.Cache.TABLE_NAME);
            break;
        case CACHE_ID:
            if(!isValidProjection(projection, sCacheProjectionMap))
                throw new IllegalArgumentException(EXC_INVALID_PROJECTION);
            qb.setTables(CacheContract.Cache.TABLE_NAME);
            // The matcher guarantees a numeric last segment, so cache/12 adds _id=12 to the WHERE
            // clause, combined with any selection.
            qb.appendWhere(CacheContract.Cache._ID + "=" + uri.getLastPathSegment());
            break;
        default:
            throw new IllegalArgumentException(EXC_UNKNOWN_URI + uri);
        }
        Cursor cursor = qb.query(mDb.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor registers on this URI and its descendants, so the notifyChange on cache/<id>
        // from insert also reaches cursors opened on cache.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        Log.d(TAG, "query() -- DONE: uri=" + uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues cv, String selection, String[] selectionArgs) {
        assert(uri.getPathSegments().isEmpty());
        Log.d(TAG, "update() -- START: uri=" + uri);
        if(cv == null)
            throw new IllegalArgumentException(EXC_NULL_CONTENT);

        int count = 0;
        SQLiteDatabase db = mDb.getWritableDatabase();
        switch(sUriMatcher.match(uri)) {
        case CACHE:
            // Replace conflict handling means giving a row a cache_key that another row holds
            // removes that other row.
            count = db.updateWithOnConflict(CacheContract.Cache.TABLE_NAME, cv, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
            break;
        case CACHE_ID:
            // Segment 0 is cache and segment 1 the id. For example, cache/7 with selection
            // time_stamp < ? becomes _id = 7 AND time_stamp < ?.
            String id = uri.getPathSegments().get(1);
            selection = CacheContract.Cache._ID + " = " + id + (selection != null ? " AND " + selection : "");
            count = db.updateWithOnConflict(CacheContract.Cache.TABLE_NAME, cv, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
            break;
        default:
            throw new IllegalArgumentException(EXC_UNKNOWN_URI + uri);
        }

        // Observers are notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        Log.d(TAG, "update() -- DONE: uri=" + uri + ", count=" + count);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        assert(uri.getPathSegments().isEmpty());
        Log.d(TAG, "delete() -- START: uri=" + uri);

        int count = 0;
        SQLiteDatabase db = mDb.getWritableDatabase();
        switch(sUriMatcher.match(uri)) {
        case CACHE:
            // A null selection deletes every row of the table.
            count = db.delete(CacheContract.Cache.TABLE_NAME, selection, selectionArgs);
            break;
        case CACHE_ID:
            String id = uri.getPathSegments().get(1);
            // The id and the selection are merged the same way as in update.
            selection = CacheContract.Cache._ID + " = " + id + (selection != null ? " AND " + selection : "");
            count = db.delete(CacheContract.Cache.TABLE_NAME, selection, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException(EXC_UNKNOWN_URI + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        Log.d(TAG, "delete() -- DONE: uri=" + uri + ", count=" + count);
        return count;
    }

    private static boolean isValidProjection(String[] projection, HashMap<String, String> projectionMap) {
        boolean isValid = false;
        // A null or empty map throws instead of returning false.
        if(projectionMap == null || projectionMap.size() == 0)
            throw new IllegalArgumentException("Projection map must not be null or empty");
        if(projection != null) {
            // An empty array is invalid, unlike null.
            if(projection.length == 0)
                return isValid;
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            Set<String> availableColumns = projectionMap.keySet();
            // For example, {_id} passes, while {_id, cache_key} fails because cache_key is not a
            // key. Repeated names collapse in the set.
            if(!availableColumns.containsAll(requestedColumns))
                return isValid;
        }
        return true;
    }

}
