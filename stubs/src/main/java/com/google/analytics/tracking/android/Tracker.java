package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Stand-in for Google Analytics v2's tracker: it writes each view and event to the Android log.
 */
public class Tracker {
    private static final String TAG = "GoogleAnalytics";

    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    /**
     * Only logged; the library queues a hit for its servers.
     */
    public void sendView(String appScreen) {
        if (!mAnalytics.isAppOptOut())
            Log.i(TAG, mTrackingId + " view: " + appScreen);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        if (!mAnalytics.isAppOptOut())
            Log.i(TAG, mTrackingId + " event: " + category + "/" + action + "/" + label + "/" + value);
    }
}
