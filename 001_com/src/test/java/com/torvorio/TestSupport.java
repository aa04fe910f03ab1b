/*
 * Helpers for Robolectric tests of the launcher: a lazily started loopback backend whose URL goes
 * into the app's system properties, a reset of the app's static singletons so each test starts
 * like a new process, fake apps in the shadow package manager, and lookups of views and stored
 * cards. All waiting goes through await, which idles the main looper in small steps until a
 * condition holds or 30 real seconds pass.
 */
package com.torvorio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanrodex.dash.sdk.DashManager;
import com.lanrodex.dash.sdk.Device;
import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.terrain.cards.ToolboxHelper;
import com.lanrodex.terrain.cards.UserCardHelper;
import com.lanrodex.terrain.cards.UserCardSyncHelper;
import com.lanrodex.terrain.data.card.UserCardDal;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.lanrodex.terrain.utils.Constants;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.server.BackendServer;

import org.robolectric.Robolectric;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: the backend replacement on loopback, with the settings that
 * point the app at it, and waiting for background work while the main looper runs.
 */
public class TestSupport {

    /**
     * Started lazily by server() and kept for the life of this copy of the class.
     */
    private static BackendServer sServer;

    public static synchronized BackendServer server() throws IOException {
        if (sServer == null) {
            sServer = BackendServer.start(0);
        }
        // Each Robolectric sandbox (one per graphics mode, say) loads its own copy of this class
        // and its server; the settings are the JVM's, so each test points them at its own.
        System.setProperty("dash.base.url", sServer.getUrl());
        System.setProperty("melroro.usage.url", sServer.getUrl() + "/");
        System.setProperty("melroro.track.url", sServer.getUrl() + BackendServer.TRACK_PATH);
        System.setProperty("dash.image.url", sServer.getUrl() + "/images/");
        return sServer;
    }

    /**
     * What a new process of the app starts with: GlobalPreferences keeps the preferences of the
     * first Application it is given and its settings in statics, and DashManager the device of
     * the first; both outlive Robolectric's Application of each test.
     */
    public static void freshProcess(Context app) throws Exception {
        // Only the call's side effects are wanted: the manager it returns is closed at once,
        // before the statics below are cleared.
        DashManager.getInstance(app, Constants.ENV, "YOUR_DASH_PROJECT_KEY", "YOUR_DASH_PROJECT_SECRET").close();
        // Null lets the initialize call at the end take this test's Application instead of an
        // earlier test's.
        reset(GlobalPreferences.class, "sSharedPreferences", null);
        // The cards' sync and the toolbox keep the first context they are given, the refresh
        // batches their registry and the first load its retry count.
        reset(UserCardSyncHelper.class, "sUserCardSyncHelper", null);
        reset(UserCardSyncHelper.class, "sAlarmManager", null);
        reset(UserCardHelper.class, "sUpdateTransactions", new ConcurrentHashMap<Long, Object>());
        // Field.set unboxes this Integer when the field is a primitive int.
        reset(UserCardHelper.class, "mCardListRetryCount", 0);
        reset(ToolboxHelper.class, "sHelper", null);
        GlobalPreferences.HOME_SCREENS_COUNT = 1;
        GlobalPreferences.HOME_SCREEN_DEFAULT_INDEX = 1;
        GlobalPreferences.UNDER_THE_HOOD_VISIBLE = false;
        GlobalPreferences.initialize(app);
    }

    /**
     * getDeclaredField sees private fields but only those declared in owner itself; a wrong name
     * throws NoSuchFieldException and fails the test.
     */
    private static void reset(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Installs an app in the device's package manager with a launcher activity that also answers
     * the given intent filters.
     */
    public static void installApp(Context context, String pkg, String activity, String label, IntentFilter... filters) {
        ComponentName component = new ComponentName(pkg, activity);
        ActivityInfo info = shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        info.applicationInfo.nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, launcher);
        for (IntentFilter filter : filters) {
            // Android adds CATEGORY_DEFAULT to the implicit intents it starts, so these filters
            // would not match without it; the caller's filters are changed in place.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }

    /**
     * Runs the main looper, its clock going on with the real one, until the condition holds, for
     * at most 30 seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Each round moves the main looper 20 ms on and runs what falls due, checks the
            // condition, then sleeps 20 ms for background threads; at about 40 ms a round, some
            // 750 rounds fit in the limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Gives the device these cards, each a card's JSON, on the replacement server. */
    public static void serverHasCards(Context context, String... cards) throws IOException {
        List<ObjectNode> list = new ArrayList<ObjectNode>();
        for (String card : cards) {
            // Bad JSON throws an IOException; valid JSON that is not an object, such as an array,
            // fails this cast.
            list.add((ObjectNode) new ObjectMapper().readTree(card));
        }
        // Goes through server(), so the server is started and the URL properties point at it even
        // if the test never called it.
        server().setUserCards(Device.getDeviceId(context), list);
    }

    /** Waits for the refresh batches a test started, so that none runs into the next test. */
    public static void awaitBatches() throws InterruptedException {
        await(() -> UserCardHelper.getTransactionCount() == 0);
    }

    /** The launcher that Android's HOME intent starts, with its cards drawer opened. */
    public static TerrainLauncher openCardsDrawer() {
        TerrainLauncher launcher = Robolectric.buildActivity(TerrainLauncher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        launcher.findViewById(R.id.hotseat_drawer_button).performClick();
        return launcher;
    }

    /** The HTML the device keeps for its card "id-" + type, "" when there is none. */
    public static String cardHtml(Context context, String type) {
        UserCardModel card = UserCardDal.getUserCard(context, "id-" + type);
        // A missing card and a card with null data both give "", which a test can't tell apart.
        return card == null || card.getData() == null ? "" : card.getData();
    }

    /** The first view under root, itself included, that passes the test, or null. */
    public static View find(View root, Predicate<View> test) {
        // Depth first, a view before its children and children in index order, so the first match
        // in layout order wins.
        if (test.test(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** A receiver that keeps the result code and the "data" it was sent. */
    public static class Result extends ResultReceiver {
        public volatile Integer code;
        public volatile String data;

        public Result() {
            // A null handler makes send call onReceiveResult at once on the sender's thread
            // instead of posting it.
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            data = resultData == null ? null : resultData.getString("data");
            // Set after data; since both are volatile, once await sees a code, data is already in
            // place.
            code = resultCode;
        }

        public Result await() throws InterruptedException {
            TestSupport.await(() -> code != null);
            return this;
        }
    }
}
