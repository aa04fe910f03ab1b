/*
 * Schedules and runs a push of every stored user card to the backend.
 * delayedSyncUserCardsToBackend arms a one-shot alarm that broadcasts ACTION_SYNC after
 * GlobalPreferences.CARD_SYNC_DELAY. syncUserCardsToBackend loads all cards, removes their data
 * and template, and sends them as one JSON payload through DashManager.updateCards. The context,
 * alarm manager and pending intent are static and shared, and the context comes from the first
 * getInstance call. getInstance must therefore run before either method.
 */
package com.lanrodex.terrain.cards;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;

import com.lanrodex.dash.sdk.DashManager;
import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.data.card.UserCardDal;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.lanrodex.terrain.utils.Constants;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCardSyncHelper {
    private static final String ACTION_SYNC = "ACTION_SYNC";
    public static final String TAG = UserCardSyncHelper.class.getSimpleName();

    /**
     * Set only once, from the context given to the first getInstance call, and used by every later
     * method.
     */
    private static Context sContext;
    private static AlarmManager sAlarmManager;
    private static PendingIntent sPendingIntent;
    private static UserCardSyncHelper sUserCardSyncHelper;

    private UserCardSyncHelper(Context context) {
        sContext = context;
        setupPendingIntents();
    }

    /**
     * Creates the single instance on the first call only, so the context passed to any later call
     * is ignored.
     */
    public static UserCardSyncHelper getInstance(Context context){
        if (sUserCardSyncHelper == null) {
            sUserCardSyncHelper = new UserCardSyncHelper(context);
        }
        return sUserCardSyncHelper;
    }

    private void setupPendingIntents() {
        Log.d(TAG, "setupPendingIntents() -- START");
        // Uses request code 0 with an implicit ACTION_SYNC intent, so each call identifies the
        // same broadcast. That is what lets cancel in delayedSyncUserCardsToBackend remove an
        // earlier scheduled one.
        sPendingIntent = PendingIntent.getBroadcast(sContext, 0, new Intent(ACTION_SYNC), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void delayedSyncUserCardsToBackend() {
        Log.d(TAG, "delayedSyncUserCardsToBackend() -- START: LOADER_DEBUG");
        // The manager is fetched on the first call only. On later calls the pending alarm is
        // cancelled first, so each call restarts the countdown: with a 30000 ms delay, calls at 0
        // and 10000 ms give one broadcast near 40000 ms.
        if(sAlarmManager == null) {
            Log.d(TAG, "delayedSyncUserCardsToBackend() -- LOADER_DEBUG: new alarm manager");
            sAlarmManager = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
        } else {
            Log.d(TAG, "delayedSyncUserCardsToBackend() -- LOADER_DEBUG: cancelling alarm manager");
            sAlarmManager.cancel(sPendingIntent);
        }
        final long timetoRefresh = SystemClock.elapsedRealtime();
        Log.d(TAG, "delayedSyncUserCardsToBackend() -- LOADER_DEBUG: starting new alarm manager timer: " + GlobalPreferences.CARD_SYNC_DELAY);
        // ELAPSED_REALTIME counts time since boot, including sleep, but does not wake the device.
        // The broadcast goes out once the device is awake after the deadline.
        sAlarmManager.set(AlarmManager.ELAPSED_REALTIME, timetoRefresh + GlobalPreferences.CARD_SYNC_DELAY, sPendingIntent);
        Log.d(TAG, "delayedSyncUserCardsToBackend() -- END: LOADER_DEBUG");
    }

    public void syncUserCardsToBackend() {
        Log.d(TAG, "syncUserCardsToBackend() -- START");
        List<UserCardModel> usercards = UserCardDal.getAllUserCards(sContext);
        JSONArray cards = new JSONArray();
        // With no stored cards nothing is sent at all, not even an empty list.
        if (usercards.size() <= 0){
            Log.w(TAG, "syncUserCardsToBackend() -- size=0 not syncing with backend");
        }else{
            for(UserCardModel usercard : usercards){
                // Clears data and template on the loaded models themselves before serializing, so
                // the payload carries neither. Cards whose getJson returns null are left out.
                usercard.setData(null);
                usercard.setTemplate(null);
                JSONObject card = usercard.getJson();
                if(card != null){
                    Log.d(TAG, "syncUserCardsToBackend() -- syncing card " + card);
                    cards.put(card);
                }
            }
            Log.d(TAG, "sReceiver::onReceive() -- PERSIST NEW CARDS COUNT=" + cards.length());
            try {
                DashManager mgr = DashManager.getInstance(sContext, Constants.ENV, "YOUR_API_KEY", "YOUR_SECRET_KEY");

                JSONObject payload = new JSONObject();
                // The payload is a single object holding the array under the key cards.
                payload.put("cards", cards);

                // Built with a null Handler, so onReceiveResult runs on whichever thread sends the
                // result. It only logs, and nothing here sends again on failure.
                ResultReceiver receiver = new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        Log.d(TAG, "syncUserCardsToBackend::onReceiveResult() -- Finishing syncing with resultCode=" + resultCode);
                        Log.v(TAG, "syncUserCardsToBackend::onReceiveResult() -- resultData = " + resultData);

                    }
                };
                mgr.updateCards(payload, receiver);
            } catch (Exception e) {
                Log.e(TAG, "sReceiver::onReceive() -- Exception while updating cards:" + e.getMessage());
            }
        }

    }

}
