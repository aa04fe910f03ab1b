package com.lanrodex.terrain.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.data.AnalyticsEventContract.AnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that read and write analytics events through TerrainContentProvider; every method
 * needs a non-null Context to reach the content resolver.
 */
public class AnalyticsEventDal {

    private final static String TAG = AnalyticsEventDal.class.getSimpleName();
    /**
     * Row count kept in memory so repeated count checks can skip a query. A value of 0 is treated
     * as "not known" and forces a query. Writes from other processes or other code paths do not
     * update it.
     */
    private static int sRowCountCache = 0;

    /**
     * Creates a {@link AnalyticsEventModel} in the database.  If successful, the {@link AnalyticsEventModel}'s
     * id is set from the info stored in the database.
     *
     * @param context
     * @return the new {@link AnalyticsEventModel}'s db record ID or -1 if there was a db error.
     */
    public static int createAnalyticsEvent(Context context, AnalyticsEventModel analyticsEvent) {
        Log.d(TAG, "createAnalyticsEvent() -- START: creating a new analytics event record:\n" + analyticsEvent);
        int analyticsEventId = -1;

        ContentValues values = new ContentValues();

        values.put(AnalyticsEvent.EVENT_TYPE, analyticsEvent.getEventType());
        values.put(AnalyticsEvent.ACTIVITY, analyticsEvent.getActivity());
        values.put(AnalyticsEvent.LAUNCH_CLASS, analyticsEvent.getLaunchClass());
        values.put(AnalyticsEvent.BLUETOOTH, analyticsEvent.getBluetooth());
        values.put(AnalyticsEvent.WIFI, analyticsEvent.getWifi());
        values.put(AnalyticsEvent.NETWORK, analyticsEvent.getNetwork());
        values.put(AnalyticsEvent.USER_ACTIVITY, analyticsEvent.getUserActivity());
        values.put(AnalyticsEvent.USER_ACTIVITY_CONFIDENCE, analyticsEvent.getUserActivityConfidence());
        values.put(AnalyticsEvent.USER_ACTIVITY_TIMESTAMP, analyticsEvent.getUserActivityTimestamp());
        values.put(AnalyticsEvent.LATITUDE, analyticsEvent.getLatitude());
        values.put(AnalyticsEvent.LONGITUDE, analyticsEvent.getLongitude());
        values.put(AnalyticsEvent.ACTIVITY_NAME, analyticsEvent.getActivityName());
        values.put(AnalyticsEvent.PACKAGE_NAME, analyticsEvent.getPackageName());
        values.put(AnalyticsEvent.UDID, analyticsEvent.getUDID());
        values.put(AnalyticsEvent.LOGS, analyticsEvent.getLogs());
        // Seconds, not milliseconds: for example 1700000000123 ms is stored as 1700000000.
        values.put(AnalyticsEvent.TIMESTAMP, System.currentTimeMillis() / 1000); // NOTE: dividing by 1000 so value is seconds

        Uri searchResultUri = context.getContentResolver().insert(TerrainContentProvider.ANALYTICS_EVENT_URI, values);
        if (searchResultUri != null) {
            // get the id
            analyticsEventId = Integer.parseInt(searchResultUri.getLastPathSegment());
            analyticsEvent.setId(analyticsEventId);

            Log.d(TAG, "createAnalyticsEvent() -- OK: inserted new analytics event record");
        } else {
            Log.e(TAG, "createAnalyticsEvent() -- ERROR: failed to insert new analytics event record");
        }
        Log.d(TAG, "createAnalyticsEvent() -- END: analyticsEventId=" + analyticsEventId);
        // Incremented only after a successful insert, and only when the count is already known.
        if (searchResultUri != null && sRowCountCache != 0) {
            sRowCountCache++;
        }

        return analyticsEventId;
    }

    /**
     * Deletes all data from database.
     *
     * @param context
     * @return the number of rows deleted
     */
    public static int deleteAnalyticsEvents(Context context) {
        Log.d(TAG, "APP_SEARCH_RESULT_URI() -- START");
        // Null selection deletes every row in the table.
        int numDeleted = context.getContentResolver().delete(TerrainContentProvider.ANALYTICS_EVENT_URI, null, null);
        Log.d(TAG, "APP_SEARCH_RESULT_URI() -- END: numDeleted=" + numDeleted);
        // Resetting to 0 makes the next count call query the provider again.
        sRowCountCache = 0;

        return numDeleted;
    }

