/*
 * Shared constants for the location package: preference file and key names, default distance and
 * time limits, and broadcast action strings.
 */
package com.lanrodex.dash.sdk.location;

public class LocationConstants {

    //////////////////////////////////////////////////////////////////
    // Application Specific
    //////////////////////////////////////////////////////////////////
    public static final boolean DEBUG_ACTIVITY_RECOGNIZER = false;
    /**
     * -1000.0 lies outside every valid latitude and longitude, so it cannot be mistaken for a real
     * coordinate.
     */
    public static final double INVALID_LOCATION = -1000.0;

    public final static String SHARED_PREFERENCES = "com.lanrodex.dash.location.SHARED_PREFERENCES";
    public final static String PREFS_KEY_LATITUDE = "loc_latitude";
    public final static String PREFS_KEY_LONGITUDE = "loc_longitude";

    /**
     * One key for each City field: name, timestamp, latitude and longitude.
     */
    public final static String PREFS_KEY_LOC_CITY_NAME = "loc_city_name";
    public final static String PREFS_KEY_LOC_CITY_TSTAMP = "loc_city_tstamp";
    public final static String PREFS_KEY_LOC_CITY_LATITUDE = "loc_city_lat";
    public final static String PREFS_KEY_LOC_CITY_LONGITUDE = "loc_city_lon";

    public final static String PREFS_KEY_USER_ACTIVITY_NAME = "user_activity_name";
    public final static String PREFS_KEY_USER_ACTIVITY_CONFIDENCE = "user_activity_confidence";
    public final static String PREFS_KEY_USER_ACTIVITY_TSTAMP = "user_activity_tstamp";

    public final static String PREFS_KEY_SAVE_ELAPSED_TIME = "save_elapsed_time";

    /**
     * These limits are static but not final, so they can be changed at run time.
     */
    public static int DEFAULT_RADIUS = 15; // metres
    /**
     * Computed once at class load by integer division, 15 / 2 = 7 metres; changing DEFAULT_RADIUS
     * later does not update it.
     */
    public static int MAX_DISTANCE = DEFAULT_RADIUS / 2; // meters
    /**
     * 1000 * 60 * 15 = 900000 ms, which is fifteen minutes.
     */
    public static long MAX_TIME = 1000 * 60 * 15; // milliseconds

    /**
     * LastLocationFinder uses this action both for its single-update pending intent and for the
     * filter of its receiver, which is how the fresh fix reaches that receiver.
     */
    public static String SINGLE_LOCATION_UPDATE_ACTION = "com.lanrodex.dash.SINGLE_LOCATION_UPDATE_ACTION";
    public static String PERIODIC_LOCATION_UPDATE_ACTION = "com.lanrodex.dash.PERIODIC_LOCATION_UPDATE_ACTION";
    public static String PERIODIC_REFRESH_UI_ACTION = "com.lanrodex.dash.PERIODIC_REFRESH_UI_ACTION";
    public static String PERIODIC_REFRESH_LOCATION_ACTION = "com.lanrodex.dash.PERIODIC_REFRESH_LOCATION_ACTION";

    public final static String LOCATION_CITY_ACTION = "LOCATION_CITY_ACTION";

    //////////////////////////////////////////////////////////////////////////////////
    // Custom CATEGORY for Fused Location Services
    //////////////////////////////////////////////////////////////////////////////////
    public static final String CATEGORY_FUSED_LOCATION_SERVICES = "com.lanrodex.terrain.activityrecognition.CATEGORY_FUSED_LOCATION_SERVICES";

    //////////////////////////////////////////////////////////////////////////////////
    // Intent Actions for Fused Location Services
    //////////////////////////////////////////////////////////////////////////////////
    public static final String REFRESH_ACTIVITY_RECOGNIZER_ACTION = "com.lanrodex.terrain.activityrecognition.ACTION_REFRESH_ACTIVITY_RECOGNIZER";

}
