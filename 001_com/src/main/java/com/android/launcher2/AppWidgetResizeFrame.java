/*
 * Turns a span into a size in dips by dividing the workspace's pixel estimate by the display
 * density. The same width and height fill both ends of the range.
 */
package com.android.launcher2;

import android.graphics.Rect;

/**
 * The sizes, in dips, a widget of a span takes on the home screen.
 */
public class AppWidgetResizeFrame {

    /** left, top: the smallest width and height; right, bottom: the largest. */
    static Rect getWidgetSizeRanges(Launcher launcher, int spanX, int spanY, Rect rect) {
        if (rect == null) {
            rect = new Rect();
        }
        float density = launcher.getResources().getDisplayMetrics().density;
        int[] size = launcher.getWorkspace().estimateItemSize(spanX, spanY, null, false);
        // Casting truncates, so 250 px at density 1.5 gives 166 dips.
        int width = (int) (size[0] / density);
        int height = (int) (size[1] / density);
        rect.set(width, height, width, height);
        return rect;
    }
}
