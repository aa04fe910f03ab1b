package com.torvorio;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.launcher2.LauncherModel;
import com.google.android.youtube.player.YouTubePlayerView;
import com.lanrodex.dash.sdk.Device;
import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.terrain.PageIndicator;
import com.lanrodex.terrain.data.TerrainContentProvider;
import com.lanrodex.terrain.data.card.UserCardDal;
import com.lanrodex.terrain.services.TerrainBadgeHelper;
import com.lanrodex.terrain.utils.ActivityHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, the in-app browser, the YouTube player, badges and the small receivers. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndScreensTest {

    /**
     * The home intent every launcher here is built with, so the launcher starts as the device's
     * home screen.
     */
    private static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess(mApp);
        // Committed before any activity is built; without it the onboarding would sit over the
        // home screen.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("onboarding_closed", true).commit();
    }

    /**
     * Resolves the VIEW link through the package manager, asserts that it lands on
     * TerrainPreferences, and returns the fragment the screen put into android.R.id.content.
     */
    private PreferenceFragment openSettings() {
        Intent settings = new Intent(Intent.ACTION_VIEW, Uri.parse("torvorio://preferences"));
        ComponentName component = settings.resolveActivity(mApp.getPackageManager());
        assertEquals(TerrainPreferences.class.getName(), component.getClassName());
        TerrainPreferences screen = Robolectric.buildActivity(TerrainPreferences.class, settings.setComponent(component)).setup().get();
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Calls the click listener directly; a preference without one throws a NullPointerException
     * here.
     */
    private static void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** What the list dialog does with a choice. */
    private static void choose(PreferenceFragment settings, String key, String value) {
        ListPreference preference = (ListPreference) settings.findPreference(key);
        if (preference.getOnPreferenceChangeListener() == null || preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value))
            preference.setValue(value);
    }

    /**
     * Walks every entry of the settings screen. The final dock change must finish the launcher, so
     * that step stays last.
     */
    @Test
    public void theSettingsHaveEveryEntryAndEachDoesItsJob() throws Exception {
        TerrainLauncher launcher = Robolectric.buildActivity(TerrainLauncher.class, HOME).setup().get();
        // The grid values are set before the settings open, so the assertions below can show that
        // opening them does not rewrite the grid.
        GlobalPreferences.getSharedPreferencesInstance().edit().putInt("pref_grid_rows", 5).putInt("pref_grid_cols", 6).commit();
        PreferenceFragment settings = openSettings();
        // Opening them changes nothing: the launcher goes on and the grid keeps its rows and columns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(launcher.isFinishing());
        assertEquals(5, GlobalPreferences.getSharedPreferencesInstance().getInt("pref_grid_rows", 0));
        assertEquals(6, GlobalPreferences.getSharedPreferencesInstance().getInt("pref_grid_cols", 0));
        for (String key : List.of("preference_category_display", "preference_about", "preference_about_screen", "preference_udid",
                "preference_contact", "preference_system_settings", "preference_privacy", "preference_terms", "preference_update",
                "preference_help_faq", "preference_clear_history", "USE_SYSTEM_BROWSER", "preference_default_launcher",
                "HW_ACCELERATION_DISABLED", "HOME_SCREENS_COUNT", "HOME_SCREEN_DEFAULT_INDEX", "pref_grid_rows", "pref_dock_icons"))
            assertNotNull(key, settings.findPreference(key));
        // No TouchWiz badge provider here: its switch is not offered.
        assertNull(settings.findPreference("TOUCHWIZ_BADGES_ENABLED"));
        // DEFAULT_THEME stays hidden here because the next test has to set UNDER_THE_HOOD_VISIBLE
        // before opening the settings to see it.
        assertNull(((PreferenceGroup) settings.findPreference("preference_about_screen")).findPreference("DEFAULT_THEME"));

        // The device id entry copies Device.getDeviceId to the clipboard as its first item.
        click(settings.findPreference("preference_udid"));
        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(ClipboardManager.class);
        assertEquals(Device.getDeviceId(mApp), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A search row of type 3 is inserted first, so an empty cursor afterwards shows that the
        // clear-history entry really deleted something.
        ContentValues search = new ContentValues();
        search.put("type", 3);
        search.put("field_3_text", "maps");
        mApp.getContentResolver().insert(TerrainContentProvider.SEARCH_RESULT_URI, search);
        click(settings.findPreference("preference_clear_history"));
        try (Cursor history = mApp.getContentResolver().query(TerrainContentProvider.SEARCH_RESULT_URI, null, null, null, null)) {
            assertEquals(0, history.getCount());
        }

        click(settings.findPreference("preference_help_faq"));
        assertEquals(InbuiltBrowser.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        // Three home screens must reach both the stored preference and the launcher's page
        // indicator, which has one child per screen once the looper has run.
        choose(settings, "HOME_SCREENS_COUNT", "3");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, GlobalPreferences.getSharedPreferencesInstance().getInt("HOME_SCREENS_COUNT", 0));
        assertEquals(3, ((PageIndicator) launcher.findViewById(R.id.page_indicator)).getChildCount());

        // The hotseat count changes at once, while the launcher only finishes after the main
        // looper runs.
        choose(settings, "pref_dock_icons", "4");
        assertEquals(4, LauncherModel.getHotseatCellCount());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(launcher.isFinishing());
    }

    /**
     * Shows the hidden preferences once UNDER_THE_HOOD_VISIBLE is saved, and changes the loaded
     * card's colours through the theme picker.
     */
    @Test
    public void theHiddenSectionEditsThePreferencesAndItsColourPickerChangesTheCardsTheme() throws Exception {
        serverHasWeatherCard();
        ActivityController<TerrainLauncher> controller = Robolectric.buildActivity(TerrainLauncher.class, HOME).setup();
        controller.get().findViewById(R.id.hotseat_drawer_button).performClick();
        // The weather card is loaded first, so the colour change below can be seen in its stored
        // HTML.
        TestSupport.await(() -> html().contains("<h1>weather</h1>"));
        // Saved before openSettings, because the fragment decides which entries to show when it is
        // built.
        GlobalPreferences.UNDER_THE_HOOD_VISIBLE = true;
        GlobalPreferences.saveToSharedPreferences();

        PreferenceFragment settings = openSettings();
        Preference theme = ((PreferenceGroup) settings.findPreference("preference_about_screen")).findPreference("DEFAULT_THEME");
        assertNotNull(theme);
        assertNotNull(((PreferenceGroup) settings.findPreference("preference_about_screen")).findPreference("LOG_LEVEL"));

        // Preference.onClick is protected, so it is called through reflection to open the picker
        // dialog.
        ReflectionHelpers.callInstanceMethod(theme, "onClick");
        // The third item stores 0xffc62828, and the card's CSS is then expected to show the same
        // RGB as #C62828, without the alpha byte.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        assertEquals(0xffc62828, GlobalPreferences.getSharedPreferencesInstance().getInt("DEFAULT_THEME", 0));
        TestSupport.await(() -> html().contains("background:#C62828"));
        // Closing the launcher drops the drawer's reload, so that its answer doesn't reach the next test.
        TestSupport.awaitBatches();
        // Robolectric doesn't tear down activities by itself, so the launcher is taken through
        // pause, stop and destroy here.
        controller.pause().stop().destroy();
    }

    private void serverHasWeatherCard() throws Exception {
        TestSupport.serverHasCards(mApp, "{\"card_id\":\"id-weather\",\"title\":\"Weather\",\"type\":\"weather\"}");
    }

    private String html() {
        // Returns "" while the card is missing, so await can poll before the first load; data that
        // is null comes back as "null".
        return UserCardDal.getUserCard(mApp, "id-weather") == null ? "" : String.valueOf(UserCardDal.getUserCard(mApp, "id-weather").getData());
    }

    /**
     * The browser must load the url extra into its WebView. Share must start a send or chooser
     * intent, and open_browser must start a VIEW intent for the same url.
     */
    @Test
    public void theBrowserLoadsItsPageAndItsMenuStartsItsIntents() {
        Intent link = new Intent(mApp, InbuiltBrowser.class).putExtra("url", "https://example.com/news");
        InbuiltBrowser browser = Robolectric.buildActivity(InbuiltBrowser.class, link).setup().get();
        assertEquals("https://example.com/news", shadowOf((WebView) browser.findViewById(R.id.dash_inbuilt_browser)).getLastLoadedUrl());

        shadowOf(browser).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(browser).getNextStartedActivity();
        // Either form is accepted, since a send intent may be wrapped in a chooser.
        assertTrue(String.valueOf(share), share.toString().contains("SEND") || share.toString().contains("CHOOSER"));
        shadowOf(browser).clickMenuItem(R.id.open_browser);
        Intent open = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/news", open.getDataString());
    }

    /**
     * A YouTube link opens the player only when it names a video; the player must then hold that
     * id as its cued video.
     */
    @Test
    public void aYouTubeLinkOpensThePlayerWithItsVideoCued() {
        TerrainLauncher launcher = Robolectric.buildActivity(TerrainLauncher.class, HOME).setup().get();
        // Without a video it is a web link like others.
        ActivityHelper.launchURLOrIntent(launcher, "https://www.youtube.com/watch?v=", null);
        assertEquals(InbuiltBrowser.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        ActivityHelper.launchURLOrIntent(launcher, "https://www.youtube.com/watch?v=abc123", null);
        Intent play = shadowOf(launcher).getNextStartedActivity();
        assertEquals(TerrainYouTubeAPIActivity.class.getName(), play.getComponent().getClassName());

        TerrainYouTubeAPIActivity player = Robolectric.buildActivity(TerrainYouTubeAPIActivity.class, play).setup().get();
        // The cue happens after setup, so the looper is idled before the player's field is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        YouTubePlayerView.Player cued = ReflectionHelpers.getField(player, "player");
        assertEquals("abc123", cued.cuedVideo);
    }

    /**
     * The feedback text carries the installed versionCode. Two calls with the same true argument
     * take the alias from enabled to disabled, so each call flips its state.
     */
    @Test
    public void theFeedbackCarriesTheVersionAndTheDefaultLauncherSwitchFlipsTheAliases() throws Exception {
        Intent feedback = TerrainFeedback.getFeedbackIntent(mApp);
        int version = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionCode;
        assertTrue(feedback.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Terrain Version: " + version));

        PackageManager pm = mApp.getPackageManager();
        ComponentName alias2 = new ComponentName("com.torvorio", "com.torvorio.TorvoRioAlias2");
        TerrainFeedback.setDefaultLauncher(mApp, true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias2));
        TerrainFeedback.setDefaultLauncher(mApp, true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias2));
    }

    /**
     * NATIVE graphics makes Robolectric really draw the icons, so the badge shows up as pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBadgeShowsOnTheAppsIconOnlyWhenBadgesAreOnAndTheReferrerIsKept() {
        TestSupport.installApp(mApp, "com.example.mail", "com.example.mail.Inbox", "Mail");
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE").putExtra("badge_count", 3)
                .putExtra("badge_count_package_name", "com.example.mail");
        // Sent before badges are switched on, this count must not be kept.
        mApp.sendBroadcast(badge);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, TerrainBadgeHelper.getBadgeCount(mApp, "com.example.mail"));

        GlobalPreferences.setBoolean("BADGES_ENABLED", true);
        GlobalPreferences.commitPreferences();
        // The launcher is built after the reload, so it starts with badges on.
        GlobalPreferences.reloadPreferences();
        TerrainLauncher launcher = Robolectric.buildActivity(TerrainLauncher.class, HOME).setup().get();
        mApp.sendBroadcast(badge);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, TerrainBadgeHelper.getBadgeCount(mApp, "com.example.mail"));
        launcher.findViewById(R.id.hotseat_all_apps_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView mail = (TextView) TestSupport.find(launcher.findViewById(R.id.apps_grid), v -> v instanceof TextView && "Mail".contentEquals(((TextView) v).getText()));
        // Index 1 of the compound drawables is the top one, the icon drawn above the label.
        Bitmap icon = ((BitmapDrawable) mail.getCompoundDrawables()[1]).getBitmap();
        int radius = icon.getWidth() / 5;
        // The sampled pixel sits near the top-right corner: for a 100-pixel-wide icon, radius is
        // 20, x is 100 - 20*3/10 = 94 and y is 20, where the badge colour is expected.
        assertEquals(0xffd32f2f, icon.getPixel(icon.getWidth() - radius * 3 / 10, radius));

        // Switched off, the kept count is no longer drawn, also after a restart.
        GlobalPreferences.setBoolean("BADGES_ENABLED", false);
        GlobalPreferences.commitPreferences();
        GlobalPreferences.reloadPreferences();
        // A new launcher built after the reload stands for the restart; the count stored earlier
        // is still there but must not be drawn.
        TerrainLauncher again = Robolectric.buildActivity(TerrainLauncher.class, HOME).setup().get();
        again.findViewById(R.id.hotseat_all_apps_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView plain = (TextView) TestSupport.find(again.findViewById(R.id.apps_grid), v -> v instanceof TextView && "Mail".contentEquals(((TextView) v).getText()));
        Bitmap unbadged = ((BitmapDrawable) plain.getCompoundDrawables()[1]).getBitmap();
        // The reused radius is still right, provided the new icon has the same width.
        assertNotEquals(0xffd32f2f, unbadged.getPixel(unbadged.getWidth() - radius * 3 / 10, radius));

        // The referrer broadcast must store its extra unchanged in GlobalPreferences.
        mApp.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("utm_source=store", GlobalPreferences.getString("referrer", null));
    }
}
