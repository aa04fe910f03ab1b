/*
 * Inserts a small grey timestamp overlay, formatted as "MM/dd HH:mm:ss" in US locale, right after
 * the first <body> tag of an HTML string. Null input is returned as null, and HTML without a
 * usable body tag is returned unchanged.
 */
package com.lanrodex.terrain.utils;

import com.lanrodex.dash.sdk.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TerrainDebugUtils {
    private static final String TAG = TerrainDebugUtils.class.getSimpleName();

    public static String injectTimestamp(String htmlString) {
        if (htmlString != null) {
            int location = htmlString.indexOf("<body>");
            // Only an index above zero counts as found, so a string that starts exactly with
            // <body> is left unchanged, like one with no tag at all.
            if (location > 0) {
                location += 6; // 6 is the length of <body>
                // A new formatter is built on each call, so no SimpleDateFormat instance is shared
                // between threads; for example, 7 March at 14:05:09 prints as "03/07 14:05:09".
                DateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US);
                String timestampStr = dateFormat.format(new Date());
                String timestamp = "<div style='position: absolute; right: 15px; top: 1px; font-size: 10px; color: #aaaaaa'>" + timestampStr + "</div>";
                // For "<html><body>x", the div is inserted at index 12, between "<body>" and "x".
                htmlString = new StringBuffer(htmlString).insert(location, timestamp).toString();
                Log.d(TAG, "injectTimestamp added timestamp in html: " + timestampStr);
            } else {
                Log.d(TAG, "injectTimestamp failed, can't find body tag.");
            }
            htmlString = htmlString.toString();
        }
        return htmlString;
    }
}
