/*
 * Replaces a stored card's data with HTML carried by a broadcast. The card id comes from
 * EXTRA_TEXT and the HTML from a namespaced extra. The card is loaded by id, given the new data,
 * and written back through UserCardHelper.updateCard. The card_type extra is only logged.
 */
package com.lanrodex.terrain.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.cards.UserCardHelper;
import com.lanrodex.terrain.data.card.UserCardModel;

/**
 * This receiver updates a user card from the broadcast intent.
 * The card_id is taken from Intent.EXTRA_TEXT, and the card's html data block in the database
 * is replaced with the html string provided in the intent.
 */
public class ExternalNativeCardReceiver extends BroadcastReceiver {
	private static final String TAG = ExternalNativeCardReceiver.class.getSimpleName();

    public ExternalNativeCardReceiver() {	
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "DASH_SERVICE: NATIVE: ExternalNativeCardReceiver::onReceive() -- START");

        String cardId = intent
                .getStringExtra(Intent.EXTRA_TEXT);

		String cardType = intent.getExtras().getString("com.torvorio.card.external.card_type");
		String html = intent.getExtras().getString("com.torvorio.card.external.html");

		Log.d(TAG, "DASH_SERVICE: NATIVE: ExternalNativeCardReceiver::onReceive() -- " + "cardType=" + cardType + ", cardId=" + cardId + ", html=" + html);
		// Precondition: the id must name an existing card, because the returned model is used
		// without a check.
		UserCardModel usercard = UserCardHelper.getUserCard(context, cardId);

		usercard.setData(html);
		UserCardHelper.updateCard(context, usercard, false);
		Log.d(TAG, "DASH_SERVICE: NATIVE: ExternalNativeCardReceiver::onReceive() -- END");
	}
}
