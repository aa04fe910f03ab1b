/*
 * Runs when a scheduled trigger fires, according to its log text. It pushes user cards to the
 * backend through the UserCardSyncHelper instance for the given context.
 */
package com.lanrodex.terrain.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.cards.UserCardSyncHelper;

public class UserCardSyncBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = UserCardSyncBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {

        Log.d(TAG, "onReceive() -- START");

        Log.v(TAG, "delayedSyncUserCardsToBackend() -- alarm manager triggered");
        // A null context is reported to Crashlytics and the sync is skipped for this broadcast.
        // There is no retry here.
        if (context == null) {
            Log.w(TAG, "delayedSyncUserCardsToBackend() -- context == null, not syncing");
            Crashlytics.logException(new Exception("delayedSyncUserCardsToBackend() -- context == null, not syncing"));
        } else {
            UserCardSyncHelper.getInstance(context).syncUserCardsToBackend();
        }

    }


}
