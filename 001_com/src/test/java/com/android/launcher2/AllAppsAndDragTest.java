/*
 * Robolectric tests that drive TerrainLauncher through its all-apps panel, widget panel, drag and
 * drop, folders and the panels' header grouping. setUp starts each test from a fresh process with
 * the onboarding closed and four apps installed, with titles picked to fall under different
 * headers. The helpers translate window positions into DragLayer coordinates and play a
 * touch-down, a long press, a move and a lift. Each step idles the main looper so posted work and
 * animations finish. kept reads the workspace back from the model as text, and a second start()
 * stands for a restart that must show the same persisted layout.
 */
package com.android.launcher2;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lanrodex.dash.sdk.GlobalPreferences;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.torvorio.R;
import com.torvorio.TerrainLauncher;
import com.torvorio.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllAppsAndDragTest {

    /**
     * The intent a home activity is started with.
     */
    private static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess(mApp);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Committed before any activity starts, so onCreate adds no onboarding overlay over the
        // drag layer.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("onboarding_closed", true).commit();
        // "2048" falls under the digit header, "Camera" and "clock" under C regardless of case,
        // and "(Beta)" under the header for other characters.
        TestSupport.installApp(mApp, "com.example.camera", "com.example.camera.Main", "Camera");
        TestSupport.installApp(mApp, "com.example.clock", "com.example.clock.Main", "clock");
        TestSupport.installApp(mApp, "com.example.game", "com.example.game.Main", "2048");
        TestSupport.installApp(mApp, "com.example.beta", "com.example.beta.Main", "(Beta)");
    }

    private TerrainLauncher start() {
        // setup() runs create, start, resume and visible; idling then drains work the launcher
        // posted while loading.
        TerrainLauncher launcher = Robolectric.buildActivity(TerrainLauncher.class, HOME).setup().get();
        idle();
        return launcher;
    }

    private static void idle() {
        // Runs every task on the main looper that is due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static StickyGridHeadersSimpleArrayAdapter apps(Launcher launcher) {
        StickyGridHeadersGridView grid = (StickyGridHeadersGridView) launcher.findViewById(R.id.apps_grid);
        // The grid wraps the panel's adapter in a header wrapper, so the test unwraps it to reach
        // the titles.
        return (StickyGridHeadersSimpleArrayAdapter) ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getWrappedAdapter();
    }

    private static List<String> titles(StickyGridHeadersSimpleArrayAdapter adapter) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(adapter.getItem(i).title.toString());
        return titles;
    }

    private static View panelApp(Launcher launcher, String title) {
        // contentEquals compares with the icon's CharSequence text, so a styled label still
        // matches its plain title.
        return TestSupport.find(launcher.findViewById(R.id.apps_grid), v -> v instanceof PagedViewIcon && title.contentEquals(((TextView) v).getText()));
    }

    /** Where the view shows, in the DragLayer: from the window positions Android computes. */
    private static int[] shownAt(Launcher launcher, View view) {
        int[] loc = new int[2];
        int[] layer = new int[2];
        view.getLocationInWindow(loc);
        launcher.getDragLayer().getLocationInWindow(layer);
        // A view at (300, 500) in the window with the layer at (0, 75) shows at (300, 425), the
        // coordinates the layer's dispatchTouchEvent expects.
        return new int[] {loc[0] - layer[0], loc[1] - layer[1]};
    }

    /** The centre of a cell of a page, in the DragLayer. */
    private static int[] cellCenter(Launcher launcher, CellLayout layout, int cellX, int cellY) {
        int[] loc = shownAt(launcher, layout);
        int[] center = new int[2];
        layout.cellToCenterPoint(cellX, cellY, center);
        // cellToCenterPoint gives the centre relative to the layout; adding the layout's own
        // position moves it into the layer.
        return new int[] {loc[0] + center[0], loc[1] + center[1]};
    }

    private static void drag(Launcher launcher, View from, int[] to) {
        // The dragged view is also the one touched.
        drag(launcher, from, from, to);
    }

    /** Touches the centre of what shows, long-presses the view and lifts the touch at the point. */
    private static void drag(Launcher launcher, View from, View shown, int[] to) {
        drag(launcher, from, shown, to, false);
    }

    /** As above; with pictureAt, the lift puts the dragged picture's centre on the point. */
    private static void drag(Launcher launcher, View from, View shown, int[] to, boolean pictureAt) {
        DragLayer layer = launcher.getDragLayer();
        int[] loc = shownAt(launcher, shown);
        long t = SystemClock.uptimeMillis();
        // Every event of the gesture shares down time t. The down lands on the centre of what
        // shows, which becomes the drag's touch point.
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, loc[0] + shown.getWidth() / 2f, loc[1] + shown.getHeight() / 2f, 0));
        // The long press starts the drag; a false result means the view refused it.
        assertTrue(from.performLongClick());
        if (pictureAt) {
            View picture = TestSupport.find(layer, v -> v instanceof DragView);
            int[] at = shownAt(launcher, picture);
            // The lift moves by the gap between the touch and the picture centre. With the touch
            // at (200, 300), the picture centre at (210, 290) and target (50, 60), the touch lifts
            // at (40, 70).
            to = new int[] {to[0] + loc[0] + shown.getWidth() / 2 - at[0] - picture.getWidth() / 2,
                    to[1] + loc[1] + shown.getHeight() / 2 - at[1] - picture.getHeight() / 2};
        }
        assertTrue(launcher.getDragController().isDragging());
        // The delete target showing confirms the launcher entered its drag mode.
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.delete_target).getVisibility());
        // Lets work posted by the long press run before the first move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        // The move and lift at one point make the drop land where the last move was.
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to[0], to[1], 0));
        assertFalse(launcher.getDragController().isDragging());
        // A full second lets the drop animations end and the dropped view settle into its cell.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String titleAt(CellLayout layout, int x, int y) {
        // Null for an empty cell; a taken cell is assumed to hold a TextView shortcut.
        View view = layout.getChildAt(x, y);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** What the model keeps, as "title@screen:x,y in container". */
    private static List<String> kept(Launcher launcher) {
        List<String> items = new ArrayList<String>();
        for (ItemInfo item : launcher.getModel().loadWorkspace()) {
            // A shortcut reads as "Camera@1:3,3", and each folder item adds a line such as "clock
            // in Folder".
            items.add(item.title + "@" + item.screen + ":" + item.cellX + "," + item.cellY);
            if (item instanceof FolderInfo)
                for (ShortcutInfo in : ((FolderInfo) item).contents)
                    items.add(in.title + " in " + item.title);
        }
        return items;
    }

    @Test
    public void thePanelListsAppsUnderTheirHeadersStartsThemAndFollowsInstalls() {
        TerrainLauncher launcher = start();
        StickyGridHeadersSimpleArrayAdapter adapter = apps(launcher);
        // Digits come first, then letters ignoring case, with titles starting in other characters
        // last.
        assertEquals(List.of("2048", "Camera", "clock", "(Beta)"), titles(adapter));

        launcher.findViewById(R.id.hotseat_all_apps_button).performClick();
        idle();
        View camera = panelApp(launcher, "Camera");
        camera.performClick();
        // A tap in the panel starts exactly the tapped app's launcher component.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.camera", "com.example.camera.Main"), started.getComponent());

        TestSupport.installApp(mApp, "com.example.atlas", "com.example.atlas.Main", "Atlas");
        // Only the broadcast tells the launcher. Atlas then sorts between 2048 and Camera, at
        // index 1.
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.atlas")));
        idle();
        assertEquals("Atlas", adapter.getItem(1).title.toString());
        // Camera stays installed in the package manager; the removal broadcast alone drops it from
        // the panel.
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.camera")));
        idle();
        assertFalse(titles(adapter).contains("Camera"));

        // The user disables an app's launcher activity, then enables it again.
        ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.Main");
        // Disabled first, then enabled, so clock must vanish and then come back.
        for (int state : new int[] {PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.COMPONENT_ENABLED_STATE_ENABLED}) {
            mApp.getPackageManager().setComponentEnabledSetting(clock, state, PackageManager.DONT_KILL_APP);
            mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.example.clock")));
            idle();
            assertEquals(state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED, titles(adapter).contains("clock"));
        }
    }

    @Test
    public void anAppDroppedOnAPageStaysAfterARestartAndAFullPageRefusesIt() {
        TerrainLauncher launcher = start();
        launcher.findViewById(R.id.hotseat_all_apps_button).performClick();
        idle();
        CellLayout page = launcher.getWorkspace().getPage(launcher.getWorkspace().getCurrentPage());
        // Camera goes to column 1, row 2 of the page being shown.
        drag(launcher, panelApp(launcher, "Camera"), cellCenter(launcher, page, 1, 2));

        // A drop on the workspace closes the panel.
        assertFalse(launcher.isAllAppsVisible());
        assertEquals("Camera", titleAt(page, 1, 2));
        // A new activity on the same data must place Camera in the same cell from what the model
        // saved.
        TerrainLauncher again = start();
        assertEquals("Camera", titleAt(again.getWorkspace().getPage(again.getWorkspace().getCurrentPage()), 1, 2));

        // Every cell of the page taken: the drop places nothing and says so.
        for (int x = 0; x < page.getCountX(); x++)
            for (int y = 0; y < page.getCountY(); y++)
                if (page.getChildAt(x, y) == null)
                    page.addViewToCellLayout(new View(launcher), new CellLayout.LayoutParams(x, y, 1, 1), true);
        // The filler views are bare Views added only to the layout, so the model count does not
        // include them.
        int before = launcher.getModel().loadWorkspace().size();
        // The panel is opened again because the earlier drop closed it.
        launcher.findViewById(R.id.hotseat_all_apps_button).performClick();
        idle();
        // The target cell (0, 0) is already taken by a filler.
        drag(launcher, panelApp(launcher, "clock"), cellCenter(launcher, page, 0, 0));
        assertEquals(launcher.getString(R.string.out_of_space), ShadowToast.getTextOfLatestToast());
        // The refused drop must not add anything to the model.
        assertEquals(before, launcher.getModel().loadWorkspace().size());
    }

    @Test
    public void aWidgetDroppedOnAPageIsBoundAndShown() throws Exception {
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName("com.example.camera", "com.example.camera.Widget");
        provider.label = "Tide Table";
        provider.minWidth = 100;
        // The test expects 100 by 100 minimum to take 2 by 2 cells, as the dims label asserts.
        provider.minHeight = 100;
        AppWidgetManager widgets = AppWidgetManager.getInstance(mApp);
        shadowOf(widgets).addInstalledProvider(provider);
        GlobalPreferences.setInt("HOME_SCREENS_COUNT", 2);
        GlobalPreferences.setInt("HOME_SCREEN_DEFAULT_INDEX", 1);
        // Committed before start, so the launcher opens with two screens on screen 1, the screen
        // the widget's info must report.
        GlobalPreferences.commitPreferences();
        TerrainLauncher launcher = start();
        assertEquals(1, launcher.getWorkspace().getCurrentPage());
        launcher.findViewById(R.id.hotseat_all_apps_button).performClick();
        launcher.findViewById(R.id.widgets_tab).performClick();
        idle();

        View widget = TestSupport.find(launcher.findViewById(R.id.widgets_grid), v -> v instanceof PagedViewWidget);
        assertEquals("2 × 2", ((TextView) widget.findViewById(R.id.widget_dims)).getText().toString());
        // The preview is drawn off the main thread, so the test waits until it appears.
        TestSupport.await(() -> ((ImageView) widget.findViewById(R.id.widget_preview)).getDrawable() != null);
        widget.performClick();
        // A plain tap does not place the widget; it only shows the hint.
        assertEquals("Touch & hold to place widget", ShadowToast.getTextOfLatestToast());

        CellLayout page = launcher.getWorkspace().getPage(launcher.getWorkspace().getCurrentPage());
        // Its picture over cells 0-1 of rows 0-1.
        int[] corner = cellCenter(launcher, page, 0, 0);
        // The target is the centre of cell (0, 0) plus half a cell each way, the corner shared by
        // cells (0, 0) to (1, 1). With a 120 by 160 cell centred at (60, 80), that is (120, 160),
        // so a 2 by 2 picture centred there covers exactly those cells.
        drag(launcher, widget, widget.findViewById(R.id.widget_preview),
                new int[] {corner[0] + page.getCellWidth() / 2, corner[1] + page.getCellHeight() / 2}, true);
        // Not yet allowed to bind widgets: the user is asked, allows it, and the widget is placed.
        assertNull(TestSupport.find(page, v -> v instanceof AppWidgetHostView));
        // Without permission to bind, the drop asks through a bind activity started for a result.
        ShadowActivity.IntentForResult ask = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, ask.intent.getAction());
        // -1 marks an intent that carried no widget id.
        int askedId = ask.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // Binding the asked id and returning RESULT_OK stands for the user allowing it.
        shadowOf(widgets).bindAppWidgetId(askedId, provider.provider);
        shadowOf(launcher).receiveResult(ask.intent, android.app.Activity.RESULT_OK, null);
        View placed = TestSupport.find(page, v -> v instanceof AppWidgetHostView);
        assertNotNull(placed);
        LauncherAppWidgetInfo info = (LauncherAppWidgetInfo) placed.getTag();
        assertEquals(provider.provider, widgets.getAppWidgetInfo(info.appWidgetId).provider);
        // Order: span X, span Y, cell X, cell Y, screen, with the widget at the top-left cell of
        // screen 1.
        assertEquals(List.of(2, 2, 0, 0, 1), List.of(info.spanX, info.spanY, info.cellX, info.cellY, info.screen));
        // The model keeps a widget item with the same id, so the widget survives a restart.
        assertTrue(launcher.getModel().loadWorkspace().stream().anyMatch(i -> i instanceof LauncherAppWidgetInfo && ((LauncherAppWidgetInfo) i).appWidgetId == info.appWidgetId));
    }

    @Test
    public void homeItemsMoveMakeAndFillFoldersGoBackAndAreRemoved() {
        TerrainLauncher launcher = start();
        CellLayout page = launcher.getWorkspace().getPage(launcher.getWorkspace().getCurrentPage());
        // The screen number is what the model stores with each item.
        int screen = launcher.getWorkspace().getCurrentPage();
        launcher.findViewById(R.id.hotseat_all_apps_button).performClick();
        idle();
        // Three apps fill cells (0, 0), (1, 0) and (2, 0). The panel is reopened before each, as
        // each drop closes it.
        drag(launcher, panelApp(launcher, "Camera"), cellCenter(launcher, page, 0, 0));
        launcher.findViewById(R.id.hotseat_all_apps_button).performClick();
        idle();
        drag(launcher, panelApp(launcher, "clock"), cellCenter(launcher, page, 1, 0));
        launcher.findViewById(R.id.hotseat_all_apps_button).performClick();
        idle();
        drag(launcher, panelApp(launcher, "2048"), cellCenter(launcher, page, 2, 0));

        // A move to a free cell.
        drag(launcher, page.getChildAt(0, 0), cellCenter(launcher, page, 3, 3));
        assertNull(page.getChildAt(0, 0));
        assertEquals("Camera", titleAt(page, 3, 3));
        // The move is saved in the model, not only shown.
        assertTrue(kept(launcher).contains("Camera@" + screen + ":3,3"));

        // Onto another shortcut: a folder of both; onto the folder: it joins, last, also after a restart.
        drag(launcher, page.getChildAt(2, 0), cellCenter(launcher, page, 3, 3));
        // 2048 dropped on Camera turns cell (3, 3) into a folder and frees its own cell.
        assertTrue(page.getChildAt(3, 3) instanceof FolderIcon);
        assertNull(page.getChildAt(2, 0));
        // clock dropped on the folder joins it.
        drag(launcher, page.getChildAt(1, 0), cellCenter(launcher, page, 3, 3));
        // The restarted launcher must show the same contents in the same order, read from the
        // model.
        for (Launcher shown : List.of(launcher, start())) {
            List<String> contents = new ArrayList<String>();
            for (ShortcutInfo in : ((FolderIcon) shown.getWorkspace().getPage(screen).getChildAt(3, 3)).getFolderInfo().contents)
                contents.add(in.title.toString());
            // The item that was dropped on comes first, the dropped one second, and later arrivals
            // last.
            assertEquals(List.of("Camera", "2048", "clock"), contents);
        }
        page.getChildAt(3, 3).performClick();
        // Item 2 of the folder's dialog is clock, the third item.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        assertEquals("com.example.clock", shadowOf(launcher).getNextStartedActivity().getComponent().getPackageName());

        // A drop on the dock's all-apps button puts the folder back; the delete target removes it.
        View folder = page.getChildAt(3, 3);
        CellLayout dock = launcher.getHotseat().getLayout();
        // Cell (2, 0) of the dock holds the all-apps button, so this drop is refused.
        drag(launcher, folder, cellCenter(launcher, dock, 2, 0));
        assertTrue(kept(launcher).contains("Folder@" + screen + ":3,3"));
        assertEquals(folder, page.getChildAt(3, 3));
        // The refused drag restores the same view, visible, in its old cell and record.
        assertEquals(View.VISIBLE, folder.getVisibility());
        // Half the layer's width and 5 pixels from its top is where the delete target shows.
        drag(launcher, folder, new int[] {launcher.getDragLayer().getWidth() / 2, 5});
        assertNull(page.getChildAt(3, 3));
        // Removing the folder also deletes its record, so no line starting with "Folder" stays in
        // the model.
        assertFalse(kept(launcher).stream().anyMatch(s -> s.startsWith("Folder")));
    }

    @Test
    public void theAdaptersGroupByFirstCharacterAndFindSections() {
        for (String label : new String[] {"Tide Table", "moon phase", "9 Day Forecast"}) {
            AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
            // Each provider's class name ends in its label's first character, giving three
            // distinct components.
            provider.provider = new ComponentName("com.example.clock", "com.example.clock." + label.charAt(0));
            provider.label = label;
            shadowOf(AppWidgetManager.getInstance(mApp)).addInstalledProvider(provider);
        }
        TerrainLauncher launcher = start();
        StickyGridHeadersSimpleArrayAdapter adapter = apps(launcher);
        List<String> headers = new ArrayList<String>();
        for (int i = 0; i < adapter.getNumHeaders(); i++) {
            TextView header = (TextView) adapter.getHeaderView(i, null, null);
            headers.add(header.getText() + "=" + adapter.getCountForHeader(i));
        }
        // Digits gather under "0-9", Camera and clock under "C", and "(Beta)" under "*", each
        // header with its count.
        assertEquals(List.of("0-9=1", "C=2", "*=1"), headers);
        StickyGridHeadersSimpleArrayAdapterWidget widgets = (StickyGridHeadersSimpleArrayAdapterWidget) ((StickyGridHeadersBaseAdapterWrapper)
                ((StickyGridHeadersGridView) launcher.findViewById(R.id.widgets_grid)).getAdapter()).getWrappedAdapter();
        List<String> listed = new ArrayList<String>();
        for (int i = 0, item = 0; i < widgets.getNumHeaders(); i++) {
            listed.add("[" + ((TextView) widgets.getHeaderView(i, null, null)).getText() + "]");
            for (int n = 0; n < widgets.getCountForHeader(i); n++)
                listed.add(widgets.getItem(item++).label);
        }
        // The lowercase "moon phase" is filed under the uppercase header M; the digit header comes
        // first, as in the apps panel.
        assertEquals(List.of("[0-9]", "9 Day Forecast", "[M]", "moon phase", "[T]", "Tide Table"), listed);
        // Section C: past the digits' header and row (4 + 4) and its own header (4), at Camera.
        launcher.findViewById(R.id.hotseat_all_apps_button).performClick();
        idle();
        assertEquals(12, adapter.getPositionForSection(3));

        AppWidgetProviderInfo big = new AppWidgetProviderInfo();
        big.minWidth = 1000;
        big.minHeight = 140;
        big.minResizeWidth = 10;
        big.minResizeHeight = 160;
        assertEquals(List.of(4, 2), List.of(Launcher.getSpanForWidget(launcher, big)[0], Launcher.getSpanForWidget(launcher, big)[1]));
        // 1000 by 140 spans 4 by 2, while the minimum span comes only from minResizeWidth and
        // minResizeHeight (10 and 160), giving 1 by 3.
        assertEquals(List.of(1, 3), List.of(Launcher.getMinSpanForWidget(launcher, big)[0], Launcher.getMinSpanForWidget(launcher, big)[1]));
    }
}
