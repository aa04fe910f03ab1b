package com.lanrodex.dash.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores, reads and deletes cached string values by key through {@link CacheContentProvider}.
 */
public class CacheDal {

    private static final String TAG = CacheDal.class.getSimpleName();

    /**
     * Create or replace a cache record
     * @param context can be Activiy's or Application's context
     * @param key the cache key
     * @param val the value to cache
     * @return ID of the generated/replaced cache record or -1 if failed
     */
    public static int put(Context context, String key, String val) {
        if(context == null)
            throw new IllegalArgumentException("invalid context");
        if(StringUtils.isEmpty(key) || StringUtils.isEmpty(val))
            throw new IllegalArgumentException("key and/or val is empty");

        Log.d(TAG, "put() -- START: key=" + key + ", val.length=" + val.length());

        ContentValues cv = new ContentValues();
        cv.put(CacheContract.Cache.CACHE_KEY, key);
        cv.put(CacheContract.Cache.CACHE_VALUE, val);
        cv.put(CacheContract.Cache.TIMESTAMP, System.currentTimeMillis());

        // Because of replace-on-conflict, this also overwrites any earlier value for the key.
        Uri cacheUri = context.getContentResolver().insert(CacheContentProvider.CACHE_URI, cv);
        int cacheId = -1;
        if(cacheUri != null) {
            // The last segment is the new row id. Parsing it into an int overflows once ids exceed
            // Integer.MAX_VALUE.
            cacheId = Integer.parseInt(cacheUri.getLastPathSegment());
            Log.d(TAG, "put() -- OK: inserted new cache record");
        } else {
            Log.e(TAG, "put() -- ERROR: failed to insert new cache record");
        }

        Log.d(TAG, "put() -- END: cacheId=" + cacheId);
        return cacheId;
    }

    /**
     * Get cache record with specified key
     * @param context the application's context
     * @param key the string key as a lookup to the cache record's body
     * @return the cache record's body or null if not found
     */
    public static String get(Context context, String key) {
        if(context == null)
            throw new IllegalArgumentException("invalid context");
        if(StringUtils.isEmpty(key))
            throw new IllegalArgumentException("key is empty");

        Log.d(TAG, "get() -- START: key=" + key);

        // TODO: use container to return sole string instead
        String val = null;

        // A null projection returns every column, so the timestamp and value can be read below.
        Cursor cursor = context.getContentResolver().query(
            CacheContentProvider.CACHE_URI,
            null,
            CacheContract.Cache.CACHE_KEY + " = ?",
            new String[] { "" + key },
            null
        );

        if(cursor != null) {
            if (cursor.moveToFirst()) {

                Log.d(TAG, "get() -- @@@ FOUND CACHE RECORD (key=" + key + ") @@@");

                // check if cache record has expired (time now - timestamp <= 4 hours)
                long cacheTimestamp = cursor.getLong(cursor.getColumnIndex(CacheContract.Cache.TIMESTAMP));
                long currentTimestamp = System.currentTimeMillis();
                // 14400000 ms = 4 h × 3600 s × 1000. A record exactly 4 hours old still counts as
                // valid.
                if(currentTimestamp - cacheTimestamp <= 14400000L) {
                    Log.d(TAG, "get() -- cache record still valid..");
                    // The blob is decoded with the platform default charset.
                    val = new String(cursor.getBlob(cursor.getColumnIndex(CacheContract.Cache.CACHE_VALUE)));
                    Log.d(TAG, "get() -- @@@ VAL (len=" + val.length() + ")");
                } else {
                    Log.d(TAG, "get() -- cache record expired, not returning it..");
                    // Expired records are removed on read, so the next get for this key finds
                    // nothing.
                    delete(context, key);   // delete expired cache record
                }
            }
            cursor.close();
        }

        Log.d(TAG, "get() -- END: key=" + key);
        return val;
    }

    /**
     * Delete a cache record given its key
     * @param context the application's context
     * @param key the string key
     * @return true if record was found and deleted successfully or false otherwise
     */
    public static boolean delete(Context context, String key) {
        if(context == null)
            throw new IllegalArgumentException("invalid context");
        if(StringUtils.isEmpty(key))
            throw new IllegalArgumentException("key is empty");

        Log.d(TAG, "delete() -- START: key=" + key);

        boolean status = false;

        int numDeleted = context.getContentResolver().delete(
            CacheContentProvider.CACHE_URI,
            CacheContract.Cache.CACHE_KEY + " = ?",
            new String[] { "" + key }
        );

        if(numDeleted > 0)
            status = true;

        Log.d(TAG, "delete() -- END: status=" + status);
        return status;
    }

}
