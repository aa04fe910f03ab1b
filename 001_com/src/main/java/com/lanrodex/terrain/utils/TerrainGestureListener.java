/*
 * Turns vertical fling gestures into actions: a fling down expands the status bar and a fling up
 * opens the search screen. A fling counts only when its vertical travel is larger than its
 * horizontal travel, exceeds a fixed pixel distance, and has a vertical speed above a
 * density-scaled threshold. Other flings are left unconsumed.
 */
package com.lanrodex.terrain.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.lanrodex.dash.sdk.Log;

public class TerrainGestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final String TAG = "TerrainGestureListener";

    private Context mContext;
    private float mDensity;
    private float mThresholdVelocity;
    private float mMinDistance;

    public TerrainGestureListener(Context context) {
        mContext = context;
        // Raw pixels, not scaled by density, unlike the velocity threshold.
        mMinDistance = 100;
        mDensity = mContext.getResources().getDisplayMetrics().density;
        // Scales with screen density, so on a 2.0-density screen a fling must exceed 200 pixels
        // per second vertically.
        mThresholdVelocity = 100 * mDensity;
        Log.d(TAG, "TerrainGestureListener initiated with threshold velocity " + mThresholdVelocity);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the down event, which GestureDetector needs in order to go on and
        // report the fling.
        return true;
    }

    @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Either event can be null, so the fling is ignored rather than risking a
            // NullPointerException on getX.
            if (e1 != null && e2 != null) {

                float hDiff = e2.getX() - e1.getX();
                float vDiff = e2.getY() - e1.getY();
                float hDiffAbs = Math.abs(hDiff);
                float vDiffAbs = Math.abs(vDiff);
                boolean consumeEvent = true;

                Log.v(TAG, "onFling with hDiff " + hDiff + ", vDiff: " + vDiff + ", velocityX: " + velocityX + ", velocityY:" + velocityY);
                // See if it's a vertical fling
                if (vDiffAbs > hDiffAbs && vDiffAbs > mMinDistance && Math.abs(velocityY) > mThresholdVelocity) {
                    // Screen Y grows downward, so a positive vDiff means a downward fling; for
                    // example, going from y=300 to y=500 gives vDiff 200.
                    if (vDiff > 0) {
                        Log.d(TAG, "Vertical fling down, opening statusbar");
                        ActivityHelper.expandStatusBar(mContext);
                    } else {
                        Log.d(TAG, "Vertical fling up, opening search");
						ActivityHelper.showTerrainSearch(mContext, "fling_up");
                    }
                } else {
                    // We don't care about these
                    consumeEvent = false;
                }

                // Returns false for horizontal, short or slow flings so that other handlers may
                // still act on them.
                return consumeEvent;
            } else {
                Log.d(TAG, "Event null, won't process fling - Event1: " + e1 + ", Event2: " + e2);
            }
            // Reached only when an event was null.
            return false;
        }
}
