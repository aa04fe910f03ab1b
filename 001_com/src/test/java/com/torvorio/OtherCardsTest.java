/*
 * Robolectric tests that drive a launcher's card drawer end to end against a stub backend server.
 * Each test starts from a fresh process, tells the server which cards to return, opens the drawer,
 * then polls with TestSupport.await until the card's stored HTML, read back through html(), shows
 * the expected text. Cards are named by type and reached by the id "id-" plus that type, so
 * card(), html() and UserCardDal lookups must agree. Two pieces of state are shared across the
 * process: the dash.base.url system property and the static ScoresCardReceiver.sClicked, so a test
 * that changes either puts it back or resets it first.
 */
package com.torvorio;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanrodex.dash.sdk.Device;
import com.lanrodex.terrain.cards.CardWebView;
import com.lanrodex.terrain.cards.FacebookCardJSInterface;
import com.lanrodex.terrain.cards.FacebookLoginActivity;
import com.lanrodex.terrain.cards.UserCardClickHelper;
import com.lanrodex.terrain.cards.UserCardHelper;
import com.lanrodex.terrain.data.card.UserCardDal;
import com.melroro.api.MelroRoAPI;
import com.torvorio.nativesdk.Constants;
import com.torvorio.nativesdk.TerrainBroadcastReceiver;
import com.torvorio.nativesdk.TerrainEventData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

import stubs.server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web cards, most-used apps, card apps and Facebook cards, refreshed from the launcher's drawer. */
@RunWith(RobolectricTestRunner.class)
public class OtherCardsTest {

    /** The other app of README's example: a card app answering the launcher's requests. */
    public static class ScoresCardReceiver extends TerrainBroadcastReceiver {
        /**
         * Answers a load request with a template and its values; the drawer is expected to render
         * this as "<p>Reds 3</p>", so each {{name}} is filled from the map's entry of that name.
         */
        @Override
        public void onLoadData(Context context, TerrainEventData eventData) {
            Map<String, Object> score = new HashMap<String, Object>();
            score.put("home", "Reds");
            score.put("goals", 3);
            sendHTMLResponse(context, "<p>{{home}} {{goals}}</p>", score);
        }

        /** The card and link of the last click: "card-id url". */
        static volatile String sClicked;

        @Override
        public void onClick(Context context, TerrainEventData eventData) {
            // Records card id and url joined by one space; volatile so a write from the delivering
            // thread is visible to the test's polling reads.
            sClicked = eventData.getCardId() + " " + eventData.get("url");
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private BackendServer mServer;
    private String mDevice;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess(mApp);
        mServer = TestSupport.server();
        mDevice = Device.getDeviceId(mApp);
        // Marks onboarding closed before any launcher starts; commit() writes synchronously, so
        // the flag is stored before the drawer is opened.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("onboarding_closed", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Waits for outstanding batches so work started by one test cannot finish during the next
        // one's fresh process.
        TestSupport.awaitBatches();
    }

    private void serverHas(String... cards) throws Exception {
        TestSupport.serverHasCards(mApp, cards);
    }

    private static String card(String type) {
        // For example, card("weather") gives
        // {"card_id":"id-weather","title":"weather","type":"weather"}; the string holds exactly
        // one "}", which callers replace to splice in extra fields.
        return "{\"card_id\":\"id-" + type + "\",\"title\":\"" + type + "\",\"type\":\"" + type + "\"}";
    }

    private String html(String type) {
        return TestSupport.cardHtml(mApp, type);
    }

    private TerrainLauncher openDrawer() {
        return TestSupport.openCardsDrawer();
    }

    @Test
    public void aWebCardStoresTheServersPageAndAnUnreachableServerLeavesItEmpty() throws Exception {
        serverHas(card("weather"));
        TerrainLauncher launcher = openDrawer();
        // The first refresh fetches the page from the stub server and stores it under the card.
        TestSupport.await(() -> html("weather").contains("<h1>weather</h1>"));

        String url = System.getProperty("dash.base.url");
        // Points the backend at port 1 on loopback, where the stub server does not listen, so the
        // next refresh fails; the finally block restores the URL for the other tests.
        System.setProperty("dash.base.url", "http://127.0.0.1:1");
        try {
            UserCardHelper.updateCardData(launcher);
            TestSupport.await(() -> html("weather").contains("Nothing to show yet."));
        } finally {
            System.setProperty("dash.base.url", url);
        }
    }

