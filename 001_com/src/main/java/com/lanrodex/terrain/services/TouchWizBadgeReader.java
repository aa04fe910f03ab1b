/*
 * Probes whether a badge content provider is present by querying it once.
 */
package com.lanrodex.terrain.services;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Samsung TouchWiz keeps the apps' badge counts in its own provider.
 */
public class TouchWizBadgeReader {
    private static final Uri BADGE_URI = Uri.parse("content://com.sec.badge/apps");

    /** Whether the device's TouchWiz badge provider answers. */
    public static boolean isTouchWizBadgeSupported(Context context) {
        // try-with-resources closes a returned cursor and skips a null one; null means no provider
        // answered, and a runtime exception from the query also counts as unsupported.
        try (Cursor cursor = context.getContentResolver().query(BADGE_URI, null, null, null, null)) {
            return cursor != null;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
