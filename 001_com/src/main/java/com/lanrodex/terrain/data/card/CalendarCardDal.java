/*
 * Builds today's agenda from the device calendar provider and mirrors it into the card table
 * behind CardContentProvider.CALENDAR_CARD_URI. fetchCalendarAgenda drives the flow:
 * getUserCalendars reads each visible calendar, and getCalEvents queries each calendar's instances
 * in a window widened by a day on each side, shifts all-day events by a time-zone delta and keeps
 * those starting within today. The gathered models are written after the table is cleared, and a
 * change notification tells observers to reload. getAllCardEvents and getCalendarCardById read the
 * rows back as CalendarCardModel objects, and every method is static, keeping no state between
 * calls.
 */
package com.lanrodex.terrain.data.card;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Instances;

import com.lanrodex.dash.sdk.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Calendar card DAO - manages calendar data
 */
public class CalendarCardDal {

    private static final String TAG = CalendarCardDal.class.getSimpleName();

    /**
     * Entry order fixes the PROJ_USERCAL_* indices below; reordering entries without updating
     * those constants makes getUserCalendars read the wrong columns.
     */
    public static final String[] USERCAL_PROJECTION = new String[] {
        Calendars._ID,                           // 0
        Calendars.ACCOUNT_NAME,                  // 1 -- account name
        Calendars.CALENDAR_DISPLAY_NAME,         // 2 -- display name
        Calendars.OWNER_ACCOUNT                  // 3 -- owner name
    };

    private static final int PROJ_USERCAL_ID_INDEX = 0;
    private static final int PROJ_USERCAL_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJ_USERCAL_DISPLAY_NAME_INDEX = 2;
    private static final int PROJ_USERCAL_OWNER_ACCOUNT_INDEX = 3;

    /**
     * The PROJ_INSTANCE_* constants read this array by position, so EVENT_TIMEZONE, the seventh
     * entry, is index 6.
     */
    public static final String[] INSTANCE_PROJECTION = new String[] {
        Instances.EVENT_ID,      // 0
        Instances.BEGIN,         // 1
        Instances.TITLE,         // 2
        Instances.END,           // 3
        Instances.EVENT_LOCATION,// 4
        Instances.ALL_DAY,       // 5
        Instances.EVENT_TIMEZONE,
    };

    // The indices for the projection array above.
    private static final int PROJ_INSTANCE_ID_INDEX = 0;
    private static final int PROJ_INSTANCE_BEGIN_INDEX = 1;
    private static final int PROJ_INSTANCE_TITLE_INDEX = 2;
    private static final int PROJ_INSTANCE_END_INDEX = 3;
    private static final int PROJ_INSTANCE_EVENT_LOC_INDEX = 4;
    private static final int PROJ_INSTANCE_ALL_DAY_INDEX = 5;
    private static final int PROJ_INSTANCE_TIMEZONE_INDEX = 6;


    /**
     * Holds one visible calendar's identity plus the events getCalEvents kept for it today; its
     * fields are filled only by getUserCalendars, so an instance created elsewhere returns null
     * from getEvents.
     */
    public static class UserCalendar {
        private long mCalId;
        private String mDisplayName = null;
        private String mAccountName = null;
        private String mOwnerName = null;

        private List<CalendarCardModel> mEvents;

        public long getCalId() {
            return mCalId;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public String getAccountName() {
            return mAccountName;
        }

        public String getOwnerName() {
            return mOwnerName;
        }

        public List<CalendarCardModel> getEvents() {
            return mEvents;
        }
    }

