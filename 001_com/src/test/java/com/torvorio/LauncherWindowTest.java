/*
 * Starts the launcher activity under Robolectric and checks its home window: pages, page dots, the
 * dock, and the all-apps and cards drawers. It also covers how a first run fills the dock and
 * pages from installed apps or from another launcher's favorites, how grid and dock settings
 * restart it, and onboarding. Apps are installed through TestSupport with intent filters for the
 * roles the defaults look for. Another launcher is imitated by a package that declares a favorites
 * provider, backed by a stub provider. Every test starts from a fresh process; only the first
 * starts the stub server.
 */
package com.torvorio;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.launcher2.CellLayout;
import com.android.launcher2.FolderIcon;
import com.android.launcher2.Launcher;
import com.android.launcher2.LauncherModel;
import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.terrain.PageIndicator;
import com.lanrodex.terrain.utils.FavoritesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.launcher.FavoritesProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherWindowTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * The launcher is started the way the system starts a home activity.
     */
    private static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess(mApp);
    }

    private TerrainLauncher start() {
        return Robolectric.buildActivity(TerrainLauncher.class, HOME).setup().get();
    }

    /**
     * Stores the flag the launcher reads as onboarding done, so it opens straight to the home
     * window.
     */
    private void skipOnboarding() {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("onboarding_closed", true).commit();
    }

    private static String dockTitle(Launcher launcher, int cell) {
        // The dock is a single row, so a slot is column cell of row 0; an empty slot gives null.
        View view = launcher.getHotseat().getLayout().getChildAt(cell, 0);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /**
     * A filter for the action, with a data scheme added only when one is given.
     */
    private static IntentFilter filter(String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        if (scheme != null)
            filter.addDataScheme(scheme);
        return filter;
    }

    /** Apps that answer the roles of the default home screen. */
    private void installDefaultApps() {
        // Each app declares one filter for one role: dial, viewing https, image capture and
        // picking content.
        TestSupport.installApp(mApp, "com.example.phone", "com.example.phone.Dial", "Phone", filter(Intent.ACTION_DIAL, null));
        TestSupport.installApp(mApp, "com.example.web", "com.example.web.Browse", "Web", filter(Intent.ACTION_VIEW, "https"));
        TestSupport.installApp(mApp, "com.example.camera", "com.example.camera.Shoot", "Camera", filter(MediaStore.ACTION_IMAGE_CAPTURE, null));
        TestSupport.installApp(mApp, "com.example.photos", "com.example.photos.Pick", "Photos", filter(Intent.ACTION_PICK, "content"));
    }

    @Test
    public void theWindowHasItsPagesDotsAndDock() throws Exception {
        TestSupport.server();
        skipOnboarding();
        // Three pages with the second, index 1, shown first; the commit writes them before the
        // launcher reads them.
        GlobalPreferences.setInt("HOME_SCREENS_COUNT", 3);
        GlobalPreferences.setInt("HOME_SCREEN_DEFAULT_INDEX", 1);
        GlobalPreferences.commitPreferences();
        TerrainLauncher launcher = start();

        assertSame(launcher.getContentResolver(), TerrainLauncher.getTheContentResolver());
        assertEquals(3, launcher.getWorkspace().getChildCount());
        assertEquals(1, launcher.getWorkspace().getCurrentPage());
        // One dot per page.
        assertEquals(3, ((PageIndicator) launcher.findViewById(R.id.page_indicator)).getChildCount());
        assertEquals(5, launcher.getHotseat().getLayout().getCountX());
        // The middle of the five dock slots holds the all-apps button.
        assertEquals("Apps", dockTitle(launcher, 2));
        assertNull(launcher.findViewById(R.id.onboarding_viewpager));

        launcher.findViewById(R.id.hotseat_all_apps_button).performClick();
        assertTrue(launcher.isAllAppsVisible());
        launcher.closeSidebar();
        // Idles a second so closing the sidebar finishes before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(launcher.isAllAppsVisible());
        launcher.findViewById(R.id.hotseat_drawer_button).performClick();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.left_drawer).getVisibility());
        launcher.CloseCardsDrawerOk(false);
        assertEquals(View.GONE, launcher.findViewById(R.id.left_drawer).getVisibility());

        launcher.getWorkspace().snapToPage(2);
        assertEquals(2, launcher.getWorkspace().getCurrentPage());
        // The drawer's first load ends here, so that its answer doesn't reach the next test.
        TestSupport.await(() -> !launcher.isSpinnerDisplayed());
        TestSupport.awaitBatches();
    }

    @Test
    public void aFirstRunFillsTheDockFromTheDefaultsAndATapStartsTheApp() {
        skipOnboarding();
        installDefaultApps();
        TerrainLauncher launcher = start();

        // The defaults fill slots 0, 3 and 4; slot 1 stays empty and slot 2 is the all-apps
        // button.
        assertEquals("Phone", dockTitle(launcher, 0));
        assertNull(dockTitle(launcher, 1));
        assertEquals("Web", dockTitle(launcher, 3));
        assertEquals("Camera", dockTitle(launcher, 4));
        // The photos app goes on page 0 at column 1, row 3, not in the dock.
        assertEquals("Photos", ((TextView) launcher.getWorkspace().getPage(0).getChildAt(1, 3)).getText().toString());

        // Tapping the dock icon starts the activity that answered the dial role.
        launcher.getHotseat().getLayout().getChildAt(0, 0).performClick();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.phone", "com.example.phone.Dial"), started.getComponent());
    }

    @Test
    public void aRoleThatNothingAnswersTakesItsBackup() {
        skipOnboarding();
        // Installed here with no intent filter passed, yet the launcher still puts this dialer
        // activity in the first dock slot.
        TestSupport.installApp(mApp, "com.android.dialer", "com.android.dialer.DialtactsActivity", "Dialer");
        TerrainLauncher launcher = start();
        assertEquals("Dialer", dockTitle(launcher, 0));
    }

    private void installOtherLauncher() {
        // A package declaring a provider with this authority, class and read permission; the stub
        // registered below serves its favorites table.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.example.launcher.settings";
        provider.name = "com.example.launcher.LauncherProvider";
        provider.packageName = "com.example.launcher";
        provider.readPermission = "com.android.launcher.permission.READ_SETTINGS";
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.launcher";
        pkg.applicationInfo = new android.content.pm.ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.providers = new ProviderInfo[] {provider};
        shadowOf(mApp.getPackageManager()).installPackage(pkg);
        Robolectric.setupContentProvider(FavoritesProvider.class, provider.authority);
    }

    private void addFavorite(String title, String component, long container, int screen, int x, int y, int type) {
        // Columns of one favorites row; the intent is stored as its URI string from toUri(0).
        ContentValues values = new ContentValues();
        values.put("title", title);
        // A row with no component, such as a folder, gets no intent column.
        if (component != null)
            values.put("intent", new Intent(Intent.ACTION_MAIN).setComponent(ComponentName.unflattenFromString(component)).toUri(0));
        values.put("container", container);
        values.put("screen", screen);
        values.put("cellX", x);
        values.put("cellY", y);
        values.put("itemType", type);
        mApp.getContentResolver().insert(Uri.parse("content://com.example.launcher.settings/favorites"), values);
    }

    @Test
    public void anotherLaunchersFavoritesAreImportedOntoThePagesAndTheDock() {
        skipOnboarding();
        installDefaultApps();
        installOtherLauncher();
        // Container -101 rows are dock rows whose screen is their slot, and -100 rows go on pages
        // at screen, cellX and cellY. The itemType 2 row with no intent is expected to come out as
        // a folder.
        addFavorite("Phone", "com.example.phone/.Dial", -101, 0, 0, 0, 0);
        addFavorite("Camera", "com.example.camera/.Shoot", -101, 1, 1, 0, 0);
        addFavorite("Web", "com.example.web/.Browse", -100, 1, 2, 2, 0);
        addFavorite("Things", null, -100, 0, 0, 0, 2);
        // The test expects this row, with container 4, inside the "Things" folder.
        addFavorite("Photos", "com.example.photos/.Pick", 4, 0, 0, 0, 0);
        // The dock's rows keep their slot as their screen: dock slot 4 makes no page.
        addFavorite("Web", "com.example.web/.Browse", -101, 4, 4, 0, 0);
        TerrainLauncher launcher = start();

        // Pages 0 and 1 come from the page rows; the dock rows add none.
        assertEquals(2, launcher.getWorkspace().getChildCount());
        assertEquals("Phone", dockTitle(launcher, 0));
        assertEquals("Camera", dockTitle(launcher, 1));
        assertEquals("Web", ((TextView) launcher.getWorkspace().getPage(1).getChildAt(2, 2)).getText().toString());
        FolderIcon folder = (FolderIcon) launcher.getWorkspace().getPage(0).getChildAt(0, 0);
        assertEquals("Things", folder.getText().toString());
        assertEquals("Photos", folder.getFolderInfo().contents.get(0).title.toString());
    }

    @Test
    public void theHotSeatShiftMovesTheFreeSlotToTheAllAppsIndex() {
        // No launcher is started; the helper reads the other launcher's favorites directly.
        installDefaultApps();
        installOtherLauncher();
        addFavorite("Phone", "com.example.phone/.Dial", -101, 0, 0, 0, 0);
        addFavorite("Web", "com.example.web/.Browse", -101, 1, 1, 0, 0);
        addFavorite("Camera", "com.example.camera/.Shoot", -101, 2, 2, 0, 0);
        addFavorite("Photos", "com.example.photos/.Pick", -101, 4, 4, 0, 0);
        // The first provider found, here the only one, the one installOtherLauncher declared.
        FavoritesHelper.ProviderFavorites favorites = FavoritesHelper.getInstance().getAllProvidersFavorites(mApp).get(0);
        StringBuilder slots = new StringBuilder();
        for (FavoritesHelper.ProviderFavorite favorite : favorites.getContainerFavorites(FavoritesHelper.CONTAINER_HOTSEAT))
            slots.append(favorite.getTitle()).append(favorite.getScreen()).append(' ');
        // The free slot 3 moves to the all-apps index 2, so Camera goes from 2 to 3.
        assertEquals("Phone0 Web1 Camera3 Photos4 ", slots.toString());
    }

    /** Sets the grid through the settings' grid picker, as a person would. */
    private static void pickGrid(Launcher launcher, int rows, int cols) {
        // Built with null attributes and handed its dialog view, as the settings screen would.
        GridSizeDialogPreference picker = new GridSizeDialogPreference(launcher, null);
        View dialog = LayoutInflater.from(launcher).inflate(R.layout.preference_number_picker_dialog, null);
        // The pickers are set after binding, and onDialogClosed(true) acts as the OK button: the
        // first picker gives rows and the second columns.
        picker.onBindDialogView(dialog);
        ((NumberPicker) dialog.findViewById(R.id.number_picker1)).setValue(rows);
        ((NumberPicker) dialog.findViewById(R.id.number_picker2)).setValue(cols);
        picker.onDialogClosed(true);
    }

    @Test
    public void aGridChangeRestartsTheLauncherWithTheNewCellsAndKeepsTheItems() {
        skipOnboarding();
        installDefaultApps();
        ActivityController<TerrainLauncher> first = Robolectric.buildActivity(TerrainLauncher.class, HOME).setup();

        // Five rows, three columns.
        pickGrid(first.get(), 5, 3);
        // Runs the preference change handling queued on the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // X counts columns and Y counts rows, so the picked 5 rows by 3 columns read back as 3 and
        // 5.
        assertEquals(3, LauncherModel.getCellCountX());
        assertEquals(5, LauncherModel.getCellCountY());
        // The launcher finishes itself and starts a new instance of itself.
        assertTrue(first.get().isFinishing());
        Intent restart = shadowOf(mApp).getNextStartedActivity();
        assertEquals(TerrainLauncher.class.getName(), restart.getComponent().getClassName());
        // The old instance is destroyed before a new one is built from the restart intent.
        first.destroy();

        TerrainLauncher second = Robolectric.buildActivity(TerrainLauncher.class, restart).setup().get();
        CellLayout page = second.getWorkspace().getPage(0);
        assertEquals(3, page.getCountX());
        assertEquals(5, page.getCountY());
        assertEquals("Phone", dockTitle(second, 0));
        // The photos default at column 1, row 3 still fits in 3 columns and 5 rows, so it is kept.
        assertNotNull(page.getChildAt(1, 3));
    }

    @Test
    public void aDockChangeRestartsTheLauncherWithThatManyCells() {
        skipOnboarding();
        ActivityController<TerrainLauncher> first = Robolectric.buildActivity(TerrainLauncher.class, HOME).setup();
        // Writing the dock size straight into the shared preferences triggers the same restart as
        // the settings screen.
        GlobalPreferences.getSharedPreferencesInstance().edit().putInt(mApp.getString(R.string.prefs_key_dock), 4).commit();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(first.get().isFinishing());
        first.destroy();

        TerrainLauncher second = Robolectric.buildActivity(TerrainLauncher.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
        assertEquals(4, second.getHotseat().getLayout().getCountX());
    }

    @Test
    public void aGridValueThatIsNotRowsAndColumnsChangesNothing() {
        skipOnboarding();
        ActivityController<TerrainLauncher> launcher = Robolectric.buildActivity(TerrainLauncher.class, HOME).setup();
        // "five|4" is not a pair of numbers; the launcher stays running and the grid stays 4 by 4.
        GlobalPreferences.getSharedPreferencesInstance().edit().putString(mApp.getString(R.string.prefs_key_base_grid), "five|4").commit();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(launcher.get().isFinishing());
        assertEquals(4, LauncherModel.getCellCountX());
        assertEquals(4, LauncherModel.getCellCountY());
    }

    /** The page the pager shows. */
    private static View current(ViewPager pager) {
        // Children are not kept in item order, so the shown page is the child whose left edge
        // equals current item times pager width: item 2 of a 480-wide pager sits at 960.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth())
                return pager.getChildAt(i);
        }
        throw new AssertionError("no page at " + pager.getCurrentItem());
    }

    @Test
    public void onboardingShowsOnTheFirstRunOnlyAndStoresTheChosenPacks() {
        // No onboarding flag is stored, so this first start shows the pager.
        ActivityController<TerrainLauncher> first = Robolectric.buildActivity(TerrainLauncher.class, HOME).setup();
        View pager = first.get().findViewById(R.id.onboarding_viewpager);
        assertNotNull(pager);
        ViewPager viewPager = (ViewPager) pager;
        // Four Next taps, each followed by a second of idling so the scroll settles, move the
        // pager from item 0 to item 4, the last page.
        for (int page = 0; page < 4; page++) {
            current(viewPager).findViewWithTag("next_button").performClick();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        assertEquals(4, viewPager.getCurrentItem());
        View finish = current(viewPager).findViewWithTag("next_button");
        // On the last page the same button finishes onboarding.
        finish.performClick();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("onboarding_closed", false));
        // The chosen packs are stored as one comma-separated string; with no page changed, it
        // holds the packs checked by default.
        assertEquals("productivity,utility,apps_contacts,photos,news,social,onboarding_default",
                PreferenceManager.getDefaultSharedPreferences(mApp).getString("onboarding_checked_keys", null));
        // Finishing starts the home intent again.
        assertTrue(shadowOf(mApp).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Pausing and resuming removes the pager from this instance.
        first.pause().resume();
        assertNull(first.get().findViewById(R.id.onboarding_viewpager));

        // A new instance also skips onboarding now that the flag is stored.
        assertNull(start().findViewById(R.id.onboarding_viewpager));
    }
}
