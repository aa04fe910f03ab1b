/*
 * Shared names that tie the card broadcast protocol together. TerrainBase puts these actions and
 * extra keys on its intents. TerrainEventData uses the card keys inside its parcel bundle. The
 * shared-prefs name and card keys also hold the saved card meta.
 */
package com.torvorio.nativesdk;

public class Constants {
	public static final String SHARED_PREFS                          = "com.torvorio.card.external.shared_prefs";

	// request types
	public static final String REQUEST_TYPE                          = "request_type";
	/**
	 * Values 1 and 2 match TerrainBroadcastReceiver.REQUEST_TYPE_HTML and
	 * REQUEST_TYPE_EVENT_HANDLED, which are what the senders actually put under this key.
	 */
	public static final int REQUEST_TYPE_LOAD_DATA                   = 1;	// Terrain requesting card to dynamically load data for card
	public static final int REQUEST_TYPE_ON_CLICK                    = 2;	// Terrain forwarding a click event for a card registered handler

	public static final String ACTION_EXT_CARD_CALLBACK              = "com.torvorio.card.external.action.CALLBACK";
	public static final String ACTION_EXT_CARD_DISPATCH              = "com.torvorio.card.external.action.DISPATCH";
	public static final String EXT_CARD_KEY_EVENT_DATA               = "com.torvorio.card.external.events";
	public static final String EXT_CARD_KEY_CMD                      = "com.torvorio.card.external.cmd";
	/**
	 * Serves both as a bundle key in TerrainEventData and as a shared-prefs key in TerrainBase, as
	 * does the card type key below.
	 */
	public static final String EXT_CARD_KEY_CARD_ID                  = "com.torvorio.card.external.card_id";
	public static final String EXT_CARD_KEY_CARD_TYPE                = "com.torvorio.card.external.card_type";
	public static final String EXT_CARD_KEY_ARGS                     = "com.torvorio.card.external.args";
	public static final String EXT_CARD_KEY_HTML                     = "com.torvorio.card.external.html";
	public static final String EXT_CARD_KEY_TEMPLATE                 = "com.torvorio.card.external.template";
}