    /**
     * Saves calendar card record to db
     *
     * @param context   Context to subsystems.
     * @param card   A card to be saved in db.
     *
     * @return Id of the saved card record; -1 if unableto save record.
     */
    public static int createCardEntry(Context context, CalendarCardModel card) {

        Log.d(TAG, "createCardEntry() -- START: creating a new calendar card record:\n"
                + card);

        int cardId = -1;

        // store card entry to CALENDAR_CARD_URI
        ContentValues values = new ContentValues();
        values.put("event_id", card.getEventId());
        values.put("title", card.getTitle());
        values.put("begin_time", card.getBeginTime());
        values.put("end_time", card.getEndTime());
        values.put("location", card.getLocation());
        // time_stamp records when the row was written, not any event time.
        values.put("time_stamp", System.currentTimeMillis());
        // all_day keeps the provider's raw string flag, such as "1", which
        // CalendarCardModel.isAllDay later compares against.
        values.put("all_day", card.getAllDay());

        Uri calCardUri = context.getContentResolver().insert(
                CardContentProvider.CALENDAR_CARD_URI, values);

        if (calCardUri != null) {

            // The new row id is parsed from the returned URI's last path segment, and
            // Integer.parseInt throws NumberFormatException if that segment is not a decimal int.
            // The id is written back into the card so the caller's object matches its row.
            cardId = Integer.parseInt(calCardUri.getLastPathSegment());
            card.setId(cardId);

            Log.d(TAG, "createCardEntry() -- OK: inserted new calendar card record");
        } else {
            Log.e(TAG, "createCardEntry() -- ERROR: failed to insert new calendar card record");
        }

        Log.d(TAG, "createCardEntry() -- END: cardId=" + cardId);
        return cardId;
    }

    /**
     * Getting calendar card model by id
     *
     * @param context Context context to subsystems.
     * @param cardId Id of the calendar card.
     *
     * @return Instance of a gCalendar card model with the supplied id cardId.
     */
    public static CalendarCardModel getCalendarCardById(Context context, int cardId) {

        // Unlike the write methods, the read methods reject a null context up front with
        // IllegalArgumentException.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        Log.d(TAG, "getCalendarCardById() -- START: cardId=" + cardId);

        CalendarCardModel card = null;

        Cursor cursor = context.getContentResolver().query(
                CardContentProvider.CALENDAR_CARD_URI,
                null, // retrieving all columns
                "_id = ?",
                new String[] { cardId + "" },
                null);

        if (cursor != null) {
            // Only the first matching row is used; with no match the method returns null, which
            // callers must handle.
            if (cursor.moveToFirst()) {
                Log.d(TAG, "getCardById() -- @@@ FOUND CALENDAR CARD RECORD @@@");
                card = new CalendarCardModel(cursor);
            }
            // The close sits inside the null check, so a null cursor from the provider simply
            // yields a null card.
            cursor.close();
        }

        Log.d(TAG, "getCalendarCardById() -- END: card record is "
                + (card != null ? "not null" : "null"));

        return card;
    }

    /**
     * Deletes all records from table.
     *
     * @param context   Context to subsystems.
     *
     * @return The number of rows deleted.
     */
    public static int clearCalendarAgenda(Context context) {

        Log.d(TAG, "clearCalendarAgenda() -- START");

        // A null selection deletes every row at CALENDAR_CARD_URI; the count is whatever the
        // provider's delete reports.
        int numDeleted = context.getContentResolver().delete(
                CardContentProvider.CALENDAR_CARD_URI, null, null);

        Log.d(TAG, "clearCalendarAgenda() -- END: numDeleted=" + numDeleted);

        return numDeleted;
    }

    /**
     * Retrieve a calendar agenda: clear old and get fresh entries from gCal
     * and save them to the table.
     *
     * @param context Context to subsystems.
     *
     * @return # of calendar events fetched
     */
    public static int fetchCalendarAgenda(Context context) {

        Log.d(TAG, "fetchCalendarAgenda() -- START");

        // Each UserCalendar already carries its events because getUserCalendars calls getCalEvents
        // per calendar, so all provider queries finish before the card table is touched.
        List<UserCalendar> userCals = getUserCalendars(context);

        List<CalendarCardModel> calEvents = new ArrayList<CalendarCardModel>();
        for (UserCalendar cal : userCals)
        {
            calEvents.addAll(cal.getEvents());
        }

        int numEvents = calEvents.size();
        // The table is cleared after gathering and regardless of the count, so an empty agenda
        // still removes the previous rows; with 0 events the table ends up empty rather than
        // stale.
        clearCalendarAgenda(context);
        if (numEvents > 0) {
            Log.d(TAG, "fetchCalendarAgenda() -- persisting events count " + numEvents);
            Iterator<CalendarCardModel> eventsIt = calEvents.iterator();
            while (eventsIt.hasNext()) {
                CalendarCardModel event = eventsIt.next();
                // The id each insert returns is ignored, and a failed insert is only logged inside
                // createCardEntry, so numEvents counts events fetched, not rows stored.
                createCardEntry(context, event);
            }
        } else {
            Log.d(TAG, "fetchCalendarAgenda() -- no events.");
        }

        // notifying observer that new data is available

        Log.d(TAG, "fetchCalendarAgenda() -- data updated, notifying observer(s)..");
        // Passing null excludes no observer, so every content observer registered on the URI hears
        // about the clear and the inserts together, once.
        context.getContentResolver().notifyChange(CardContentProvider.CALENDAR_CARD_URI, null);

        Log.d(TAG, "fetchCalendarAgenda() -- END: numEvents=" + numEvents);
        return numEvents;
    }


