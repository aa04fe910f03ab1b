/*
 * Ignores the intent's action and extras: every broadcast logs the full intent URI and then calls
 * UserCardHelper.updateCardData with "calendar" directly inside onReceive.
 */
package com.lanrodex.terrain.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.cards.UserCardHelper;

/**
 * This class receives events from Calendar and refreshes the calendar card data.
 */
public class CalendarAgendaReceiver extends BroadcastReceiver {
	private static final String TAG = CalendarAgendaReceiver.class.getSimpleName();

	public CalendarAgendaReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "CalendarAgendaReceiver::onReceive() -- " + intent.toUri(Intent.URI_INTENT_SCHEME));

		// refresh calendar card data
		UserCardHelper.updateCardData(context, "calendar");
	}
}
