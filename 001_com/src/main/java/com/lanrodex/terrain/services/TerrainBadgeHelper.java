/*
 * Records per-package badge counts from broadcast intents in private preferences, announces each
 * change in-process, and draws a count onto an app icon on request. handleIntent writes,
 * getBadgeCount reads and withBadge renders, all through the same preferences file.
 */
package com.lanrodex.terrain.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrodex.dash.sdk.GlobalPreferences;

/**
 * The unread counts apps announce for their icons: kept by package, and the launcher told to show
 * them.
 */
public class TerrainBadgeHelper {
    public static final String ACTION_BADGES_UPDATED = "com.lanrodex.terrain.dash.BADGES_UPDATED_ACTION";
    private static final String PREFS = "terrain_badges";

    /** Keeps the count of the app that a badge broadcast names (0 clears it). */
    public static void handleIntent(Context context, Intent intent) {
        // Without a package name the intent is ignored and nothing is broadcast.
        String packageName = intent.getStringExtra("badge_count_package_name");
        if (packageName == null) {
            return;
        }
        // commit writes synchronously, so listeners woken by the broadcast read the new count; a
        // missing count extra stores 0, which withBadge treats as no badge.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(packageName, intent.getIntExtra("badge_count", 0)).commit();
        // A local broadcast reaches only receivers in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_BADGES_UPDATED));
    }

    /**
     * The app's icon with its count in a red dot at its top right, or as it is with none or with
     * badges switched off.
     */
    public static Bitmap withBadge(Context context, Bitmap icon, String packageName) {
        int count = getBadgeCount(context, packageName);
        // Zero or negative counts, a null icon, or badges switched off return the original bitmap
        // untouched.
        if (count <= 0 || icon == null || !GlobalPreferences.BADGES_ENABLED) {
            return icon;
        }
        // A mutable ARGB_8888 copy is drawn on, leaving the caller's icon unchanged.
        Bitmap badged = icon.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(badged);
        // For a 100-pixel icon: radius 20, circle centred at (80, 20), text 28 pixels high with
        // its baseline at y = 30.
        float radius = badged.getWidth() / 5f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffd32f2f);
        canvas.drawCircle(badged.getWidth() - radius, radius, radius, paint);
        paint.setColor(0xffffffff);
        paint.setTextSize(radius * 1.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Counts above 99 read "99+" to fit the dot.
        canvas.drawText(count > 99 ? "99+" : Integer.toString(count), badged.getWidth() - radius, radius * 1.5f, paint);
        return badged;
    }

    /** The count an app announced, 0 when none. */
    public static int getBadgeCount(Context context, String packageName) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A null package reads as 0.
        return packageName == null ? 0 : prefs.getInt(packageName, 0);
    }
}