    @Test
    public void theMostUsedAppsCardListsTheInstalledAppsMostOpened() throws Exception {
        TestSupport.installApp(mApp, "com.example.mail", "com.example.mail.Inbox", "Mail");
        TestSupport.installApp(mApp, "com.example.maps", "com.example.maps.Map", "Maps");
        // Before any app is opened the card shows its empty view.
        serverHas(card("mostusedapps"));
        TerrainLauncher launcher = openDrawer();
        TestSupport.await(() -> html("mostusedapps").contains("Nothing to show yet."));

        MelroRoAPI api = MelroRoAPI.getInstance(mApp, "most-used-test");
        api.setQueueSize(1);
        // Opens per app: Maps once, Mail twice, and the uninstalled com.example.gone three times.
        // The card must drop gone although it is opened most and rank Mail before Maps.
        String[][] opens = {{"com.example.maps", "com.example.maps.Map"}, {"com.example.mail", "com.example.mail.Inbox"},
                {"com.example.mail", "com.example.mail.Inbox"}, {"com.example.gone", "com.example.gone.Main"},
                {"com.example.gone", "com.example.gone.Main"}, {"com.example.gone", "com.example.gone.Main"}};
        for (String[] open : opens)
            api.track("App Open", new JSONObject().put("_vid", mDevice).put("packageName", open[0]).put("activityName", open[1]));
        // Counts only events tagged with this device's _vid, so events left by other sources
        // cannot satisfy the wait early.
        TestSupport.await(() -> mServer.getTrackedEvents().stream().filter(e -> mDevice.equals(e.path("properties").path("_vid").asText())).count() >= 6);

        UserCardHelper.updateCardData(launcher);
        TestSupport.await(() -> html("mostusedapps").contains("Maps"));
        String page = html("mostusedapps");
        // indexOf > 0 proves Mail is listed at all (a missing label gives -1); the first
        // comparison proves it comes before Maps.
        assertTrue(page, page.indexOf(">Mail<") < page.indexOf(">Maps<") && page.indexOf(">Mail<") > 0);
        assertTrue(!page.contains("gone"));
        // A tap on an app's link starts it.
        String link = page.substring(page.lastIndexOf("intent:", page.indexOf(">Mail<")), page.indexOf("\">Mail<"));
        UserCardClickHelper.onClick(launcher, UserCardDal.getUserCard(mApp, "id-mostusedapps"), link);
        assertEquals("com.example.mail.Inbox", shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCardAppsAnswerIsShownAndWithoutTheAppTheInstallLink() throws Exception {
        TestSupport.installApp(mApp, "com.example.scores", "com.example.scores.Main", "Scores");
        // The receiver is matched by the dispatch action together with the text/plain MIME type.
        mApp.registerReceiver(new ScoresCardReceiver(), IntentFilter.create(Constants.ACTION_EXT_CARD_DISPATCH, "text/plain"));
        // The %s is filled with the package; scores points at an installed package, lotto at one
        // that is not installed.
        String datasource = ",\"datasource\":{\"type\":\"android\",\"package\":\"%s\",\"handler\":\"" + ScoresCardReceiver.class.getName() + "\"}}";
        serverHas(card("scores").replace("}", String.format(datasource, "com.example.scores")),
                card("lotto").replace("}", String.format(datasource, "com.example.lotto")));
        TerrainLauncher launcher = openDrawer();

        TestSupport.await(() -> html("scores").contains("<p>Reds 3</p>") && html("lotto").contains("Install lotto card"));
        // The link's "=" is stored HTML-escaped as &#x3D;.
        assertTrue(html("lotto").contains("https://play.google.com/store/apps/details?id&#x3D;com.example.lotto"));

        // The drawer shows both: the app's answer through the card's template, the link as it is.
        ListView list = (ListView) launcher.findViewById(R.id.dash_list_view);
        TestSupport.await(() -> shown(list).contains("<p>Reds 3</p>") && shown(list).contains("Install lotto card"));

        // A link in the app's card goes to the app's handler as a click.
        ScoresCardReceiver.sClicked = null;
        CardWebView scores = new CardWebView(launcher, UserCardDal.getUserCard(mApp, "id-scores"));
        // Simulates a tap on a link inside the scores card's web view.
        shadowOf(scores).getWebViewClient().shouldOverrideUrlLoading(scores, "https://scores.example/match/7");
        TestSupport.await(() -> "id-scores https://scores.example/match/7".equals(ScoresCardReceiver.sClicked));
    }

    private static String shown(ListView list) {
        StringBuilder pages = new StringBuilder();
        // A null adapter gives an empty result instead of failing; rows are built fresh with no
        // recycled view.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Only CardWebView rows that have loaded content count; any other row is skipped.
            if (row instanceof CardWebView && shadowOf((CardWebView) row).getLastLoadDataWithBaseURL() != null)
                pages.append(shadowOf((CardWebView) row).getLastLoadDataWithBaseURL().data);
        }
        return pages.toString();
    }

    /**
     * Delivers a broadcast as a device does (Robolectric hands each receiver the sender): a
     * manifest receiver gets the application, a receiver the launcher registered gets the launcher.
     */
    private void deliver(Intent intent, TerrainLauncher launcher) throws Exception {
        // Manifest receivers are built through their no-argument constructor and receive the
        // application as context.
        for (ResolveInfo info : mApp.getPackageManager().queryBroadcastReceivers(intent, 0))
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(mApp, intent);
        for (ShadowApplication.Wrapper wrapper : shadowOf(mApp).getRegisteredReceivers()) {
            // Only receivers registered by this launcher's base context and listening for the
            // intent's action get the broadcast, with the launcher as context.
            if (wrapper.context == launcher.getBaseContext() && wrapper.intentFilter.matchAction(intent.getAction()))
                wrapper.broadcastReceiver.onReceive(launcher, intent);
        }
    }

    @Test
    public void theAlarmsRefreshKeepsTheFacebookPageAndTheFlashlightWorksAfterIt() throws Exception {
        // The cards an earlier run left on the device; the alarm rings before the drawer opens.
        UserCardDal.createUserCardEntries(mApp, "{\"data\":{\"cards\":[" + card("facebooknews") + "," + card("toolbox") + "]}}", false);
        // Starts the launcher as the home activity, which schedules the refresh alarm.
        ActivityController<TerrainLauncher> controller = Robolectric.buildActivity(TerrainLauncher.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        TerrainLauncher launcher = controller.get();
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(AlarmManager.class);
        // Only the fifteen-minute repeating alarm is delivered; any other scheduled alarm is
        // ignored.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (alarm.interval == AlarmManager.INTERVAL_FIFTEEN_MINUTES)
                deliver(shadowOf(alarm.operation).getSavedIntent(), launcher);
        TestSupport.await(() -> html("toolbox").contains("Flashlight off") && html("facebooknews").contains("Log in to see your Facebook cards."));
        // The Facebook page must have had every template placeholder filled.
        assertFalse(html("facebooknews"), html("facebooknews").contains("{{"));

        CardWebView toolbox = new CardWebView(launcher, UserCardDal.getUserCard(mApp, "id-toolbox"));
        shadowOf(toolbox).getWebViewClient().shouldOverrideUrlLoading(toolbox, "toolbox://flash");
        TestSupport.await(() -> html("toolbox").contains("Flashlight on"));

        // A launcher started after this one is gone (as after a grid change) turns the torch off
        // with the preview surface in its own window.
        controller.destroy();
        TerrainLauncher next = Robolectric.buildActivity(TerrainLauncher.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        CardWebView nextToolbox = new CardWebView(next, UserCardDal.getUserCard(mApp, "id-toolbox"));
        shadowOf(nextToolbox).getWebViewClient().shouldOverrideUrlLoading(nextToolbox, "toolbox://flash");
        TestSupport.await(() -> html("toolbox").contains("Flashlight off"));
        ViewGroup content = next.findViewById(android.R.id.content);
        // The preview surface must be the last child of the new launcher's content view.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof SurfaceView);
    }

    @Test
    public void aFacebookCardShowsTheLoggedOutStateAndItsLoginComesBackToARefresh() throws Exception {
        serverHas(card("facebooknews"));
        TerrainLauncher launcher = openDrawer();
        TestSupport.await(() -> html("facebooknews").contains("facebook_login"));
        // Kept so the wait below can tell that the card was refreshed again.
        long before = UserCardDal.getUserCard(mApp, "id-facebooknews").getTimestamp();

        new FacebookCardJSInterface(launcher).facebook_login("facebooknews");
        ShadowActivity.IntentForResult login = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(FacebookLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(FacebookCardJSInterface.REQUEST_CODE, login.requestCode);
        // The login screen is started once, for its result.
        assertEquals(login.intent, shadowOf(launcher).getNextStartedActivity());
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());

        // Even a canceled login leads to a refresh, seen as a changed timestamp, and the card
        // stays logged out.
        shadowOf(launcher).receiveResult(login.intent, android.app.Activity.RESULT_CANCELED, null);
        TestSupport.await(() -> UserCardDal.getUserCard(mApp, "id-facebooknews").getTimestamp() != before);
        assertTrue(html("facebooknews").contains("Log in to see your Facebook cards."));
    }
}
