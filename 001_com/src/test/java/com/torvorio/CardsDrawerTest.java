/*
 * End-to-end tests of the launcher's cards drawer against the test backend: listing and rendering
 * cards, the first-run, empty and error states, pull to refresh, removing and adding cards through
 * the page bridge and menus, the paused loader, the edit screen, the card store and the configure
 * screen. setUp prepares a fresh process, records the device id the server keys cards by and marks
 * onboarding closed, and tearDown waits for outstanding batches. Helpers seed the server with
 * cards named after their types, open the drawer, read list rows back as types or loaded HTML, and
 * fire the scheduled sync alarm so server-side effects can be checked.
 */
package com.torvorio;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrodex.dash.sdk.Device;
import com.lanrodex.terrain.ConfigureCardActivity;
import com.lanrodex.terrain.DashWebViewJSInterface;
import com.lanrodex.terrain.EditCardsActivity;
import com.lanrodex.terrain.cards.CardWebView;
import com.lanrodex.terrain.cards.DashDrawerCursorAdapter;
import com.lanrodex.terrain.cards.UserCardClickHelper;
import com.lanrodex.terrain.data.card.UserCardDal;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.lanrodex.terrain.sidebar.SidebarManager;
import com.lanrodex.terrain.store.NativeCardStoreActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import stubs.server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardsDrawerTest {

    /**
     * Home intent used to build TerrainLauncher directly as a home-screen activity.
     */
    private static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    private final Application mApp = RuntimeEnvironment.getApplication();
    private BackendServer mServer;
    private String mDevice;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess(mApp);
        mServer = TestSupport.server();
        mDevice = Device.getDeviceId(mApp);
        // commit, not apply, writes the flag synchronously, so it is in place before any activity
        // in the test reads it.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("onboarding_closed", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Waiting for pending batches keeps a test's background work from running past its end.
        TestSupport.awaitBatches();
    }

    /**
     * Each card gets id-<type> as card_id and T <type> as title; weather gives id-weather and T
     * weather, which later lookups and row texts rely on.
     */
    private void serverHas(String... types) throws Exception {
        String[] cards = new String[types.length];
        for (int i = 0; i < types.length; i++)
            cards[i] = "{\"card_id\":\"id-" + types[i] + "\",\"title\":\"T " + types[i] + "\",\"type\":\"" + types[i] + "\"}";
        TestSupport.serverHasCards(mApp, cards);
    }

    private List<String> serverTypes() {
        return mServer.getUserCards(mDevice).stream().map(c -> c.path("type").asText()).collect(Collectors.toList());
    }

    /**
     * Sends every scheduled alarm whose PendingIntent carries ACTION_SYNC, running the sync now
     * instead of at its alarm time; with no such alarm nothing runs.
     */
    private void runSyncAlarm() throws Exception {
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if ("ACTION_SYNC".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                alarm.operation.send();
    }

    private TerrainLauncher openDrawer() {
        return TestSupport.openCardsDrawer();
    }

    private static ListView list(TerrainLauncher launcher) {
        return (ListView) launcher.findViewById(R.id.dash_list_view);
    }

    /** The cards the list shows, by type, in order. */
    private static List<String> shownTypes(TerrainLauncher launcher) {
        // The adapter is null before the first load, giving an empty list; rows that are not a
        // CardWebView are skipped, so only cards are counted.
        ListAdapter adapter = list(launcher).getAdapter();
        List<String> types = new ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // getView without a recycled view builds a new row on each call, so every read
            // reflects the adapter's current data.
            View row = adapter.getView(i, null, list(launcher));
            if (row instanceof CardWebView)
                types.add(((CardWebView) row).getUserCard().getType());
        }
        return types;
    }

    private static CardWebView row(TerrainLauncher launcher, int position) {
        return (CardWebView) list(launcher).getAdapter().getView(position, null, list(launcher));
    }

    private static String html(CardWebView view) {
        // The HTML last given to loadDataWithBaseURL, or an empty string when nothing was loaded,
        // so contains checks never meet null.
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    private List<String> deviceTypes() {
        return UserCardDal.getAllUserCards(mApp).stream().map(UserCardModel::getType).collect(Collectors.toList());
    }

    private static boolean visible(TerrainLauncher launcher, int id) {
        return launcher.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private TerrainLauncher drawerWithCards(String... types) throws Exception {
        serverHas(types);
        TerrainLauncher launcher = openDrawer();
        // Waits until every seeded card is listed and the first row holds HTML with an h1, so each
        // test starts from a rendered drawer.
        TestSupport.await(() -> shownTypes(launcher).size() == types.length && html(row(launcher, 0)).contains("<h1>"));
        return launcher;
    }

    @Test
    public void theDrawerShowsTheDevicesCardsInOrderAndALinkOpensAndClosesIt() throws Exception {
        TerrainLauncher launcher = drawerWithCards("weather", "reddit");

        assertEquals(List.of("weather", "reddit"), shownTypes(launcher));
        assertEquals(List.of("weather", "reddit"), deviceTypes());
        TestSupport.await(() -> html(row(launcher, 1)).contains("<h1>reddit</h1>"));
        assertTrue(html(row(launcher, 0)).contains("<h1>weather</h1>"));
        assertFalse(visible(launcher, R.id.dash_loading));
        assertFalse(visible(launcher, R.id.dash_zero_cards));

        CardWebView weather = row(launcher, 0);
        // The link is expected to be intercepted, returning true, and opened in the in-app browser
        // with the url extra, while the drawer is hidden.
        assertTrue(shadowOf(weather).getWebViewClient().shouldOverrideUrlLoading(weather, "https://example.com/forecast"));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.torvorio.InbuiltBrowser", started.getComponent().getClassName());
        assertEquals("https://example.com/forecast", started.getStringExtra("url"));
        assertEquals(View.GONE, launcher.findViewById(R.id.left_drawer).getVisibility());
    }

    @Test
    public void aFirstRunLoadsTheOnboardingPacksCardsFromTheServer() throws Exception {
        // With news as the checked onboarding key, the first load is expected to put two cards,
        // weather and reddit, both on the device and on the server.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("onboarding_checked_keys", "news").commit();
        TerrainLauncher launcher = openDrawer();

        TestSupport.await(() -> shownTypes(launcher).size() == 2);
        assertEquals(List.of("weather", "reddit"), deviceTypes());
        assertEquals(2, mServer.getUserCards(mDevice).size());
    }

    @Test
    public void theFirstLoadShowsLoadingThenNoCardsOrAfterAServerErrorTheConnectionProblem() throws Exception {
        serverHas();
        TerrainLauncher empty;
        // Everything inside this block runs while the first request is held, so loading must stay
        // visible and the no-cards view hidden, even across a close and reopen.
        synchronized (mServer) {
            // The server answers late: the empty local list keeps the loading state meanwhile.
            empty = openDrawer();
            TestSupport.await(() -> list(empty).getAdapter() != null);
            assertTrue(visible(empty, R.id.dash_loading));
            assertFalse(visible(empty, R.id.dash_zero_cards));
            // Closed and opened again meanwhile, it still shows the loading state.
            empty.CloseCardsDrawerOk(false);
            empty.findViewById(R.id.hotseat_drawer_button).performClick();
            // One second of looper time lets the reopen's posted work run before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(visible(empty, R.id.dash_loading));
            assertFalse(visible(empty, R.id.dash_zero_cards));
        }
        // Once released, the empty answer replaces loading with the no-cards view, and a
        // successful empty answer shows no connection problem.
        TestSupport.await(() -> visible(empty, R.id.dash_zero_cards) && !visible(empty, R.id.dash_loading));
        assertFalse(visible(empty, R.id.dash_connection_problem));

        String url = System.getProperty("dash.base.url");
        // Port 1 on localhost is not expected to accept connections, so every request fails; the
        // old base URL is restored in finally for later tests.
        System.setProperty("dash.base.url", "http://127.0.0.1:1");
        try {
            TerrainLauncher launcher = openDrawer();
            // The first load is tried again three times, 15, 30 and 45 seconds apart.
            long end = System.currentTimeMillis() + 30000;
            while (!visible(launcher, R.id.dash_connection_problem) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                Thread.sleep(50);
            }
            assertTrue(visible(launcher, R.id.dash_connection_problem));
            assertFalse(visible(launcher, R.id.dash_zero_cards));
        } finally {
            System.setProperty("dash.base.url", url);
        }
    }

    @Test
    public void aPullRefreshesTheCards() throws Exception {
        TerrainLauncher launcher = drawerWithCards("weather");
        // The card's stored timestamp is what shows whether a pull reloaded it.
        long before = UserCardDal.getUserCard(mApp, "id-weather").getTimestamp();

        // A 30 pixel pull is expected to be too short: after the batches settle the timestamp is
        // unchanged, while the 300 pixel pull below must change it.
        pull(launcher, 30);
        TestSupport.awaitBatches();
        assertEquals(before, UserCardDal.getUserCard(mApp, "id-weather").getTimestamp());
        pull(launcher, 300);
        TestSupport.await(() -> UserCardDal.getUserCard(mApp, "id-weather").getTimestamp() != before);
    }

    /** A finger pulling down from the list's top by that many pixels, 10 at a time. */
    private static void pull(TerrainLauncher launcher, int distance) {
        View swipe = launcher.findViewById(R.id.swipe_container);
        long now = SystemClock.uptimeMillis();
        // Starts at y 10 and moves in 10 pixel steps with event times spaced to match; for a
        // distance of 30 the moves reach y 20, 30 and 40, and the up event lands at y 40.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 10; y <= distance; y += 10)
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, 10 + y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + distance + 10, MotionEvent.ACTION_UP, 100, 10 + distance, 0));
        // Runs the work the gesture posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theOptionsRemoveACardOnTheDeviceAndAfterTheSyncOnTheServer() throws Exception {
        TerrainLauncher launcher = drawerWithCards("weather", "reddit");

        // The bridge of the second row offers its card's options, called from the page's bridge thread.
        DashWebViewJSInterface bridge = (DashWebViewJSInterface) shadowOf(row(launcher, 1)).getJavascriptInterface("DashWebViewJSInterface");
        // The call runs on its own thread, and call.get blocks until it returns the bridge's
        // status.
        FutureTask<String> call = new FutureTask<String>(() -> bridge.showCardOptions("id-reddit", "T reddit"));
        new Thread(call).start();
        assertEquals(DashWebViewJSInterface.STATUS_SUCCESS, call.get());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 1 is Remove; clicking it asks for confirmation, which the positive button accepts.
        assertEquals("Remove", options.getListView().getAdapter().getItem(1).toString());
        shadowOf(options).clickOnItem(1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestSupport.await(() -> shownTypes(launcher).equals(List.of("weather")));
        assertEquals(List.of("weather"), deviceTypes());

        // The server keeps both cards until the sync alarm sends the removal, after which only
        // weather is left.
        runSyncAlarm();
        TestSupport.await(() -> mServer.getUserCards(mDevice).size() == 1);
        assertEquals("weather", mServer.getUserCards(mDevice).get(0).path("type").asText());
    }

    @Test
    public void theBridgeAddsCardsAndTheMenuRefreshesOne() throws Exception {
        TerrainLauncher launcher = drawerWithCards("weather");
        DashWebViewJSInterface bridge = (DashWebViewJSInterface) shadowOf(row(launcher, 0)).getJavascriptInterface("DashWebViewJSInterface");

        // Both bridge calls report success; reddit is expected to reach the server, while news,
        // added through addCard, is expected to stay on the device only.
        assertEquals(DashWebViewJSInterface.STATUS_SUCCESS, bridge.addSelectedCards("reddit"));
        assertEquals(DashWebViewJSInterface.STATUS_SUCCESS, bridge.addCard("news"));
        TestSupport.await(() -> deviceTypes().contains("reddit") && deviceTypes().contains("news"));
        TestSupport.await(() -> mServer.getUserCards(mDevice).stream().anyMatch(c -> "reddit".equals(c.path("type").asText())));
        // The server's answer brings its card, with the id it gave, to the device.
        TestSupport.await(() -> UserCardDal.getUserCards(mApp, "reddit").stream().anyMatch(c -> c.getCard_id() != null));
        assertFalse(mServer.getUserCards(mDevice).stream().anyMatch(c -> "news".equals(c.path("type").asText())));
        TestSupport.await(() -> shownTypes(launcher).containsAll(List.of("weather", "reddit", "news")));

        // The card's menu (a long press on a device) offers Refresh first, which loads its page again.
        long before = UserCardDal.getUserCard(mApp, "id-weather").getTimestamp();
        // Clicking item 0 must change the weather card's timestamp, which is how the reload is
        // detected.
        UserCardClickHelper.showOptionsDialog(launcher, row(launcher, 0).getUserCard(), true);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        TestSupport.await(() -> UserCardDal.getUserCard(mApp, "id-weather").getTimestamp() != before);
    }

    @Test
    public void aPausedLoaderHoldsTheListUntilItStartsAgain() throws Exception {
        TerrainLauncher launcher = drawerWithCards("weather", "reddit");

        // With the loader paused, deleting reddit from the database leaves two rows shown even
        // after a second of looper time.
        SidebarManager.pauseLoader(SidebarManager.LOADER_ID);
        UserCardDal.deleteCard(mApp, UserCardDal.getUserCard(mApp, "id-reddit"), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, shownTypes(launcher).size());

        // Restarting the loader brings the list in line with the database, dropping reddit.
        SidebarManager.startLoader(SidebarManager.LOADER_ID, false, true);
        TestSupport.await(() -> shownTypes(launcher).equals(List.of("weather")));
    }

    @Test
    public void aCardShowsItsStoredHtmlAndAnExternalCardItsTemplateFilledWithItsData() throws Exception {
        // Built straight from the home intent rather than through openDrawer, with cards written
        // directly to the database instead of coming from the server.
        TerrainLauncher launcher = Robolectric.buildActivity(TerrainLauncher.class, HOME).setup().get();
        UserCardModel web = new UserCardModel("Web", "weather");
        web.setData("<p>stored page</p>");
        UserCardDal.createCardEntry(mApp, web);
        UserCardModel external = new UserCardModel("External", "scores");
        // Setting the datasource type to android is expected to make the card render its template
        // filled from its JSON data, instead of showing the data itself as HTML.
        external.getDatasource().type = "android";
        external.setTemplate("<b>{{home}} {{score}}</b>");
        external.setData("{\"home\":\"Reds\",\"score\":3}");
        UserCardDal.createCardEntry(mApp, external);

        // Positions 0 and 1 are expected to be the web card and the external card, in the order
        // they were created.
        DashDrawerCursorAdapter adapter = new DashDrawerCursorAdapter(launcher, 0, UserCardDal.getAllUserCardsCursor(mApp), DashDrawerCursorAdapter.USER_CARD_LIST_PROJECTION, null);
        ListView parent = new ListView(launcher);
        assertEquals("<p>stored page</p>", html((CardWebView) adapter.getView(0, null, parent)));
        // The placeholders {{home}} and {{score}} are filled from the data, giving Reds and 3.
        assertEquals("<b>Reds 3</b>", html((CardWebView) adapter.getView(1, null, parent)));
    }

    /**
     * Reads the text of one view inside a list row built fresh from the adapter.
     */
    private static String row(Activity screen, int listId, int position, int textId) {
        ListView list = (ListView) screen.findViewById(listId);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    @Test
    public void theEditScreenReordersDeletesUndoesAndSavesToTheDeviceAndServer() throws Exception {
        TerrainLauncher launcher = drawerWithCards("weather", "reddit", "news");
        // The footer opens the edit screen; its intent is captured and used to build
        // EditCardsActivity by hand.
        launcher.findViewById(R.id.dash_footer).performClick();
        Intent edit = shadowOf(launcher).getNextStartedActivity();
        ActivityController<EditCardsActivity> controller = Robolectric.buildActivity(EditCardsActivity.class, edit).setup();
        EditCardsActivity screen = controller.get();
        ListView list = screen.getListView();
        assertEquals("T weather", row(screen, android.R.id.list, 0, R.id.card_edit_drag_item_content));

        // Dropping position 0 at position 2 moves weather to the end: weather, reddit, news
        // becomes reddit, news, weather.
        screen.mDropListener.drop(0, 2);
        assertEquals("T reddit", row(screen, android.R.id.list, 0, R.id.card_edit_drag_item_content));
        assertEquals("T weather", row(screen, android.R.id.list, 2, R.id.card_edit_drag_item_content));

        // Delete, then undo: the card is back; delete again and leave: it is gone.
        list.getAdapter().getView(1, null, list).findViewById(R.id.card_edit_drag_item_delete_card_icon).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
        screen.findViewById(R.id.undobar_button).performClick();
        assertEquals("T news", row(screen, android.R.id.list, 1, R.id.card_edit_drag_item_content));
        // After the undo the order is reddit, news, weather, so position 2 now deletes weather.
        list.getAdapter().getView(2, null, list).findViewById(R.id.card_edit_drag_item_delete_card_icon).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The device list is checked only after pause, which is when the new order and deletions
        // are expected to be saved.
        controller.pause();

        assertEquals(List.of("reddit", "news"), deviceTypes());
        runSyncAlarm();
        TestSupport.await(() -> serverTypes().equals(List.of("reddit", "news")));
        // Delivering RESULT_OK for the edit intent is expected to make the launcher reload the
        // list in the saved order.
        shadowOf(launcher).receiveResult(edit, Activity.RESULT_OK, null);
        TestSupport.await(() -> shownTypes(launcher).equals(List.of("reddit", "news")));
    }

    @Test
    public void theStoreOpensFromTheEditScreenListsSearchesAndAddsCards() throws Exception {
        TerrainLauncher launcher = drawerWithCards("weather");
        launcher.findViewById(R.id.dash_footer).performClick();
        EditCardsActivity edit = Robolectric.buildActivity(EditCardsActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // The add button sits in the edit list's footer, and the store intent it starts is
        // recorded on the launcher.
        edit.getListView().findViewById(R.id.add_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent storeIntent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(NativeCardStoreActivity.class.getName(), storeIntent.getComponent().getClassName());

        NativeCardStoreActivity store = Robolectric.buildActivity(NativeCardStoreActivity.class, storeIntent).setup().get();
        ListView list = (ListView) store.findViewById(R.id.store_list);
        // The default listing shows four cards with Clock first; the popular tab puts the card
        // with 6100 installs on top and lists more than four.
        TestSupport.await(() -> list.getAdapter().getCount() == 4);
        assertEquals("Clock", row(store, R.id.store_list, 0, R.id.card_name));
        store.findViewById(R.id.store_popular).performClick();
        TestSupport.await(() -> "6100 Installs".equals(row(store, R.id.store_list, 0, R.id.card_installs)) && list.getAdapter().getCount() > 4);
        EditText search = (EditText) store.findViewById(R.id.store_search);
        // Searching for photos is expected to leave a single Gallery row.
        search.setText("photos");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.await(() -> list.getAdapter().getCount() == 1 && "Gallery".equals(row(store, R.id.store_list, 0, R.id.card_name)));

        // The row's picture comes from the server; its add button adds the card once.
        View gallery = list.getAdapter().getView(0, null, list);
        // The thumbnail arrives later, so the test waits for a drawable before adding.
        TestSupport.await(() -> ((ImageView) gallery.findViewById(R.id.card_thumb)).getDrawable() != null);
        gallery.findViewById(R.id.add_button).performClick();
        // The button's text changes at once to the added string, before the card reaches the
        // device or server.
        assertEquals(store.getString(R.string.card_store_add_button_added_string), ((TextView) gallery.findViewById(R.id.add_button_text)).getText().toString());
        TestSupport.await(() -> deviceTypes().contains("gallery") && serverTypes().contains("gallery"));
        // A second click asks for confirmation; the negative button declines, so the server still
        // holds one gallery card.
        gallery.findViewById(R.id.add_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, serverTypes().stream().filter("gallery"::equals).count());
        TestSupport.await(() -> shownTypes(launcher).contains("gallery"));
    }

    @Test
    public void theConfigureScreenLoadsTheCardsSettingsPageAndItsSavedSettingsComeBack() throws Exception {
        // A card with settings units F, which the settings page is expected to embed with its
        // quotes HTML-escaped.
        TestSupport.serverHasCards(mApp, "{\"card_id\":\"id-weather\",\"title\":\"T weather\",\"type\":\"weather\",\"settings\":{\"units\":\"F\"}}");
        TerrainLauncher launcher = openDrawer();
        TestSupport.await(() -> shownTypes(launcher).size() == 1);
        DashWebViewJSInterface bridge = (DashWebViewJSInterface) shadowOf(row(launcher, 0)).getJavascriptInterface("DashWebViewJSInterface");
        bridge.showCardOptions("id-weather", "T weather");
        AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Configure", options.getListView().getAdapter().getItem(1).toString());
        // The option starts the screen through a TaskStackBuilder, whose start Robolectric does
        // not record: the test starts it with the same extras.
        Intent configure = new Intent(mApp, ConfigureCardActivity.class).putExtra("cardtype", "weather")
                .putExtra("card_id", "id-weather").putExtra("title", "T weather").putExtra("theme", "#3333ff");

        ActivityController<ConfigureCardActivity> controller = Robolectric.buildActivity(ConfigureCardActivity.class, configure).setup();
        // The configure screen's WebView is the first child of the content frame.
        WebView page = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        String pageUrl = shadowOf(page).getLastLoadedUrl();
        assertTrue(pageUrl, pageUrl.contains("card_id=id-weather") && pageUrl.contains("card_type=weather"));
        // Fetching the page URL directly checks that it carries the card's stored settings, with
        // each quote written as &quot;.
        assertTrue(read(new URL(pageUrl).openConnection()).contains("{&quot;units&quot;:&quot;F&quot;}"));

        // The page's form saves new settings; leaving the screen brings them to the device's card.
        HttpURLConnection save = (HttpURLConnection) new URL(mServer.getUrl() + "/v1/api/usercards/savesettings/").openConnection();
        save.setDoOutput(true);
        save.getOutputStream().write(("udid=" + mDevice + "&card_id=id-weather&settings=" + URLEncoder.encode("{\"units\":\"C\"}", "UTF-8")).getBytes());
        assertTrue(read(save).contains("Saved"));
        // finish then pause leaves the screen, which is expected to pull the new settings into the
        // device's card, units becoming C.
        controller.get().finish();
        controller.pause();
        TestSupport.await(() -> "C".equals(UserCardDal.getUserCard(mApp, "id-weather").getSettings().getSetting("units")));
    }

    private static String read(URLConnection connection) throws Exception {
        // Reads the whole body as UTF-8 and closes the stream even when reading fails.
        try (java.io.InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