    /**
     * Returns one UserCalendar per visible calendar row, each with its events for today already
     * attached; a null cursor yields an empty list.
     */
    public static List<UserCalendar> getUserCalendars(Context context) {

        Log.d(TAG, "getUserCalendars() -- START");

        List<UserCalendar> cals = new ArrayList<UserCalendar>();

        ContentResolver resolver = context.getContentResolver();
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        // Only calendars marked visible are read; the clause has no placeholders, so selectionArgs
        // stays null.
        String selection = "(" + Calendars.VISIBLE + " = 1)";
        String []selectionArgs = null;
        Cursor cursor = resolver.query(uri, USERCAL_PROJECTION, selection, selectionArgs, null);
        if (cursor != null) {

            while (cursor.moveToNext()) {
                UserCalendar userCal = new UserCalendar();
                userCal.mCalId = cursor.getLong(PROJ_USERCAL_ID_INDEX);
                userCal.mDisplayName = cursor.getString(PROJ_USERCAL_DISPLAY_NAME_INDEX);
                userCal.mAccountName = cursor.getString(PROJ_USERCAL_ACCOUNT_NAME_INDEX);
                userCal.mOwnerName = cursor.getString(PROJ_USERCAL_OWNER_ACCOUNT_INDEX);

                Log.d(TAG, "getUserCalendars() -- "
                            + "calId="         + userCal.mCalId
                            + ", displayName=" + userCal.mDisplayName
                            + ", accountName="  + userCal.mAccountName
                            + ", ownerName="    + userCal.mOwnerName);

                // Events are fetched inside the loop, so each calendar's instance query runs while
                // the calendars cursor is still open.
                userCal.mEvents = getCalEvents(resolver, userCal.mCalId);

                cals.add(userCal);
            }
            cursor.close();
        }

        Log.d(TAG, "getUserCalendars() -- END: cals.size = " + cals.size());
        return cals;
    }

    /**
     * @return  Epoch value of 00:00:00 today (in ms)
     */
    private static long getStartTimeToday() {

        // Calendar.getInstance uses the default time zone and the current time, so the result is
        // local midnight; on a device at UTC+2 this is 22:00 UTC of the previous day.
        Calendar beginTime = Calendar.getInstance();
        beginTime.set(Calendar.HOUR_OF_DAY, 00);
        beginTime.set(Calendar.MINUTE, 00);
        beginTime.set(Calendar.SECOND, 00);
        beginTime.set(Calendar.MILLISECOND, 0);

        long startMillis = beginTime.getTimeInMillis();
        return startMillis;
    }

    /**
     * The last millisecond of local today; getCalEvents keeps a begin time equal to this value,
     * since it skips only begin times greater than it.
     */
    private static long getEndTimeToday() {
        // End of today (23:59:59.999)

        Calendar endTime = Calendar.getInstance();
        endTime.set(Calendar.HOUR_OF_DAY, 23);
        endTime.set(Calendar.MINUTE, 59);
        endTime.set(Calendar.SECOND, 59);
        endTime.set(Calendar.MILLISECOND, 999);

        long endMillis = endTime.getTimeInMillis();
        return endMillis;
    }

