/*
 * Small static helpers used across the launcher. Timestamps are kept in their own private
 * preferences file and read back with 0 for a key never saved. A page's HTML can be capped to the
 * screen's height. Text can be put on the system clipboard.
 */
package com.lanrodex.terrain.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

public class Helper {

    private static final String TIMESTAMPS = "timestamps";

    public static long getTimestamp(Context context, String key) {
        // A key that was never saved reads as 0, so a caller comparing against it treats the event
        // as never having happened.
        return context.getSharedPreferences(TIMESTAMPS, Context.MODE_PRIVATE).getLong(key, 0);
    }

    public static void saveTimestamp(Context context, String key, long timestamp) {
        SharedPreferences.Editor editor = context.getSharedPreferences(TIMESTAMPS, Context.MODE_PRIVATE).edit();
        editor.putLong(key, timestamp);
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so a following getTimestamp already sees the new value.
        editor.apply();
    }

    /**
     * Caps the page at the screen's height, for card pages that grow without end when the web
     * view draws in software.
     */
    public static String injectMaxHeight(String html, Context context) {
        // A null page passes through unchanged, and no style is built for it.
        if (html == null)
            return null;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The height is in CSS pixels, which are density-independent: a 1920-pixel screen at
        // density 3.0 gives 640, so the rule reads max-height:640px.
        int height = (int) (dm.heightPixels / dm.density);
        String style = "<style>body{max-height:" + height + "px;overflow:hidden;}</style>";
        int head = html.indexOf("</head>");
        // The style goes just before the first lowercase closing head tag. A page without one,
        // such as a bare fragment, gets the style prepended at the very start.
        return head < 0 ? style + html : html.substring(0, head) + style + html.substring(head);
    }

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is only the clip's description; the text is what a paste yields.
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }
}
