/*
 * Holds one analytics event row in memory, with every field a string except the numeric id and
 * timestamp. AnalyticsEventDal builds one from a cursor for each row it reads, then uses the
 * getters to fill ContentValues on insert and to build the JSON batch for the server. The
 * ContentValues constructor copies only the text fields. Id and timestamp therefore stay 0 until
 * set, and createAnalyticsEvent sets the id from the row inserted.
 */
package com.lanrodex.terrain.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanrodex.dash.sdk.Log;

public class AnalyticsEventModel {
    private static final String TAG = AnalyticsEventModel.class.getSimpleName();

    /**
     * Database row id, or 0 until a cursor read or setId fills it.
     */
    private int mId;
    private String mEventType;
    private String mActivity;
    private String mLaunchClass;
    private String mBluetooth;
    private String mWifi;
    private String mNetwork;
    private String mUserActivity;
    private String mUserActivityConfidence;
    private String mUserActivityTimestamp;
    private String mLatitude;
    private String mLongitude;
    private String mActivityName;
    private String mPackageName;
    private String mUDID;
    private String mLogs;
    /**
     * Seconds since the epoch, as stored by createAnalyticsEvent.
     */
    private long mTimestamp;

    /**
     * The cursor must already be positioned on a row, as after moveToFirst or moveToNext in
     * AnalyticsEventDal, and its projection must include every column. The callers shown pass a
     * null projection, so all columns are present.
     */
    public AnalyticsEventModel(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("supplied cursor cannot be null");
        }

