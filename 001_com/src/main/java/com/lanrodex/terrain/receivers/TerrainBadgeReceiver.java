/*
 * Passes every received intent to TerrainBadgeHelper.handleIntent when
 * GlobalPreferences.BADGES_ENABLED is set. The flag is checked at construction only for logging,
 * and checked again on each broadcast to decide whether to forward.
 */
package com.lanrodex.terrain.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.services.TerrainBadgeHelper;

public class TerrainBadgeReceiver extends BroadcastReceiver {

    private static final String TAG = TerrainBadgeReceiver.class.getSimpleName();

    public TerrainBadgeReceiver() {
        Log.d(TAG, "badge TerrainBadgeReceiver initialized. ");
        if (!GlobalPreferences.BADGES_ENABLED) {
            Log.i(TAG, "badge preference is not enabled, will not show badges.");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "badge onReceive intent " + intent + ", " + Log.getBundleString(intent.getExtras()));

        // When badges are off, the intent is still logged with its extras, then dropped.
        if (GlobalPreferences.BADGES_ENABLED) {
            TerrainBadgeHelper.handleIntent(context, intent);
        }
    }

}
