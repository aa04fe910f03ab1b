package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics v2, which no registry serves and whose service can't be had
 * here: one tracker per id, each writing what it is sent to the Android log.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();
    private Tracker mDefaultTracker;
    private boolean mAppOptOut;

    /**
     * The context goes unused; the library keeps the application context to send hits.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(this, trackingId);
            mTrackers.put(trackingId, tracker);
        }
        return tracker;
    }

    /**
     * With the app opted out, the trackers send nothing.
     */
    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    boolean isAppOptOut() {
        return mAppOptOut;
    }

    public void setDefaultTracker(Tracker tracker) {
        mDefaultTracker = tracker;
    }
}