        Log.d(TAG, "AnalyticsEventModel(cursor) -- START");
        // Each column is found by name, so the order of columns in the create statement does not
        // matter here.
        mId = cursor.getInt(cursor.getColumnIndex(AnalyticsEventContract.AnalyticsEvent._ID));
        mEventType = cursor.getString(cursor.getColumnIndex(AnalyticsEventContract.AnalyticsEvent.EVENT_TYPE));
        mActivity = cursor.getString(cursor.getColumnIndex(AnalyticsEventContract.AnalyticsEvent.ACTIVITY));
        mLaunchClass = cursor.getString(cursor.getColumnIndex(AnalyticsEventContract.AnalyticsEvent.LAUNCH_CLASS));
        mBluetooth = cursor.getString(cursor.getColumnIndex(AnalyticsEventContract.AnalyticsEvent.BLUETOOTH));
        mWifi = cursor.getString(cursor.getColumnIndex(AnalyticsEventContract.AnalyticsEvent.WIFI));
        mNetwork = cursor.getString(cursor.getColumnIndex(AnalyticsEventContract.AnalyticsEvent.NETWORK));
        mUserActivity = cursor.getString(cursor.getColumnIndex(AnalyticsEventContract.AnalyticsEvent.USER_ACTIVITY));
        mUserActivityConfidence = cursor.getString(cursor.getColumnIndex(AnalyticsEventContract.AnalyticsEvent.USER_ACTIVITY_CONFIDENCE));
        mUserActivityTimestamp = cursor.getString(cursor.getColumnIndex(AnalyticsEventContract.AnalyticsEvent.USER_ACTIVITY_TIMESTAMP));
        mLatitude = cursor.getString(cursor.getColumnIndex(AnalyticsEventContract.AnalyticsEvent.LATITUDE));
        mLongitude = cursor.getString(cursor.getColumnIndex(AnalyticsEventContract.AnalyticsEvent.LONGITUDE));
        mActivityName = cursor.getString(cursor.getColumnIndex(AnalyticsEventContract.AnalyticsEvent.ACTIVITY_NAME));
        mPackageName = cursor.getString(cursor.getColumnIndex(AnalyticsEventContract.AnalyticsEvent.PACKAGE_NAME));
        mUDID = cursor.getString(cursor.getColumnIndex(AnalyticsEventContract.AnalyticsEvent.UDID));
        mLogs = cursor.getString(cursor.getColumnIndex(AnalyticsEventContract.AnalyticsEvent.LOGS));
        // getLong matches the LONG type declared for this column, so timestamps in seconds keep
        // their full range.
        mTimestamp = cursor.getLong(cursor.getColumnIndex(AnalyticsEventContract.AnalyticsEvent.TIMESTAMP));
        Log.d(TAG, "AnalyticsEventModel(cursor) -- END");
    }

    /**
     * The values must not be null. A key absent from the map leaves its field null, because
     * getAsString returns null for a missing key.
     */
    public AnalyticsEventModel(ContentValues values) {
        Log.d(TAG, "AnalyticsEventModel(packageName) -- START");

        setEventType(values.getAsString(AnalyticsEventContract.AnalyticsEvent.EVENT_TYPE));
        setActivity(values.getAsString(AnalyticsEventContract.AnalyticsEvent.ACTIVITY));
        setLaunchClass(values.getAsString(AnalyticsEventContract.AnalyticsEvent.LAUNCH_CLASS));
        setBluetooth(values.getAsString(AnalyticsEventContract.AnalyticsEvent.BLUETOOTH));
        setWifi(values.getAsString(AnalyticsEventContract.AnalyticsEvent.WIFI));
        setNetwork(values.getAsString(AnalyticsEventContract.AnalyticsEvent.NETWORK));
        setUserActivity(values.getAsString(AnalyticsEventContract.AnalyticsEvent.USER_ACTIVITY));
        setUserActivityConfidence(values.getAsString(AnalyticsEventContract.AnalyticsEvent.USER_ACTIVITY_CONFIDENCE));
        setUserActivityTimestamp(values.getAsString(AnalyticsEventContract.AnalyticsEvent.USER_ACTIVITY_TIMESTAMP));
        setLatitude(values.getAsString(AnalyticsEventContract.AnalyticsEvent.LATITUDE));
        setLongitude(values.getAsString(AnalyticsEventContract.AnalyticsEvent.LONGITUDE));
        setActivityName(values.getAsString(AnalyticsEventContract.AnalyticsEvent.ACTIVITY_NAME));
        setPackageName(values.getAsString(AnalyticsEventContract.AnalyticsEvent.PACKAGE_NAME));
        setUDID(values.getAsString(AnalyticsEventContract.AnalyticsEvent.UDID));
        setLogs(values.getAsString(AnalyticsEventContract.AnalyticsEvent.LOGS));
        Log.d(TAG, "AnalyticsEventModel(packageName) -- END");
    }


    /**
     * Joins event type, activity and launch class with colons, for example "121:xyz:Main". A null
     * field prints as "null". The log lines in getAllAnalyticsEvents print events this way.
     */
    @Override
    public String toString() {
        return mEventType + ":" + mActivity + ":" + mLaunchClass;
    }


    public int getId() {
        return mId;
    }

    /**
     * createAnalyticsEvent calls this with the last path segment of the insert URI parsed as an
     * int.
     */
    public void setId(int id) {
        this.mId = id;
    }

    public String getEventType() {
        return mEventType;
    }

    public void setEventType(String eventType) {
        this.mEventType = eventType;
    }

    public String getActivity() {
        return mActivity;
    }

    public void setActivity(String activity) {
        this.mActivity = activity;
    }

    public String getLaunchClass() {
        return mLaunchClass;
    }

    public void setLaunchClass(String launchClass) {
        this.mLaunchClass = launchClass;
    }

    public String getBluetooth() {
        return mBluetooth;
    }

    public void setBluetooth(String bluetooth) {
        this.mBluetooth = bluetooth;
    }

    public String getWifi() {
        return mWifi;
    }

    public void setWifi(String wifi) {
        this.mWifi = wifi;
    }

    public String getNetwork() {
        return mNetwork;
    }

    public void setNetwork(String network) {
        this.mNetwork = network;
    }

    public String getUserActivity() {
        return mUserActivity;
    }

    public void setUserActivity(String userActivity) {
        this.mUserActivity = userActivity;
    }

    public String getUserActivityConfidence() {
        return mUserActivityConfidence;
    }

    public void setUserActivityConfidence(String userActivityConfidence) {
        this.mUserActivityConfidence = userActivityConfidence;
    }

    public String getUserActivityTimestamp() {
        return mUserActivityTimestamp;
    }

    public void setUserActivityTimestamp(String userActivityTimestamp) {
        this.mUserActivityTimestamp = userActivityTimestamp;
    }

    /**
     * getAnalyticsEventsJSON sends this value as a decimal string, not as a JSON number.
     */
    public long getTimestamp() {
        return this.mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    /**
     * getAnalyticsEventsJSON adds lat and lon only when this is non-empty, and then parses both
     * with Double.parseDouble. A stored latitude must therefore be a numeric string.
     */
    public String getLatitude() {
        return mLatitude;
    }

    public void setLatitude(String latitude) {
        this.mLatitude = latitude;
    }

    /**
     * Whenever the latitude is non-empty, this must also parse as a double, or
     * getAnalyticsEventsJSON fails on it.
     */
    public String getLongitude() {
        return mLongitude;
    }

    public void setLongitude(String longitude) {
        this.mLongitude = longitude;
    }

    public String getActivityName() {
        return mActivityName;
    }

    public void setActivityName(String activityName) {
        this.mActivityName = activityName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    /**
     * Only the first event's value is used for a JSON batch. If that value is empty,
     * getAnalyticsEventsJSON returns null even when later events have a udid.
     */
    public String getUDID() {
        return mUDID;
    }

    public void setUDID(String udid) {
        this.mUDID = udid;
    }

    public String getLogs() {
        return mLogs;
    }

    public void setLogs(String logs) {
        this.mLogs = logs;
    }
}
