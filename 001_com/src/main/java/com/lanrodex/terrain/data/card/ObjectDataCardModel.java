/*
 * Holds one object data card row in memory: id, type, key, data text and timestamp. The cursor
 * constructor copies values from the cursor's current row, so the caller must position the cursor
 * before constructing. The no-argument constructor plus setters builds a model for insertion,
 * after which the data access layer sets the id.
 */
package com.lanrodex.terrain.data.card;

import android.database.Cursor;

import com.lanrodex.dash.sdk.Log;

public class ObjectDataCardModel
{
	private static final String TAG = ObjectDataCardModel.class.getSimpleName();
	
	private int mId;
	private String mCardType;
	private String mCardKey;
	private String mData;
	private long mTimestamp;
	
	public ObjectDataCardModel() {}
	
	public ObjectDataCardModel(Cursor c)
	{
		if (c == null)
			throw new IllegalArgumentException("supplied cursor cannot be null");
		
		Log.d(TAG, "CalendarCardModel(cursor) -- START");
		
		// Column indexes are looked up by name on each construction, so the order of columns in
		// the query's projection does not matter.
		this.mId = c.getInt(c.getColumnIndex(UserCardContract.UserCard._ID));
		this.mCardType = c.getString(c.getColumnIndex("card_type"));
		this.mCardKey = c.getString(c.getColumnIndex(UserCardContract.UserCard.CARD_ID));
		this.mData = c.getString(c.getColumnIndex(UserCardContract.UserCard.CARD_DATA));
		this.mTimestamp = c.getLong(c.getColumnIndex("time_stamp"));
		
		Log.d(TAG, "CalendarCardModel(cursor) -- END");
	}
	
	public int getId()
	{
		return mId;
	}
	
	public void setId(int id)
	{
		this.mId = id;
	}
	
	public String getCardType()
	{
		return mCardType;
	}
	
	public void setCardType(String cardType)
	{
		this.mCardType = cardType;
	}
	
	public String getCardKey()
	{
		return mCardKey;
	}
	
	public void setCardKey(String cardKey)
	{
		this.mCardKey = cardKey;
	}
	
	public String getData()
	{
		return this.mData;
	}
	
	public void setData(String data)
	{
		this.mData = data;
	}
	
	public long getTimestamp()
	{
		return mTimestamp;
	}
	
	public void setTimestamp(long ts)
	{
		this.mTimestamp = ts;
	}

	/**
	 * The card key is left out of this text, so log lines built from it show only id, type, data
	 * and timestamp.
	 */
	@Override
	public String toString() {
		return "mId=" + mId
				+ ", mCardType=" + mCardType
				+ ", mData=" + mData
				+ ", mTimestamp=" + mTimestamp;
	}
	
	
}
