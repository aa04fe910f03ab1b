/*
 * Renders a calendar agenda card. loadData has CalendarCardDal fetch the agenda and keeps the
 * returned count. renderDataToTemplate reads the stored event set and today's date, and passes
 * them with an agenda height derived from that count. The count and the event set come from
 * separate calls.
 */
package com.lanrodex.terrain.cards.carddataloaders;

import android.content.Context;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.data.card.CalendarCardDal;
import com.lanrodex.terrain.data.card.CalendarCardModel;
import com.lanrodex.terrain.data.card.UserCardModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public class CalendarCardDataLoader extends AbstractCardDataLoader {
    private static final String TAG = CalendarCardDataLoader.class.getSimpleName();
    private static final int SINGLE_EVENT_HEIGHT_PX = 70;
    private int mNumEvents = 0;

    public CalendarCardDataLoader(Context context, UserCardModel card) {
        super(context, card);
    }

    @Override
    public void loadData() {
        Log.d(TAG, "loadData() -- START");
        // The count stored here drives both the height and the empty flag at render time. Before
        // the first load it is 0, so noevents is true and the height is "0".
        mNumEvents = CalendarCardDal.fetchCalendarAgenda(getContext());
        renderDataToTemplate();

    }

    @Override
    public void renderDataToTemplate() {
        Log.d(TAG, "renderDataToTemplate() -- START");
        final Set<CalendarCardModel> calEvents = CalendarCardDal.getAllCardEvents(getContext());
        // Height in pixels as text: three events give 3 * 70 = "210".
        final String height =  Integer.toString(mNumEvents * SINGLE_EVENT_HEIGHT_PX);

        final boolean noCalEvents = (mNumEvents == 0) ? true : false;
        final Date today = new Date();
        // Locale.US keeps the day and month abbreviations in English whatever the device locale.
        // The dd pattern pads single-digit days with a leading zero.
        final String dayName = new SimpleDateFormat("EEE", Locale.US).format(today);
        final String monthName = new SimpleDateFormat("MMM", Locale.US).format(today);
        final String dateNumber = new SimpleDateFormat("dd", Locale.US).format(today);
        renderTemplate(new Object() {
            String day = dayName;
            String month = monthName;
            String date = dateNumber;
            String agendaHeight = height;
            Object events = calEvents;
            boolean noevents = noCalEvents;
        });
    }

    @Override
    protected void onLoadTaskCancelled() {
    }
}