    /**
     * Queries one calendar's instances around today and returns models for those whose adjusted
     * begin falls between local midnight and the end of today, with all-day events given begin
     * time -1.
     */
    public static List<CalendarCardModel> getCalEvents(ContentResolver resolver, long calId) {

        Log.d(TAG, "getCalEvents() -- START");

        List<CalendarCardModel> events = new ArrayList<CalendarCardModel>();

        // For now the start time and end time are set to 00:00:00 and 23:59:59

        long startMillis = getStartTimeToday();
        long endMillis   = getEndTimeToday();

        // The formatter is used only for log output and plays no part in the filtering.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a - MM/dd/yyyy",
                Locale.US);
        Log.d(TAG,
                "getCalEvents() -- start=" + startMillis + " / "
                        + sdf.format(startMillis) + ", end=" + endMillis + "/"
                        + sdf.format(endMillis));


        // Construct the query with the desired date range.
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();

        // Widen the queried range by 24 hours on each side
        ContentUris.appendId(builder, startMillis - 24 * 60 * 60 * 1000);
        // The Instances URI takes its begin and end millis as path segments. Widening by
        // 86,400,000 ms on each side means events that only land in today after the all-day shift
        // below are still returned, and the begin checks later narrow the result back to today.
        ContentUris.appendId(builder, endMillis + 24 * 60 * 60 * 1000);

        // Submit the query, leaving out declined events
        String selection = Instances.CALENDAR_ID + " = ? AND " + Instances.SELF_ATTENDEE_STATUS + " != ?";
        // The declined status is passed as its integer code in string form, so only instances
        // whose own attendee status equals that code are left out.
        String selectionArgs[] = { Long.toString(calId), String.valueOf(Attendees.ATTENDEE_STATUS_DECLINED) };

        Cursor cursor = resolver.query(builder.build(), INSTANCE_PROJECTION, selection, selectionArgs, null);