    /**
     * Deletes the events up to and including lastId, those of a batch that the server took; the
     * events stored after the batch was read stay for the next one.
     *
     * @param context
     * @param lastId the newest event's id when the batch was read
     * @return the number of rows deleted
     */
    public static int deleteAnalyticsEvents(Context context, int lastId) {
        int numDeleted = context.getContentResolver().delete(TerrainContentProvider.ANALYTICS_EVENT_URI,
                AnalyticsEvent._ID + " <= ?", new String[]{"" + lastId});
        sRowCountCache = 0;

        return numDeleted;
    }

    /**
     * Gets the id of the newest {@link AnalyticsEventModel} in the database.
     *
     * @param context
     * @return the newest event's id, or 0 when there is none
     */
    public static int getLastAnalyticsEventId(Context context) {
        int lastId = 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(TerrainContentProvider.ANALYTICS_EVENT_URI,
                    new String[]{AnalyticsEvent._ID}, null, null, AnalyticsEvent._ID + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                lastId = cursor.getInt(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return lastId;
    }

    /**
     * Gets the {@link AnalyticsEventModel} record from the database that has the provided
     * analyticsEventId.
     *
     * @param context
     * @param analyticsEventId
     *
     * @return the {@link AnalyticsEventModel} or null if there is no analytics data record
     * existing with the specified analyticsEventId or if there was a database error.
     */
    public static AnalyticsEventModel getAnalyticsEventById(Context context, int analyticsEventId) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        Log.d(TAG, "getAnalyticsEventById() -- START: analyticsEventId=" + analyticsEventId);
        AnalyticsEventModel analyticsEvent = null;

        Cursor cursor = null;
        try {
            Uri queryUri = TerrainContentProvider.ANALYTICS_EVENT_URI;
            String selection = AnalyticsEvent._ID + " = ?";
            // The id is bound as a string argument rather than concatenated into the selection.
            String[] selectionArgs = new String[]{"" + analyticsEventId};
            cursor = context.getContentResolver().query(queryUri, null, selection, selectionArgs, null);
            // Only the first matching row is read; _ID is the primary key, so there is at most
            // one.
            if (cursor != null && cursor.moveToFirst()) {
                Log.d(TAG, "getAnalyticsEventById() -- @@@ FOUND SEARCH RESULT RECORD @@@");
                analyticsEvent = new AnalyticsEventModel(cursor);
            }
        } finally {
            // Closing in finally releases the cursor even if building the model throws.
            if (cursor != null)
                cursor.close();
        }
        Log.d(TAG, "getAnalyticsEventById() -- END: search result record is " + ((analyticsEvent != null) ? "not null" : "null"));

        return analyticsEvent;
    }

    /**
     * Gets all {@link AnalyticsEventModel}s in the database.
     *
     * @param context
     *
     * @return a list of all {@link AnalyticsEventModel}s or an empty list if
     * there was a db error or if there are not analytics data record instances created.
     */
    public static List<AnalyticsEventModel> getAllAnalyticsEvents(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        Log.d(TAG, "getAllAnalyticsEvents() -- START");
        List<AnalyticsEventModel> analyticsEvents = new ArrayList<AnalyticsEventModel>();
        AnalyticsEventModel analyticsEvent = null;

        Cursor cursor = null;
        try {
            Uri queryUri = TerrainContentProvider.ANALYTICS_EVENT_URI;
            cursor = context.getContentResolver().query(queryUri, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    analyticsEvent = new AnalyticsEventModel(cursor);
                    Log.d(TAG, "getAllAnalyticsEvents() -- adding " + analyticsEvent);
                    analyticsEvents.add(analyticsEvent);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        Log.d(TAG, "getAllAnalyticsEvents() -- END: # of records = " + analyticsEvents.size());

        return analyticsEvents;
    }

    /**
     * Gets the count of {@link AnalyticsEventModel}s in the database.  A cached count is returned
     * unless a refresh is requested or the cache is empty.
     *
     * @param context
     * @return The count of {@link AnalyticsEventModel}s in the database.
     */
    public static int getAnalyticsEventCount(Context context, boolean refresh) {
        int rowCount = -1;
        // A cached 0 cannot be told apart from an empty table, so an empty table is queried on
        // every call.
        if(refresh || sRowCountCache == 0) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }

            Log.d(TAG, "appdata: getAnalyticsEventCount() -- START");
            // A null cursor leaves the count at 0 instead of -1.
            rowCount = 0;

            Cursor cursor = null;
            try {
                Uri queryUri = TerrainContentProvider.ANALYTICS_EVENT_URI;
                cursor = context.getContentResolver().query(queryUri, null, null, null, null);
                if (cursor != null) {
                    // getCount loads the full query result just to count it, since every column of
                    // every row is selected.
                    rowCount = cursor.getCount();
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            Log.d(TAG, "appdata: rowCount: getAnalyticsEventCount() -- END: # of records = " + rowCount);

            sRowCountCache = rowCount;
        }

        return sRowCountCache;
    }

    /**
     * Returns all the analytics event data in the database as a JSONObject suitable for sending to
     * the server.  The format of the JSON data is:
     *   {
     *      "udid" : "123",
     *     "logs" : [
     *          {"eventtype" : "121",
     *              "activity"   : "xyz",
     *              ....
     *           },
     *          {"eventtype' "122",
     *              "activity"   : "zzz",
     *              ....
     *          },
     *          .....
     *      ]
     *   }
     * @param context
     * @return the events data, or null if there is no valid data to send
     */
    public static JSONObject getAnalyticsEventsJSON(Context context) {
        // Throws IllegalArgumentException for a null context, through getAllAnalyticsEvents.
        List<AnalyticsEventModel> analyticsEvents = AnalyticsEventDal.getAllAnalyticsEvents(context);
        JSONObject data = null;

        if (analyticsEvents != null && analyticsEvents.size() > 0) {
            // The udid of the first row stands for the whole batch; udids on later rows are not
            // checked or sent.
            String udid = analyticsEvents.get(0).getUDID();

            try {
                JSONArray logs = new JSONArray();

                for (AnalyticsEventModel analyticsEvent : analyticsEvents) {
                    JSONObject log = new JSONObject();
                    try {
                        log.put("eventtype", analyticsEvent.getEventType());
                        log.put("activity", analyticsEvent.getActivity());
                        log.put("launch_class", analyticsEvent.getLaunchClass());
                        log.put("activity_name", analyticsEvent.getActivityName());
                        log.put("package_name", analyticsEvent.getPackageName());
                        log.put("bluetooth", analyticsEvent.getBluetooth());
                        log.put("wifi", analyticsEvent.getWifi());
                        log.put("network", analyticsEvent.getNetwork());
                        log.put("user_activity", analyticsEvent.getUserActivity());
                        log.put("user_activity_confidence", analyticsEvent.getUserActivityConfidence());
                        log.put("user_activity_timestamp", analyticsEvent.getUserActivityTimestamp());
                        // Seconds value sent as a string, for example 1700000000 becomes
                        // "1700000000".
                        log.put("timestamp", Long.valueOf(analyticsEvent.getTimestamp()).toString());

                        // the location stored with the event, when it had a valid one
                        if (!TextUtils.isEmpty(analyticsEvent.getLatitude())) {
                            Log.d(TAG, "LOCATIONDETECT: trackAppLaunch() -- launchClass=" + analyticsEvent.getLaunchClass() + ", including valid loc");
                            log.put("lat", Double.parseDouble(analyticsEvent.getLatitude()));
                            log.put("lon", Double.parseDouble(analyticsEvent.getLongitude()));
                        }

                        logs.put(log);
                    }
                    catch(JSONException ex) {
                        ex.printStackTrace();
                        Crashlytics.logException(ex); // Send crash report to server
                    }
                }

                // Returns null when the first row has no udid or when every event failed, so
                // callers must handle null as well as an empty table.
                if (!TextUtils.isEmpty(udid) && logs.length() > 0) {
                    data = new JSONObject();
                    data.put("udid", udid);
                    data.put("logs", logs);

                    Log.v(TAG, "getAnalyticsEvents() -- got valid events for udid=" + udid);
                } else {
                    Log.v(TAG, "getAnalyticsEvents() -- no valid events data to send, NO-OP");
                }
            }
            catch(JSONException ex) {
                ex.printStackTrace();
                Crashlytics.logException(ex); // Send crash report to server
            }
        } else {
            Log.v(TAG, "getAnalyticsEvents() -- no events data to send, NO-OP");
        }

        return data;
    }

    /**
     * Builds a readable dump of every row, newest first, in a block per row numbered from 1.
     */
    public static String getAnalyticsEvent(Context context) {
        StringBuilder sbuf = new StringBuilder();
        Cursor cursor = null;

        try {
            String eventType = null;
            String activity = null;
            String launchClass = null;
            String activityName = null;
            String packageName = null;
            String bluetooth = null;
            String wifi = null;
            String network = null;
            String userActivity = null;
            String userActivityConfidence = null;
            String userActivityTimestamp = null;
            String latitude = null;
            String longitude = null;
            String uuid = null;
            String logs = null;
            long timestamp = 0;

            cursor = context.getContentResolver().query(TerrainContentProvider.ANALYTICS_EVENT_URI, null, null, null, "timestamp DESC");

            int result = 1;
            // No null check on the cursor here, unlike the other queries, so a null result throws.
            while (cursor.moveToNext()) {
                eventType = cursor.getString(cursor.getColumnIndex(AnalyticsEvent.EVENT_TYPE));
                activity = cursor.getString(cursor.getColumnIndex(AnalyticsEvent.ACTIVITY));
                launchClass = cursor.getString(cursor.getColumnIndex(AnalyticsEvent.LAUNCH_CLASS));
                bluetooth = cursor.getString(cursor.getColumnIndex(AnalyticsEvent.BLUETOOTH));
                wifi = cursor.getString(cursor.getColumnIndex(AnalyticsEvent.WIFI));
                network = cursor.getString(cursor.getColumnIndex(AnalyticsEvent.NETWORK));
                userActivity = cursor.getString(cursor.getColumnIndex(AnalyticsEvent.USER_ACTIVITY));
                userActivityConfidence = cursor.getString(cursor.getColumnIndex(AnalyticsEvent.USER_ACTIVITY_CONFIDENCE));
                userActivityTimestamp = cursor.getString(cursor.getColumnIndex(AnalyticsEvent.USER_ACTIVITY_TIMESTAMP));
                latitude = cursor.getString(cursor.getColumnIndex(AnalyticsEvent.LATITUDE));
                longitude = cursor.getString(cursor.getColumnIndex(AnalyticsEvent.LONGITUDE));
                uuid = cursor.getString(cursor.getColumnIndex(AnalyticsEvent.UDID));
                logs = cursor.getString(cursor.getColumnIndex(AnalyticsEvent.LOGS));
                // Read with getInt while the model uses getLong; seconds values still fit in an
                // int.
                timestamp = cursor.getInt(cursor.getColumnIndex(AnalyticsEvent.TIMESTAMP));
                activityName = cursor.getString(cursor.getColumnIndex(AnalyticsEvent.ACTIVITY_NAME));
                packageName = cursor.getString(cursor.getColumnIndex(AnalyticsEvent.PACKAGE_NAME));

                sbuf.append("result#=").append(result++).append("\n");
                sbuf.append("event_type=").append(eventType).append("\n");
                sbuf.append("activity=").append(activity).append("\n");
                sbuf.append("launch_class=").append(launchClass).append("\n\n");

                sbuf.append("bluetooth=").append(bluetooth).append("\n");
                sbuf.append("wifi=").append(wifi).append("\n");
                sbuf.append("network=").append(network).append("\n\n");

                sbuf.append("user_activity=").append(userActivity).append("\n");
                sbuf.append("user_activity_confidence=").append(userActivityConfidence).append("\n");
                sbuf.append("user_activity_timestamp=").append(userActivityTimestamp).append("\n\n");

                sbuf.append("latitude=").append(latitude).append("\n");
                sbuf.append("longitude=").append(longitude).append("\n\n");

                sbuf.append("activityName=").append(activityName).append("\n");
                sbuf.append("packageName=").append(packageName).append("\n\n");

                sbuf.append("uuid=").append(uuid).append("\n");
                sbuf.append("logs=").append(logs).append("\n");
                sbuf.append("timestamp=").append(timestamp).append("\n\n");
            }
        }
        finally {
            if(cursor != null)
                cursor.close();
        }

        return sbuf.toString();
    }
}
