/*
 * Drives the launcher's cards drawer against a stubbed server and stubbed device content, then
 * reads each card's rendered HTML back through TestSupport. Each test seeds the data it needs:
 * contacts, calendar, media, Wi-Fi or Bluetooth state, and the server's card list. It then opens
 * the drawer so the cards load, and waits for the expected text before asserting, because loading
 * finishes asynchronously. setUp resets the process, marks onboarding closed and registers stub
 * providers for three content authorities. tearDown waits for outstanding batches so one test's
 * loads cannot reach the next. The last test calls the loader factory and the clock helper
 * directly.
 */
package com.torvorio;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothA2dp;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;

import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.terrain.cards.CardWebView;
import com.lanrodex.terrain.cards.ClockCardHelper;
import com.lanrodex.terrain.cards.GalleryCardHelper;
import com.lanrodex.terrain.cards.carddataloaders.CardDataLoaderFactory;
import com.lanrodex.terrain.cards.carddataloaders.FrequentcontactsCardDataLoader;
import com.lanrodex.terrain.cards.carddataloaders.WebCardDataLoader;
import com.lanrodex.terrain.data.card.UserCardDal;
import com.lanrodex.terrain.data.card.UserCardModel;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stubs.calendar.CalendarProvider;
import stubs.contacts.ContactsProvider;
import stubs.media.MediaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cards that read the device, refreshed from the launcher's drawer. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCardsTest {

    /**
     * Robolectric's application for the running test; every resolver, preference and system
     * service below is reached through it.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess(mApp);
        TestSupport.server();
        // With this flag stored the launcher skips its first-run onboarding pager, so the cards
        // drawer can be opened straight away.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("onboarding_closed", true).commit();
        // Stub providers under the real authorities mean the loaders' queries and this test's
        // inserts meet the same in-memory data.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() throws Exception {
        // Cards still loading when a test ends would otherwise deliver their results into the next
        // test's fresh process.
        TestSupport.awaitBatches();
    }

    /** The device's cards on the server, "type" or "type settings-json". */
    private void serverHas(String... cards) throws Exception {
        String[] json = new String[cards.length];
        for (int i = 0; i < cards.length; i++) {
            // Splits on the first space only, so "clock {\"ids\":[\"217\"]}" gives the type
            // "clock" and the settings text whole, with any later spaces kept.
            String[] parts = cards[i].split(" ", 2);
            // The type becomes the title and the suffix of card_id, and the settings text is
            // pasted in unquoted, so it must itself be valid JSON. "gallery" gives
            // {"card_id":"id-gallery","title":"gallery","type":"gallery"}.
            json[i] = "{\"card_id\":\"id-" + parts[0] + "\",\"title\":\"" + parts[0] + "\",\"type\":\"" + parts[0] + "\""
                    + (parts.length > 1 ? ",\"settings\":" + parts[1] : "") + "}";
        }
        TestSupport.serverHasCards(mApp, json);
    }

    /**
     * The argument is the text after "id-" in the card's id: the card type for cards made by
     * serverHas, the clock id in the clock test.
     */
    private String html(String type) {
        return TestSupport.cardHtml(mApp, type);
    }

    private TerrainLauncher openDrawer() {
        return TestSupport.openCardsDrawer();
    }

    /**
     * The lookup key is the display name, so each name is a separate contact. Every row has the
     * same contact count, leaving last contact time and starred to tell the cards apart.
     */
    private void addPhone(String name, String number, long lastContacted, int starred) {
        ContentValues phone = new ContentValues();
        phone.put(Phone.DISPLAY_NAME_PRIMARY, name);
        phone.put(Phone.NUMBER, number);
        phone.put(Phone.LOOKUP_KEY, name);
        phone.put(Phone.TIMES_CONTACTED, 3);
        phone.put(Phone.LAST_TIME_CONTACTED, lastContacted);
        phone.put(Phone.STARRED, starred);
        mApp.getContentResolver().insert(Phone.CONTENT_URI, phone);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachDeviceCardRendersWhatTheDeviceHolds() throws Exception {
        // One base time, so every relative time below agrees.
        long now = System.currentTimeMillis();
        // Contacted a minute ago and not starred, so it is expected in the frequent list but not
        // in favorites.
        addPhone("Ann Lee", "555-0101", now - 60000, 0);
        // The L keeps the product long: 30 days is 2,592,000,000 ms, above the int maximum of
        // 2,147,483,647. Starred but a month old, this contact is expected in favorites and not in
        // frequent.
        addPhone("Bob Ray", "555-0102", now - 30L * 24 * 3600 * 1000, 1);
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me");
        // The new calendar's id is the last segment of the inserted row's URI; the event below
        // refers to it.
        long calId = Long.parseLong(mApp.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar).getLastPathSegment());
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Instances.CALENDAR_ID, calId);
        event.put(CalendarContract.Instances.EVENT_ID, 7);
        event.put(CalendarContract.Instances.TITLE, "Standup");
        // Begins in one hour (3,600,000 ms) and ends at 5,400,000 ms, half an hour later, so it is
        // upcoming when the calendar card loads.
        event.put(CalendarContract.Instances.BEGIN, now + 3600000);
        event.put(CalendarContract.Instances.END, now + 5400000);
        mApp.getContentResolver().insert(CalendarContract.Instances.CONTENT_URI, event);
        // The file sits under the camera bucket path and its media row carries the camera bucket
        // id, the pairing the gallery card is expected to pick up.
        File photo = new File(GalleryCardHelper.CAMERA_IMAGE_BUCKET_NAME, "one.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a real 40 by 30 PNG. The test runs in Robolectric's native graphics mode, so
            // the bitmap is actually encoded.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DATA, photo.getPath());
        image.put(MediaStore.Images.Media.DATE_TAKEN, now);
        image.put(MediaStore.Images.Media.BUCKET_ID, GalleryCardHelper.CAMERA_IMAGE_BUCKET_ID);
        mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        ((WifiManager) mApp.getSystemService(WifiManager.class)).setWifiEnabled(true);
        // A bonded device with a name, so the bluetooth card can list it by that name.
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(headset));
        // Nine cards; the clock's settings choose clock id 217, which the clock test below expects
        // to show "Panama C".
        serverHas("contacts", "frequentcontacts", "favoritecontacts", "calendar", "clock {\"ids\":[\"217\"]}",
                "gallery", "recentapps", "toolbox", "bluetooth");

        TerrainLauncher launcher = openDrawer();
        // Waits for the cards that render last; the contact and recent-apps checks below then read
        // finished pages without waiting.
        TestSupport.await(() -> html("bluetooth").contains("Headset") && html("toolbox").contains("Wi-Fi on")
                && html("clock").contains("Panama C") && html("calendar").contains("Standup") && html("gallery").contains("class=\"first\""));
        // A single photo is shown: the one there is.
        assertTrue(html("contacts").contains("Ann Lee") && html("contacts").contains("Bob Ray"));
        // Frequent keeps the recent contact and leaves out the month-old one.
        assertTrue(html("frequentcontacts").contains("Ann Lee") && !html("frequentcontacts").contains("Bob Ray"));
        assertTrue(html("favoritecontacts").contains("Bob Ray") && !html("favoritecontacts").contains("Ann Lee"));
        // The page is the failure message; with no recent apps recorded the card shows its empty
        // text.
        assertTrue(html("recentapps"), html("recentapps").contains("Nothing to show yet."));

        // The batch stepped once for each card and the drawer came back with all of them.
        TestSupport.await(() -> ((android.widget.ListView) launcher.findViewById(R.id.dash_list_view)).getAdapter() != null
                && ((android.widget.ListView) launcher.findViewById(R.id.dash_list_view)).getAdapter().getCount() >= 9);

        // A toolbox switch changes the setting and the card.
        CardWebView toolbox = new CardWebView(launcher, UserCardDal.getUserCard(mApp, "id-toolbox"));
        // Passing the toolbox wifi URL to the client acts as a tap on the Wi-Fi switch, turning
        // off the Wi-Fi enabled above.
        shadowOf(toolbox).getWebViewClient().shouldOverrideUrlLoading(toolbox, "toolbox://wifi");
        // The setting changes at once; the card's text follows later, hence the wait after it.
        assertTrue(!((WifiManager) mApp.getSystemService(WifiManager.class)).isWifiEnabled());
        TestSupport.await(() -> html("toolbox").contains("Wi-Fi off"));
    }

    /** The host's A2DP service: each device connected or not, as its connect and disconnect leave it. */
    private void bluetoothService(Map<String, Integer> states) {
        Binder binder = new Binder();
        // The dynamic proxy answers only four method names and returns null for every other call.
        IBluetoothA2dp service = (IBluetoothA2dp) Proxy.newProxyInstance(IBluetoothA2dp.class.getClassLoader(),
                new Class<?>[] {IBluetoothA2dp.class}, (proxy, method, args) -> {
                    // When a call carries a device, it is the first argument, and its address keys
                    // the shared state map.
                    String address = args != null && args.length > 0 && args[0] instanceof BluetoothDevice ? ((BluetoothDevice) args[0]).getAddress() : null;
                    switch (method.getName()) {
                        case "connect": states.put(address, BluetoothProfile.STATE_CONNECTED); return true;
                        case "disconnect": states.put(address, BluetoothProfile.STATE_DISCONNECTED); return true;
                        // A device never connected reads as disconnected, so the first toggle
                        // connects.
                        case "getConnectionState": return states.getOrDefault(address, BluetoothProfile.STATE_DISCONNECTED);
                        case "asBinder": return binder;
                        default: return null;
                    }
                });
        // Attaching the proxy makes queryLocalInterface on this binder return it, so a client
        // bound to the binder calls the proxy directly.
        binder.attachInterface(service, IBluetoothA2dp.class.getName());
        // Robolectric hands this binder to any bindService call with this intent, so binding to
        // the Bluetooth package's A2DP service reaches the proxy.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(IBluetoothA2dp.class.getName()).setPackage("com.android.bluetooth"),
                new ComponentName("com.android.bluetooth", "A2dpService"), binder);
    }

    @Test
    public void aBluetoothLinkTogglesThatPairedDevicesConnection() throws Exception {
        // A concurrent map, since the proxy writes it from whichever thread calls the service
        // while the test reads it.
        Map<String, Integer> states = new ConcurrentHashMap<String, Integer>();
        bluetoothService(states);
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(headset));
        serverHas("bluetooth");
        TerrainLauncher launcher = openDrawer();
        // Waits until the card links the headset by its address.
        TestSupport.await(() -> html("bluetooth").contains("bluetooth://00:11:22:33:44:55"));

        CardWebView card = new CardWebView(launcher, UserCardDal.getUserCard(mApp, "id-bluetooth"));
        // The first tap finds the device disconnected and connects it.
        shadowOf(card).getWebViewClient().shouldOverrideUrlLoading(card, "bluetooth://00:11:22:33:44:55");
        assertEquals(BluetoothProfile.STATE_CONNECTED, (int) states.get("00:11:22:33:44:55"));
        // The same link tapped again finds it connected and disconnects it.
        shadowOf(card).getWebViewClient().shouldOverrideUrlLoading(card, "bluetooth://00:11:22:33:44:55");
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, (int) states.get("00:11:22:33:44:55"));
    }

    @Test
    public void clockCardsOfOneBatchEachShowTheirOwnCity() throws Exception {
        // Four clock cards in one batch; only the first three are matched to cities, and the
        // fourth only has to render.
        String[] ids = {"216", "217", "218", "219"};
        String[] cards = new String[ids.length];
        // Built by hand so each card's id ends in its clock id: serverHas would name every clock
        // "id-clock".
        for (int i = 0; i < ids.length; i++)
            cards[i] = "{\"card_id\":\"id-" + ids[i] + "\",\"title\":\"Clock\",\"type\":\"clock\",\"settings\":{\"ids\":[\"" + ids[i] + "\"]}}";
        TestSupport.serverHasCards(mApp, cards);
        openDrawer();
        // Every card has at least one list item.
        TestSupport.await(() -> List.of(ids).stream().allMatch(id -> html(id).contains("<li>")));
        String[] cities = {"Palermo", "Panama C", "Paramari"};
        for (int i = 0; i < cities.length; i++)
            for (int j = 0; j < cities.length; j++)
                assertEquals(html(ids[i]), i == j, html(ids[i]).contains(cities[j]));
    }

    @Test
    public void emptySourcesGiveTheEmptyViewAndAStaleTemplateIsFetchedAgain() throws Exception {
        // No images are inserted in this test, so the gallery has nothing to show.
        serverHas("gallery", "clock");
        // A stored refresh time of 1 marks the clock template stale; the final assertion shows it
        // was fetched again and restamped.
        GlobalPreferences.setLong("TEMPLATE_LAST_REFRESHED_clock", 1);
        openDrawer();
        TestSupport.await(() -> html("gallery").contains("Nothing to show yet.") && html("clock").contains("<ul>"));
        // The stored template now holds the clock section.
        assertTrue(UserCardDal.getUserCard(mApp, "id-clock").getTemplate().contains("{{#clock}}"));
        assertTrue(GlobalPreferences.getLong("TEMPLATE_LAST_REFRESHED_clock", 0) > 1);
    }

    @Test
    public void theFactoryNamesLoadersByTypeAndTheClockFindsEachCitysZone() {
        // The loader class follows the card's type; a type with no device loader, such as weather,
        // gets the web loader.
        assertTrue(CardDataLoaderFactory.makeNewDataLoader(mApp, new UserCardModel("F", "frequentcontacts")) instanceof FrequentcontactsCardDataLoader);
        assertTrue(CardDataLoaderFactory.makeNewDataLoader(mApp, new UserCardModel("W", "weather")) instanceof WebCardDataLoader);

        // Each city's entry shows the time of that city's own zone.
        List<ClockCardHelper.ClockEntry> clocks = new ClockCardHelper(mApp).getClockData(new int[] {216, 217, 218});
        assertEquals(List.of("Palermo", "Panama C", "Paramari"), List.of(clocks.get(0).getCity(216), clocks.get(1).getCity(217), clocks.get(2).getCity(218)));
        assertEquals("America/Panama", clocks.get(1).getTZ(217));
        // Compared with Joda's current hour in the expected zone, so each entry must use its own
        // city's zone rather than the device's.
        assertEquals(new DateTime(DateTimeZone.forID("America/Panama")).getHourOfDay(), clocks.get(1).getHour());
        assertEquals(new DateTime(DateTimeZone.forID("Europe/Rome")).getHourOfDay(), clocks.get(0).getHour());
    }
}
