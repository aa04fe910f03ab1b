/*
 * Exercises the data-access classes against the content providers inside Robolectric: user cards,
 * calendar cards, search history, the app list and app search results, analytics events, and the
 * providers' checks on projections. Each test writes through a Dal class and reads back either
 * through the same class or straight from the ContentResolver, so the assertions cover both the
 * model mapping and the columns the provider stores. The AppDal test polls with TestSupport.await
 * instead of reading once after each write.
 */
package com.lanrodex.terrain.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanrodex.dash.sdk.location.LocationUtils;
import com.lanrodex.terrain.data.card.CalendarCardDal;
import com.lanrodex.terrain.data.card.CalendarCardModel;
import com.lanrodex.terrain.data.card.CardContentProvider;
import com.lanrodex.terrain.data.card.UserCardDal;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.lanrodex.terrain.store.NativeCardStoreActivity;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torvorio.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void userCardsAreCreatedReadUpdatedAndDeleted() throws Exception {
        UserCardModel card = new UserCardModel("Clock", "clock");
        card.setCard_id("c1");
        card.setNative(true);
        // The row is keyed by the card id c1 set above, which every later read and the deletion
        // use.
        UserCardDal.createCardEntry(mContext, card);

        UserCardModel stored = UserCardDal.getUserCard(mContext, "c1");
        assertEquals("Clock", stored.getTitle());
        assertTrue(stored.isNative());
        // A store card parsed from JSON the way the store builds it; hasStoreCard is expected to
        // find the stored clock card for it while the card exists and not after it is deleted.
        NativeCardStoreActivity.StoreCard clock = new ObjectMapper()
                .readValue("{\"type\":\"clock\",\"title\":\"Clock\"}", NativeCardStoreActivity.StoreCard.class);
        assertTrue(UserCardDal.hasStoreCard(mContext, clock));

        stored.setTitle("World clock");
        stored.setNative(false);
        // The stored copy is changed and written back, so both the title and the native flag must
        // round-trip through the update.
        UserCardDal.updateCard(mContext, stored, false);
        UserCardModel updated = UserCardDal.getUserCard(mContext, "c1");
        assertEquals("World clock", updated.getTitle());
        assertFalse(updated.isNative());

        UserCardDal.deleteCard(mContext, updated, false);
        // After deletion getUserCard returns null rather than throwing, which is what the
        // assertion depends on.
        assertNull(UserCardDal.getUserCard(mContext, "c1"));
        assertFalse(UserCardDal.hasStoreCard(mContext, clock));
    }

    @Test
    public void calendarCardsKeepTheirEventId() {
        CalendarCardModel event = new CalendarCardModel();
        event.setEventId(4242L);
        event.setTitle("Dentist");
        event.setBeginTime(1000L);
        event.setEndTime(2000L);
        // All-day is stored as the string "0", not as a boolean.
        event.setAllDay("0");
        // createCardEntry returns the new row id, which is the only handle used to read the event
        // back.
        int id = CalendarCardDal.createCardEntry(mContext, event);

        CalendarCardModel stored = CalendarCardDal.getCalendarCardById(mContext, id);
        assertEquals(4242L, stored.getEventId());
        assertEquals("Dentist", stored.getTitle());
    }

    @Test
    public void searchHistoryKeepsOneRowPerAppContactAndQuery() {
        // Three kinds of result share one table; the type column tells them apart, 1 for an app, 2
        // for a contact and 3 for an extra query, as the expected rows below show.
        SearchResultDal.createSearchResult(mContext, new AppModel("com.example.mail", "com.example.mail.Inbox", "Mail", ""));
        SearchResultDal.createSearchResult(mContext, new ContactSearchResultModel(7, "Ada", "555-0101", 2, null, "ada"));
        SearchResultDal.createSearchResult(mContext, new ExtraSearchModel(1, "pizza"));
        // The same app, number and query again replace their rows.
        SearchResultDal.createSearchResult(mContext, new AppModel("com.example.mail", "com.example.mail.Inbox", "Mail", ""));
        // Only the name differs from the first contact entry, so the expected row showing Ada L.
        // proves the later row replaced the earlier one rather than being dropped.
        SearchResultDal.createSearchResult(mContext, new ContactSearchResultModel(7, "Ada L.", "555-0101", 2, null, "ada"));
        SearchResultDal.createSearchResult(mContext, new ExtraSearchModel(1, "pizza"));

        List<String> rows = new ArrayList<String>();
        // Sorting by _id fixes the row order; the expected list relies on the kinds being written
        // app, contact, query in both rounds.
        try (Cursor c = mContext.getContentResolver().query(TerrainContentProvider.SEARCH_RESULT_URI, null, null, null, "_id")) {
            while (c.moveToNext()) {
                // field_3_text holds the package name for an app, the display name for a contact
                // and the query text for an extra search, per the expected values.
                rows.add(c.getString(c.getColumnIndex("type")) + ":" + c.getString(c.getColumnIndex("field_3_text")));
            }
        }
        // Three rows, not six: each repeated entry left exactly one row.
        assertEquals(List.of("1:com.example.mail", "2:Ada L.", "3:pizza"), rows);

        // deleteSearchResults clears every kind at once, leaving the cursor empty.
        SearchResultDal.deleteSearchResults(mContext);
        try (Cursor c = mContext.getContentResolver().query(TerrainContentProvider.SEARCH_RESULT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void theAppListAndAppResultsAreStoredAndReplaced() throws Exception {
        AppDal.createApp(mContext, new AppModel("com.example.mail", "com.example.mail.Inbox", "Mail", "email"));
        AppDal.createApp(mContext, new AppModel("com.example.maps", "com.example.maps.Map", "Maps", ""));
        // The count is polled rather than read right after the two creates.
        TestSupport.await(() -> AppDal.getAllApps(mContext).size() == 2);
        // Deletion is by package name, leaving the Mail entry as the only app.
        AppDal.deleteApp(mContext, "com.example.maps");
        TestSupport.await(() -> AppDal.getAllApps(mContext).size() == 1);
        assertEquals("Mail", AppDal.getAllApps(mContext).get(0).getAppLabel());

        // Creating a result for the same app twice keeps one row: only one result remains, it
        // carries the second id, and looking up the first id yields null.
        int first = AppSearchResultDal.createAppSearchResult(mContext, new AppModel("com.example.mail", "com.example.mail.Inbox", "Mail", ""));
        int second = AppSearchResultDal.createAppSearchResult(mContext, new AppModel("com.example.mail", "com.example.mail.Inbox", "Mail", ""));
        List<AppModel> results = AppSearchResultDal.getAllAppSearchResults(mContext);
        assertEquals(1, results.size());
        assertEquals(second, results.get(0).getId());
        assertEquals(null, AppSearchResultDal.getAppSearchResultById(mContext, first));
    }

    @Test
    public void analyticsEventsAreStoredCountedAndPurged() throws Exception {
        ContentValues values = new ContentValues();
        values.put("eventtype", "onClick");
        values.put("activity", "Mail");
        values.put("package_name", "com.example.mail");
        values.put("udid", "device-1");
        values.put("lat", 40.7);
        values.put("long", -74.0);
        // The model is built from raw ContentValues, so the keys must be column names, lat and
        // long here; the returned id is used for the read below.
        int id = AnalyticsEventDal.createAnalyticsEvent(mContext, new AnalyticsEventModel(values));

        AnalyticsEventModel stored = AnalyticsEventDal.getAnalyticsEventById(mContext, id);
        assertEquals("com.example.mail", stored.getPackageName());
        // The count sees exactly the one event just stored.
        assertEquals(1, AnalyticsEventDal.getAnalyticsEventCount(mContext, true));
        // The event goes with the place where it was stored, not the device's later one.
        LocationUtils.saveLocation(mContext, 48.85, 2.35);
        // The batch carries the device id once at the top as udid and each event under logs, with
        // the long column sent as lon.
        JSONObject batch = AnalyticsEventDal.getAnalyticsEventsJSON(mContext);
        assertEquals("device-1", batch.optString("udid"));
        assertEquals(40.7, batch.getJSONArray("logs").getJSONObject(0).getDouble("lat"), 1e-9);
        assertEquals(-74.0, batch.getJSONArray("logs").getJSONObject(0).getDouble("lon"), 1e-9);

        // deleteAnalyticsEvents returns how many rows it removed, one here, after which the count
        // is zero.
        assertEquals(1, AnalyticsEventDal.deleteAnalyticsEvents(mContext));
        assertEquals(0, AnalyticsEventDal.getAnalyticsEventCount(mContext, true));
    }

    @Test
    public void projectionsMustNameKnownColumns() {
        // A null projection asks for all columns and is accepted by the provider.
        try (Cursor all = mContext.getContentResolver().query(TerrainContentProvider.APP_URI, null, null, null, null)) {
            assertNotNull(all);
        }
        try (Cursor titles = mContext.getContentResolver().query(CardContentProvider.USER_CARD_URI, new String[] {"title"}, null, null, null)) {
            assertNotNull(titles);
        }
        // An empty projection and an unknown column name must each be rejected with
        // IllegalArgumentException by both providers; fail is reached only if query returns
        // normally.
        String[][] refused = {new String[0], {"no_such_column"}};
        for (String[] projection : refused) {
            for (android.net.Uri uri : new android.net.Uri[] {TerrainContentProvider.APP_URI, CardContentProvider.USER_CARD_URI}) {
                try {
                    mContext.getContentResolver().query(uri, projection, null, null, null).close();
                    fail("projection accepted for " + uri);
                } catch (IllegalArgumentException expected) {
                }
            }
        }
    }
}
