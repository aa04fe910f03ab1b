/*
 * Exercises the search screen under Robolectric: setUp fills a stub contacts provider with three
 * phone contacts and installs three launchable apps, and each test opens SearchActivity, types
 * into its box and reads back what its result views, started intents and the search history
 * provider hold. Helpers flatten an AdapterView into the texts of every TextView its adapter
 * builds, and the history into "type:text" rows in save order. A text change takes effect only
 * once the main looper is idled, so each typed text is followed by a looper advance and, where
 * results come later, a TestSupport.await.
 */
package com.lanrodex.terrain.search;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.terrain.data.AppDal;
import com.lanrodex.terrain.data.AppModel;
import com.lanrodex.terrain.data.ContactSearchResultModel;
import com.lanrodex.terrain.data.ExtraSearchModel;
import com.lanrodex.terrain.data.SearchResultDal;
import com.lanrodex.terrain.data.TerrainContentProvider;
import com.torvorio.R;
import com.torvorio.TerrainLauncher;
import com.torvorio.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.contacts.ContactsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private SearchActivity mSearch;

    @Before
    public void setUp() {
        // A static Robolectric switch, so tearDown sets it back to false to keep it from carrying
        // into other tests.
        ShadowAlarmManager.setAutoSchedule(true);
        // The stub provider takes the ContactsContract authority, so the inserts below and the
        // app's own contact queries both reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Two names start with "Ma" and one does not; the filter tests depend on "ma" showing Mary
        // Major and Marco Polo but never Ada Lovelace.
        addContact("Mary Major", "555-0101");
        addContact("Marco Polo", "555-0102");
        addContact("Ada Lovelace", "555-0103");
        install("com.example.mail", "com.example.mail.Inbox", "Mail");
        install("com.example.maps", "com.example.maps.Map", "Maps");
        install("com.example.camera", "com.example.camera.Shoot", "Camera");
    }

    @After
    public void tearDown() {
        ShadowAlarmManager.setAutoSchedule(false);
    }

    private void addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME_PRIMARY, name);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        values.put(Phone.LOOKUP_KEY, name.toLowerCase());
        mApp.getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    private void install(String pkg, String activity, String label) {
        TestSupport.installApp(mApp, pkg, activity, label);
    }

    /** Opens search as the launcher does, and lets the app index load. */
    private void openSearch() throws Exception {
        // The "source" extra matches what the launcher's search bar sends, as the first test
        // checks.
        mSearch = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("source", "search_bar")).setup().get();
        // Advances the looper clock 11 seconds so work posted with a delay during start runs, then
        // waits until the app index holds at least the three apps installed in setUp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        TestSupport.await(() -> AppDal.getAllApps(mApp).size() >= 3);
    }

    /** Types into the search box and waits out the typing pause. */
    private void type(String text) {
        ((EditText) mSearch.findViewById(R.id.search_query_text)).setText(text);
        // Setting the text only queues the filtering; 400 ms of looper time lets it run, while
        // results built on other threads may still lag behind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static List<String> texts(AdapterView<?> list) {
        List<String> texts = new ArrayList<String>();
        // The adapter is rechecked on each pass: a null adapter yields an empty list, which the
        // tests read as no results. A null convertView makes getView build a fresh row.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), texts);
        }
        return texts;
    }

    /**
     * Depth first in child order; a TextView, buttons included, adds its text and ends the
     * descent, while other leaf views add nothing.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
        }
    }

    private List<String> history() {
        List<String> rows = new ArrayList<String>();
        // Sorting by _id gives the rows in save order, each as type:field_3_text, e.g. an app
        // launch is expected as "1:com.example.mail", a call as "2:Ada Lovelace", a web search as
        // "3:pizza".
        try (Cursor c = mApp.getContentResolver().query(TerrainContentProvider.SEARCH_RESULT_URI, null, null, null, "_id")) {
            while (c.moveToNext())
                rows.add(c.getString(c.getColumnIndex("type")) + ":" + c.getString(c.getColumnIndex("field_3_text")));
        }
        return rows;
    }

    @Test
    public void theLauncherOpensSearchFromItsBarAndAFlingUp() {
        TerrainLauncher launcher = Robolectric.buildActivity(TerrainLauncher.class).setup().visible().get();
        launcher.findViewById(R.id.qsb_search_bar).performClick();
        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("search_bar", opened.getStringExtra("source"));

        // The finger moves from y=400 to y=100 in 60 ms, 300 pixels upward, which must start
        // search again with source "fling_up".
        long t = SystemClock.uptimeMillis();
        launcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 400, 0));
        launcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 150, 250, 0));
        launcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 150, 100, 0));
        assertEquals("fling_up", shadowOf(mApp).getNextStartedActivity().getStringExtra("source"));
    }

    @Test
    public void theHistoryShowsSavedAppsContactsAndSearches() throws Exception {
        SearchResultDal.createSearchResult(mApp, new AppModel("com.example.mail", "com.example.mail.Inbox", "Mail", ""));
        SearchResultDal.createSearchResult(mApp, new ContactSearchResultModel(3, "Ada Lovelace", "555-0103", Phone.TYPE_MOBILE, null, "ada"));
        SearchResultDal.createSearchResult(mApp, new ExtraSearchModel(1, "pizza"));
        openSearch();

        List<String> shown = texts((AdapterView<?>) mSearch.findViewById(R.id.search_results_list));
        assertTrue(shown.toString(), shown.contains("Mail"));
        assertTrue(shown.toString(), shown.contains("Ada Lovelace"));
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.contains("pizza")));
    }

    @Test
    public void typingFiltersAppsAndContactsAndALongerTextNarrowsThem() throws Exception {
        openSearch();
        AdapterView<?> apps = (AdapterView<?>) mSearch.findViewById(R.id.search_results_grid);
        AdapterView<?> contacts = (AdapterView<?>) mSearch.findViewById(R.id.search_results_list);

        type("ma");
        // The two result sets fill on their own schedules, so the await covers both before the
        // plain asserts.
        TestSupport.await(() -> texts(contacts).contains("Marco Polo") && texts(apps).contains("Maps"));
        assertTrue(texts(apps).contains("Mail"));
        assertTrue(texts(contacts).contains("Mary Major"));
        assertTrue(!texts(contacts).contains("Ada Lovelace"));

        // A longer text narrows: "mail" keeps only the Mail app and matches no contact, so the
        // list must end with no adapter or an empty one.
        type("mail");
        TestSupport.await(() -> !texts(apps).contains("Maps"));
        assertEquals(List.of("Mail"), texts(apps));
        TestSupport.await(() -> contacts.getAdapter() == null || contacts.getAdapter().getCount() == 0);
    }

    @Test
    public void tappingAnAppStartsItAndKeepsItInHistory() throws Exception {
        openSearch();
        AdapterView<?> apps = (AdapterView<?>) mSearch.findViewById(R.id.search_results_grid);
        type("mail");
        TestSupport.await(() -> texts(apps).equals(List.of("Mail")));

        // Clicking the built row fires its listener as a tap would; the started intent must name
        // the app's exact package and activity.
        apps.getAdapter().getView(0, null, apps).performClick();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Inbox"), started.getComponent());
        TestSupport.await(() -> history().contains("1:com.example.mail"));
    }

    @Test
    public void aContactsCallButtonCallsIt() throws Exception {
        openSearch();
        AdapterView<?> contacts = (AdapterView<?>) mSearch.findViewById(R.id.search_results_list);
        // A tap on the search view brings up its box.
        View searchView = mSearch.findViewById(R.id.terrain_search_bar);
        searchView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap must set the bar's background to the results color; a background that is not a
        // ColorDrawable fails the cast.
        assertEquals(mSearch.getResources().getColor(R.color.search_results_background_color), ((ColorDrawable) searchView.getBackground()).getColor());
        type("ada");
        TestSupport.await(() -> texts(contacts).contains("Ada Lovelace"));

        // Only the row's call button is clicked; the call URI carries the digits of 555-0103
        // without the dash.
        contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.call_button).performClick();
        Intent call = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Uri.parse("tel:5550103"), call.getData());
        TestSupport.await(() -> history().contains("2:Ada Lovelace"));
        // After the call the search screen closes.
        TestSupport.await(() -> mSearch.isFinishing());
    }

    @Test
    public void aWebButtonSearchesTheTextAndKeepsIt() throws Exception {
        openSearch();
        type("pizza");
        mSearch.findViewById(R.id.search_google_button).performClick();
        Intent web = shadowOf(mApp).getNextStartedActivity();
        assertTrue(web.toString(), web.toUri(0).contains("pizza"));
        TestSupport.await(() -> history().contains("3:pizza"));
    }

    @Test
    public void theMapsAndStoreSearchesGetTheWholeText() throws Exception {
        openSearch();
        // The spaces and ampersand test the encoding: left unencoded, the & would end q early and
        // the receiving app would read only "fish ".
        type("fish & chips");
        mSearch.findViewById(R.id.search_maps_button).performClick();
        assertEquals("fish & chips", query(shadowOf(mApp).getNextStartedActivity()));
        mSearch.findViewById(R.id.search_playstore_button).performClick();
        assertEquals("fish & chips", query(shadowOf(mApp).getNextStartedActivity()));
    }

    /** The "q" that the app receiving the intent reads from its URI's query. */
    private static String query(Intent intent) {
        // Takes what follows the first '?' of the still-encoded part (all of it when there is
        // none, since indexOf gives -1) and reparses it under a throwaway URI so getQueryParameter
        // decodes it, e.g. x:y?q=fish%20%26%20chips gives "fish & chips".
        String ssp = intent.getData().getEncodedSchemeSpecificPart();
        return Uri.parse("q://q?" + ssp.substring(ssp.indexOf('?') + 1)).getQueryParameter("q");
    }

    @Test
    public void afterAClearedBoxTypedTextShowsItsAppsAndSpacesAloneAreAnEmptyBox() throws Exception {
        openSearch();
        AdapterView<?> apps = (AdapterView<?>) mSearch.findViewById(R.id.search_results_grid);
        AdapterView<?> list = (AdapterView<?>) mSearch.findViewById(R.id.search_results_list);
        type("ma");
        TestSupport.await(() -> texts(apps).contains("Maps") && texts(list).contains("Marco Polo"));
        // Clearing must drop the grid's adapter altogether, not merely empty it.
        type("");
        TestSupport.await(() -> apps.getAdapter() == null);

        // Spaces alone must act as an empty box: two seconds later there is still no app adapter
        // and the list shows no Ada Lovelace.
        type("   ");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(apps.getAdapter() == null && !texts(list).contains("Ada Lovelace"));

        // Repeated clear-and-retype cycles must each bring the apps and contacts back.
        for (int i = 0; i < 3; i++) {
            type("");
            type("ma");
            TestSupport.await(() -> texts(apps).contains("Maps") && texts(list).contains("Marco Polo"));
        }
    }

    @Test
    public void theAppIndexFollowsAPackageRemoval() throws Exception {
        AppDal.loadApps(mApp);
        TestSupport.await(() -> packages().contains("com.example.maps"));

        shadowOf(mApp.getPackageManager()).removePackage("com.example.maps");
        // The system delivers the removal to the receivers the manifest registers.
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", "com.example.maps", null));
        // Each receiver that getReceiversForIntent matches gets onReceive directly; only the
        // removed package may leave the APP_URI rows.
        for (android.content.BroadcastReceiver receiver : shadowOf(mApp).getReceiversForIntent(removed))
            receiver.onReceive(mApp, removed);
        TestSupport.await(() -> !packages().contains("com.example.maps"));
        assertTrue(packages().contains("com.example.mail"));
    }

    private List<String> packages() {
        List<String> packages = new ArrayList<String>();
        try (Cursor c = mApp.getContentResolver().query(TerrainContentProvider.APP_URI, null, null, null, null)) {
            while (c.moveToNext())
                packages.add(c.getString(c.getColumnIndex("activity_package_name")));
        }
        return packages;
    }

    @Test
    public void aTypedCommandChangesItsSetting() throws Exception {
        // LOG_LEVEL is static and outlives the test, so the finally restores it even when an
        // assert fails.
        int level = GlobalPreferences.LOG_LEVEL;
        try {
            openSearch();
            // No await follows: the command must have changed the setting by the time the type()
            // idle returns.
            type("mcfly1985");
            assertEquals(1, GlobalPreferences.LOG_LEVEL);
            // idkfa shows the hidden settings and opens the settings screen.
            type("idkfa");
            assertTrue(GlobalPreferences.UNDER_THE_HOOD_VISIBLE);
            Intent settings = shadowOf(mApp).getNextStartedActivity();
            // resolveActivity maps the started intent through the package manager to its handling
            // class, so an implicit intent passes too.
            assertEquals("com.torvorio.TerrainPreferences", settings.resolveActivity(mApp.getPackageManager()).getClassName());
        } finally {
            GlobalPreferences.setLogLevel(level);
        }
    }
}
