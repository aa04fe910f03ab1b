package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK 3.x sign-in session. Facebook's sign-in service can't be had
 * here, so no session is ever opened: there is no active session and none in the cache.
 */
public class Session {

    public static Session getActiveSession() {
        return null;
    }

    /**
     * Always null; the SDK reopens a cached session.
     */
    public static Session openActiveSessionFromCache(Context context) {
        return null;
    }

    public boolean isOpened() {
        return false;
    }
}
