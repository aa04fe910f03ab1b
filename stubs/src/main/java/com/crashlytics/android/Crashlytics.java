package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash reporter, whose service can't be had here: what the app
 * reports goes to the Android log.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    /**
     * Logged only; Crashlytics would record a non-fatal report.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
