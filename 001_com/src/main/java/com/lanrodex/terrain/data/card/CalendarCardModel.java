package com.lanrodex.terrain.data.card;

import android.database.Cursor;

import com.lanrodex.dash.sdk.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Calendar Card model - wrapper for gcal card record
 */
public class CalendarCardModel implements Comparable {

	private static final String TAG = CalendarCardModel.class.getSimpleName();

	// card information
	private int id;
	private long eventId;
	private String title;
	private long beginTime;
	private String beginTimeStr;
	private long endTime;
	private String location;
	private long timestamp;
	private String allday;
	private boolean haslocation;

	/**
	 * Shown instead of a clock time when beginTime is -1.
	 */
	private static final String ALL_DAY = "All Day";

	public CalendarCardModel() {

	}

	public CalendarCardModel(Cursor cursor) {

		if (cursor == null) {
			throw new IllegalArgumentException("supplied cursor cannot be null");
		}

		Log.v(TAG, "CalendarCardModel(cursor) -- START");

		id = cursor
				.getInt(cursor.getColumnIndex("_id"));
		// event_id is read with getInt, so an id above Integer.MAX_VALUE is truncated. A null
		// column reads as 0.
		eventId = cursor.getInt(cursor
				.getColumnIndex("event_id"));

		title = cursor.getString(cursor
				.getColumnIndex("title"));

		beginTime = cursor.getLong(cursor
				.getColumnIndex("begin_time"));

		beginTimeStr = convertToDisplayDate(beginTime);

		endTime = cursor.getLong(cursor
				.getColumnIndex("end_time"));
		location = cursor.getString(cursor
				.getColumnIndex("location"));

		timestamp = cursor.getLong(cursor
				.getColumnIndex("time_stamp"));

		allday = cursor.getString(cursor
				.getColumnIndex("all_day"));

		// Counts as having a location only when it contains something other than whitespace.
		haslocation = (location != null && location.trim().length() > 0);

		Log.v(TAG, "CalendarCardModel(cursor) -- END");
	}

	/**
	 * Converts a timestamp to its display time; -1 stands for an all day event.
	 * 
	 * @return Time in hh:mm format followed by the am/pm marker.
	 */
	private String convertToDisplayDate(long timestamp) {

		String s;
		if (timestamp != -1) {

			Calendar c1 = Calendar.getInstance();
			c1.setTimeInMillis(timestamp);

			DateFormat df = new SimpleDateFormat("hh:mm");
			s = df.format(c1.getTime());

			df = new SimpleDateFormat("a");
			// The output holds an HTML span, so it is meant for HTML rendering, not plain text.
			s += "<span class='ampm'>" + df.format(c1.getTime()) + "</span>";

		} else {
			s = ALL_DAY;
		}

		return s;
	}

	/**
	 * Get datetime for beginTime
	 */
	public String getBeginTimeStr() {

		return beginTimeStr;
	}

	/**
	 * Get card record ID.
	 */

	public int getId() {

		return id;
	}

	/**
	 * Set card record ID.
	 * 
	 * @param x
	 */
	public void setId(int x) {

		id = x;
	}

	/**
	 * Get event ID.
	 */

	public long getEventId() {

		return eventId;
	}

	/**
	 * Set event record ID.
	 * 
	 * @param eId
	 */
	public void setEventId(long eId) {

		eventId = eId;
	}

	/**
	 * Get gcal card title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Set gcal card title.
	 * 
	 * @param t
	 *            Title of the card.
	 */
	public void setTitle(String t) {
		title = t;
	}

	/**
	 * Get beginTime property.
	 */
	public long getBeginTime() {
		return beginTime;
	}

	/**
	 * Set beginTime property.
	 * 
	 * @param bt
	 *            beginTime property of the card.
	 */
	public void setBeginTime(long bt) {
		beginTime = bt;
	}

	/**
	 * Get endTime property.
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * Set endTime property.
	 * 
	 * @param et
	 *            endTime property of the card.
	 */
	public void setEndTime(long et) {
		endTime = et;
	}

	/**
	 * Get location property.
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * Set location property.
	 * 
	 * @param loc
	 *            location property of the card.
	 */
	public void setLocation(String loc) {
		location = loc;
	}

	
	/**
	 * Set allDay property.
	 * 
	 * @param alld
	 *            allDay property of the card.
	 */
	public void setAllDay(String alld) {
		allday = alld;
	}

	/**
	 * Get allDay property.
	 */
	public boolean isAllDay() {
		// Only the exact string "1" counts as all day; null or any other value is false.
		return "1".equals(allday);
	}
	/**
	 * Get allday property.
	 */
	public String getAllDay() {
		return allday;
	}
	/**
	 * Get timestamp property.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Set timestamp property.
	 * 
	 * @param ts
	 *            timestamp property of the card.
	 */
	public void setTimestamp(long ts) {
		timestamp = ts;
	}

	
	/**
	 * Two events with the same lower-cased title, all-day flag and begin time give equal keys,
	 * which is how TreeSet drops duplicates coming from different calendars.
	 */
	public String getCompareKey() {

		return (title + isAllDay() + getBeginTime()).toLowerCase();
	}
	/**
	 * It returns the content of this CalendarCardModel.
	 */
	@Override
	public String toString() {
		return "id=" + id + ", " + "title=" + title + ", " + "beginTime="
				+ convertToDisplayDate(beginTime) + ", " + "endTime="
				+ convertToDisplayDate(endTime) + ", " + "allDay=" + allday
				+ ", " + "location=" + location + ", " + "haslocation="
				+ haslocation + ", " + "timestamp=" + timestamp;
	}


    @Override
    public int compareTo(Object another) {
        CalendarCardModel rhs = (CalendarCardModel) another;

        int ret = 0;
        // `this` is never null, so only the rhs == null case can return -1. A null argument
        // reaches this point only through the cast, and calling getCompareKey on it would throw.
        if (this == null && rhs == null) {
            ret = 0;
        } else if ((this == null && rhs != null) || (rhs == null && this != null)) {
            ret = -1;
        } else if (this.getCompareKey().compareTo(rhs.getCompareKey()) != 0) {
            // equal keys are the same event; otherwise order by begin time, then by key
            ret = this.getBeginTime() < rhs.getBeginTime() ? -1
                    : (this.getBeginTime() > rhs.getBeginTime() ? 1
                    : this.getCompareKey().compareTo(rhs.getCompareKey()));
        }
        return ret;
    }

}
