/*
 * Throttles full card refreshes. Each broadcast compares the saved "last_update" time with now.
 * Only when the gap reaches CARDS_LAST_UPDATE_THRESHOLD does it run UserCardHelper.updateCardData
 * on an AsyncTask and record the new time.
 */
package com.lanrodex.terrain.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.cards.UserCardHelper;
import com.lanrodex.terrain.utils.Helper;

/*
 * Refreshes the card data when triggered.
 * It will perform the update if it hasn't been already done in the most recent interval (GlobalPreferences.CARDS_LAST_UPDATE_THRESHOLD)
 */
public class CardsUpdateBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = CardsUpdateBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.d(TAG, "CardsAlarmManager:onReceive -- DASH_SERVICE: calling refreshAllCards");

		// The check below takes Math.abs of the difference, so a saved time later than now, such
		// as after the clock was set back, also triggers once it is a full threshold away.
		long lastUpdateTstamp = Helper.getTimestamp(context, "last_update");
		long currTstamp = System.currentTimeMillis();
		Log.d(TAG, "CardsAlarmManager:onReceive -- DASH_SERVICE: lastUpdateTstamp=" + lastUpdateTstamp + " vs. " + "currTstamp=" + currTstamp);

		// only issue a card update if at least the threshold has passed since the last update
		if (Math.abs(lastUpdateTstamp - currTstamp) >= GlobalPreferences.CARDS_LAST_UPDATE_THRESHOLD) {
			Log.d(TAG, "CardsAlarmManager:onReceive -- DASH_SERVICE: calling refreshAllCards");
			// The update runs off the main thread, and onReceive returns without waiting for it to
			// finish.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					UserCardHelper.updateCardData(context);
					return null;
				}
			}.execute();
			// The time is saved as soon as the task is queued, whether or not the update succeeds.
			// Another broadcast within the threshold is therefore a no-op.
			Helper.saveTimestamp(context, "last_update", currTstamp);
		}
		else {
			Log.d(TAG, "CardsAlarmManager:onReceive -- DASH_SERVICE: no-op, refresh not needed");
		}
	}
}