        if (cursor != null) {

            while (cursor.moveToNext()) {
                long eventId = cursor.getLong(PROJ_INSTANCE_ID_INDEX);
                long beginVal = cursor.getLong(PROJ_INSTANCE_BEGIN_INDEX);
                String title = cursor.getString(PROJ_INSTANCE_TITLE_INDEX);
                // ALL_DAY is read as a string and compared with "1" below, so the provider's
                // integer flag 1 arrives as the text "1".
                String allDayStr = cursor.getString(PROJ_INSTANCE_ALL_DAY_INDEX);
                String location = cursor.getString(PROJ_INSTANCE_EVENT_LOC_INDEX);
                long endVal = cursor.getLong(PROJ_INSTANCE_END_INDEX);
                String timezone = cursor.getString(PROJ_INSTANCE_TIMEZONE_INDEX);

                // A missing event time zone falls back to the device zone, which makes tzDelta
                // zero for that event.
                if (timezone == null) {
                    Log.e(TAG, "getCalEvents: Timezone is null from the calendar entry, defaulting to local timezone " + timezone);
                    timezone = TimeZone.getDefault().getID();
                }

                Log.d(TAG, "getCalEvents: timezone: " + timezone + ", default timezone is " + TimeZone.getDefault().getID());
                Log.v(TAG, "getCalEvents: ROW: " + sdf.format(beginVal) + ", " + DatabaseUtils.dumpCurrentRowToString(cursor) + "allDayStr=" + allDayStr);
                Log.d(TAG, "getCalEvents: Checking event " + title + " / " + sdf.format(beginVal) + " " + timezone + ", endTime=" + sdf.format(endVal));

                long curTime = System.currentTimeMillis();
                TimeZone localTimezone = TimeZone.getDefault();
                // Offsets are taken at the current instant, not at the event's time, so the delta
                // reflects whichever daylight-saving state applies now.
                int localTzOffset = localTimezone.getOffset(curTime);
                int eventTzOffset = localTzOffset;

                // if the timezone as retrieved from the calendar is not null, use it.
                if (TimeZone.getTimeZone(timezone) != null) {
                    eventTzOffset = TimeZone.getTimeZone(timezone).getOffset(curTime);
                }
                // With an event zone of UTC (offset 0) on a device at UTC-5 (offset -18,000,000),
                // tzDelta = 0 - (-18,000,000) = +18,000,000 ms, i.e. plus five hours.
                int tzDelta = eventTzOffset - localTzOffset;

                Log.v(TAG, "getCalEvents: TZ " + title + ", Before: beginVal: " + sdf.format(beginVal)+ ", endVal: " + sdf.format(endVal));
                Log.v(TAG, "getCalEvents: eventTzOffset: " + eventTzOffset + ", localTzOffset: " + localTzOffset + ", tzDelta: " + tzDelta + ", title=" + title + ", timezone=" + timezone);

                Log.v(TAG, "getCalEvents: TZ " + title + ", After: beginVal: " + sdf.format(beginVal)+ ", endVal: " + sdf.format(endVal));

                Log.d(TAG, "getCalEvents: timezone=" + timezone + ", endVal=" + endVal + ", beginVal=" + beginVal + ", duration=" + (endVal - beginVal));
                // If the ALL_DAY flag is set, then it is a full day event,
                // and only then is it shifted by the timezone difference.
                if (allDayStr != null && allDayStr.equals("1")) {
                    Log.d(TAG, "FULL DAY EVENT " + title + ", beginVal=" + sdf.format(beginVal) + ", timezone=" + timezone);
                    // Continuing the example, an all-day start of 00:00 UTC, which is 19:00 local
                    // the day before, becomes 05:00 UTC, i.e. 00:00 local, so the today filter
                    // below accepts it.
                    beginVal += tzDelta;
                    endVal += tzDelta;
                }

                // Disregard events which start before today
                if (beginVal < startMillis) {
                    Log.d(TAG, "getCalEvents: SKIPPING Event: " + title + " / " + sdf.format(beginVal)+ " is before today, skipping it.");
                    continue;
                }

                // Disregard events which start later than today
                if (beginVal > endMillis) {
                    Log.d(TAG, "getCalEvents: SKIPPING Event: " + title + " / " + sdf.format(beginVal)+ " is after today, skipping it.");
                    continue;
                }

                if (location == null) {
                    // Null locations become empty strings, so rows written by fetchCalendarAgenda
                    // never hold a null location.
                    location = "";
                }

                CalendarCardModel event = new CalendarCardModel();

                event.setTitle(title);
                event.setEventId(eventId);
                event.setAllDay(allDayStr);
                event.setLocation(location);

                if (allDayStr != null && allDayStr.equals("1")) {

                    // -1 is the marker CalendarCardModel's display conversion shows as "All Day",
                    // and it also sorts all-day events ahead of timed ones by begin time.
                    event.setBeginTime(-1);

                } else {
                    event.setBeginTime(beginVal);

                }

                Log.d(TAG,
                        "getCalEvents() -------------- ADDING eventId=" + eventId
                                + ", title=" + title + ", beginDateStr="
                                + sdf.format(beginVal) + ", endDateStr="
                                + sdf.format(endVal));

                // For all-day events the stored end is the shifted value while the begin is the -1
                // marker; timed events keep both provider values unchanged.
                event.setEndTime(endVal);
                events.add(event);
            }
            cursor.close();
        }

        Log.d(TAG, "getCalEvents() -- END: events.size = " + events.size());
        return events;
    }

    /**
     * Gets all calendar card records in the table ordered by time ASC
     *
     * @param context Context to subsystems.
     *
     * @return Set<CalendarCardModel> set of all gCalendar cards in the table
     */
    public static Set<CalendarCardModel> getAllCardEvents(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        Log.d(TAG, "getAllCardEvents() -- START");


        // The TreeSet orders by CalendarCardModel.compareTo, so rows with equal compare keys
        // (lower-cased title, all-day flag and begin time) collapse into one; the same meeting
        // found in two calendars yields a single card.
        Set<CalendarCardModel> events = new TreeSet<CalendarCardModel>();

        Cursor cursor = context.getContentResolver().query(
                CardContentProvider.CALENDAR_CARD_URI,
                null, // retrieving all columns
                null, // SELECTION
                null, // SELECTION ARGS
                "begin_time ASC");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                CalendarCardModel event = new CalendarCardModel(cursor);

                Log.v(TAG, "getAllCardEvents() -- adding " + event);
                events.add(event);
            }

            cursor.close();
        }

        Log.d(TAG, "getAllCardEvents() -- END: # of records = " + events.size());

        return events;
    }

}
