/*
 * Parcelable carrier for a card id, card type and string map. TerrainBase sends it as the
 * EXT_CARD_KEY_EVENT_DATA extra, and TerrainBroadcastReceiver.onReceive reads it back.
 * writeToParcel packs all three into one Bundle under the Constants keys, the private Parcel
 * constructor reverses that, and CREATOR is the entry point Android uses to rebuild it.
 */
package com.torvorio.nativesdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Parcelable "bundle" object for communicating appropriate (data) state
 * for both (Terrain -> Card CMD forwarding) and (Card -> Card direct comms.)
 */
public class TerrainEventData implements Parcelable {
	private HashMap<String,String> mData;
	private String mCardId;
	private String mCardType;

	/**
	 * Convenience constructor for API consumers
	 * @param cardId the cardId to send to the Android handler/receiver
	 * @param cardType the cardType to send to the Android handler/receiver
	 * @param data the HashMap of data to send
	 */
	public TerrainEventData(String cardId, String cardType, HashMap<String,String> data) {
		mCardId = cardId;
		mCardType = cardType;
		// The map is kept by reference, not copied, so later changes by the caller show through
		// get() until the object is parceled.
		mData = data;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel out, int flags) {
		final Bundle b = new Bundle();
		b.putString(Constants.EXT_CARD_KEY_CARD_ID, mCardId);
		b.putString(Constants.EXT_CARD_KEY_CARD_TYPE, mCardType);
		// The map is stored as a Serializable and read back as a HashMap; a null map stays null.
		b.putSerializable(Constants.EXT_CARD_KEY_ARGS, mData);
		out.writeBundle(b);
	}

	private TerrainEventData(Parcel in) {
		Bundle b = in.readBundle();
		mData = (HashMap<String,String>)b.getSerializable(Constants.EXT_CARD_KEY_ARGS);
		mCardId = b.getString(Constants.EXT_CARD_KEY_CARD_ID);
		mCardType = b.getString(Constants.EXT_CARD_KEY_CARD_TYPE);
	}

	public String getCardId() { return mCardId; }
	public String getCardType() {return mCardType; }
	public Map<String,String> get() { return mData; }
	/**
	 * Returns null both when the key is absent and when the object holds no map at all.
	 */
	public String get(String key) {	return mData != null ? mData.get(key) : null; }

	public static final Parcelable.Creator<TerrainEventData> CREATOR = new Parcelable.Creator<TerrainEventData>() {
		@Override public TerrainEventData createFromParcel(Parcel in) { return new TerrainEventData(in); }
		@Override public TerrainEventData[] newArray(int size) { return new TerrainEventData[size]; }
	};
}
