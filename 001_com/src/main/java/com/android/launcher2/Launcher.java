/*
 * Runs the home screen. onCreate makes the model, the drag controller and a listening widget host.
 * setupViews, called once the layout is set, finds the pages, the dock, the delete target and the
 * all-apps panel and fills them. bindItems turns each item LauncherModel returns into a view
 * through createItemView and places it with Workspace.addInScreen; addItem stores a new item
 * before showing it. A widget dropped from the panel is either bound at once or held in
 * mPendingWidget until the bind screen answers in onActivityResult, and package and badge
 * broadcasts keep the panel and icons current until onDestroy unregisters them.
 */
package com.android.launcher2;

import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.services.TerrainBadgeHelper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.torvorio.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The home screen's base Activity: the home-screen pages, the dock and the all-apps panel, with
 * the items LauncherModel keeps.
 */
public class Launcher extends FragmentActivity {
    private static final String TAG = Launcher.class.getSimpleName();

    /**
     * The host keeps its bound widgets under this id, so the same number must be used on every
     * start for widget ids bound earlier to be found again.
     */
    private static final int APPWIDGET_HOST_ID = 1024;
    /**
     * onActivityResult matches this request code to the bind screen that bindAppWidget starts.
     */
    private static final int REQUEST_BIND_APPWIDGET = 11;

    /**
     * The SQLite helper for the favorites table, opened in onCreate and closed in onDestroy.
     */
    private LauncherModel mModel;
    private DragLayer mDragLayer;
    private Workspace mWorkspace;
    private Hotseat mHotseat;
    private View mAllApps;
    private DragController mDragController;
    private DeleteDropTarget mDeleteDropTarget;
    private AppWidgetHost mAppWidgetHost;
    private StickyGridHeadersGridView mAppsGrid;
    /**
     * Set in setupAllApps before either receiver is registered, so the receivers always find it.
     */
    private StickyGridHeadersSimpleArrayAdapter mAppsAdapter;
    /** A dropped widget waiting for the user to let the launcher bind it. */
    private LauncherAppWidgetInfo mPendingWidget;

    /** Installs, removals and updates of packages reach the all-apps panel. */
    private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A package broadcast carries a package: URI, and its scheme-specific part is the bare
            // name, so package:com.example.app gives com.example.app.
            String packageName = intent.getData().getSchemeSpecificPart();
            // The adapter's removeApps takes a list, so the one name is wrapped in one.
            ArrayList<String> packages = new ArrayList<String>();
            packages.add(packageName);
            if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                mAppsAdapter.removeApps(packages, R.layout.apps_header, R.layout.apps_item);
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                // Given a package name, loadApps limits the query to that package's launcher
                // activities.
                mAppsAdapter.addApps(loadApps(packageName), R.layout.apps_header, R.layout.apps_item);
            } else {
                // A changed package lists its launcher activities as they are now: a disabled one goes.
                mAppsAdapter.removeApps(packages, R.layout.apps_header, R.layout.apps_item);
                mAppsAdapter.addApps(loadApps(packageName), R.layout.apps_header, R.layout.apps_item);
            }
        }
    };

    /** An app announced a badge count: the icons are drawn again. */
    private final BroadcastReceiver mBadgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // bindItems builds every page and dock view anew, so each shortcut icon is drawn again
            // with its badge; setting the adapter again makes the grid build its item views again.
            bindItems();
            mAppsGrid.setAdapter(mAppsAdapter);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mModel = new LauncherModel(this);
        mDragController = new DragController(this);
        mAppWidgetHost = new AppWidgetHost(this, APPWIDGET_HOST_ID);
        // The host must listen to deliver widget updates to the views it creates; onDestroy stops
        // it.
        mAppWidgetHost.startListening();
    }

    /** Finds the window's parts once the layout is set, and puts the kept items in them. */
    protected void setupViews() {
        // Each lookup returns null until the layout is set, so this must run after it.
        mDragLayer = (DragLayer) findViewById(R.id.drag_layer);
        mWorkspace = (Workspace) findViewById(R.id.workspace);
        mHotseat = (Hotseat) findViewById(R.id.hotseat);
        mAllApps = findViewById(R.id.right_drawer);
        mDeleteDropTarget = (DeleteDropTarget) findViewById(R.id.delete_target);
        // Both drop targets are registered before bindItems creates the views whose long press
        // starts a drag.
        mDragLayer.setup(mDragController);
        mDeleteDropTarget.setup(this);
        mDragController.addDropTarget(mDeleteDropTarget);
        mDragController.addDropTarget(mWorkspace);
        // bindItems needs mWorkspace and mHotseat, and setupAllApps hands mWorkspace to the
        // adapters, so both run after the lookups.
        bindItems();
        setupAllApps();
    }

    /** The all-apps panel: the apps A-Z under their letters, and the widgets on their tab. */
    private void setupAllApps() {
        mAppsGrid = (StickyGridHeadersGridView) findViewById(R.id.apps_grid);
        // loadApps(null) leaves the intent without a package, so every launcher activity of every
        // package is listed.
        mAppsAdapter = new StickyGridHeadersSimpleArrayAdapter(this, loadApps(null), R.layout.apps_header, R.layout.apps_item);
        mAppsAdapter.setup(this, mWorkspace);
        mAppsGrid.setAdapter(mAppsAdapter);
        final View widgetsGrid = findViewById(R.id.widgets_grid);
        // Copied into an ArrayList so it can be sorted in place.
        ArrayList<AppWidgetProviderInfo> providers = new ArrayList<AppWidgetProviderInfo>(AppWidgetManager.getInstance(this).getInstalledProviders());
        // The adapter's headers go by first letter: the widgets come to it grouped, A-Z.
        Collections.sort(providers, new Comparator<AppWidgetProviderInfo>() {
            @Override
            public int compare(AppWidgetProviderInfo a, AppWidgetProviderInfo b) {
                // A null label sorts as an empty string, ahead of every letter, and surrounding
                // spaces are trimmed, so " Clock" sorts under C.
                return String.CASE_INSENSITIVE_ORDER.compare(a.label == null ? "" : a.label.trim(), b.label == null ? "" : b.label.trim());
            }
        });
        StickyGridHeadersSimpleArrayAdapterWidget widgets = new StickyGridHeadersSimpleArrayAdapterWidget(this,
                providers, R.layout.apps_header, R.layout.widget_item);
        widgets.setup(this, mWorkspace, mDragController);
        ((StickyGridHeadersGridView) widgetsGrid).setAdapter(widgets);
        // One listener serves both tabs: the apps tab shows the apps grid and hides the widgets
        // grid, and any other id does the reverse.
        View.OnClickListener tabs = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean apps = v.getId() == R.id.apps_tab;
                mAppsGrid.setVisibility(apps ? View.VISIBLE : View.GONE);
                widgetsGrid.setVisibility(apps ? View.GONE : View.VISIBLE);
            }
        };
        findViewById(R.id.apps_tab).setOnClickListener(tabs);
        findViewById(R.id.widgets_tab).setOnClickListener(tabs);

        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Without the package scheme the filter would not match these broadcasts, whose data is a
        // package: URI.
        filter.addDataScheme("package");
        registerReceiver(mPackageReceiver, filter);
        // Badge updates are local broadcasts inside this process, so they go through
        // LocalBroadcastManager rather than registerReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBadgeReceiver, new IntentFilter(TerrainBadgeHelper.ACTION_BADGES_UPDATED));
    }

    /** The launcher activities, of one package or of all, sorted by name. */
    private ArrayList<ApplicationInfo> loadApps(String packageName) {
        // setPackage(null) sets no package restriction, so a null name queries every package.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        PackageManager pm = getPackageManager();
        IconCache iconCache = ((LauncherApplication) getApplicationContext()).getIconCache();
        // One label map is shared by every ApplicationInfo built in this call.
        HashMap<Object, CharSequence> labels = new HashMap<Object, CharSequence>();
        ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
        for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
            apps.add(new ApplicationInfo(pm, info, iconCache, labels));
        }
        // Title order, ignoring case, keeps apps with the same first letter together under one
        // header.
        Collections.sort(apps, LauncherModel.getAppNameComparator());
        return apps;
    }

    /**
     * Builds the pages and the dock anew and puts each kept item into its page, the dock or its
     * folder.
     */
    protected void bindItems() {
        // On the first run loadWorkspace fills the table first, by import or from the default
        // layout.
        List<ItemInfo> items = mModel.loadWorkspace();
        // Pages and dock are set up before any item is added into them.
        mWorkspace.setupPages();
        mHotseat.setup(this);
        for (ItemInfo item : items) {
            View view = createItemView(item);
            // When addInScreen finds no room, the item stays in the table and is only logged.
            if (!mWorkspace.addInScreen(view, item)) {
                Log.w(TAG, "bindItems() -- no room for " + item);
            }
        }
    }

    /** An item's view; a long press drags it. */
    View createItemView(ItemInfo item) {
        final View view;
        // Folders get an icon that opens a dialog, widgets get a host view for their bound id, and
        // every other item must be a ShortcutInfo.
        if (item instanceof FolderInfo) {
            final FolderInfo folder = (FolderInfo) item;
            view = new FolderIcon(this, folder);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFolder(folder);
                }
            });
        } else if (item instanceof LauncherAppWidgetInfo) {
            LauncherAppWidgetInfo widget = (LauncherAppWidgetInfo) item;
            view = mAppWidgetHost.createView(this, widget.appWidgetId,
                    AppWidgetManager.getInstance(this).getAppWidgetInfo(widget.appWidgetId));
            // The long-press listener below reads the item's screen from this tag.
            view.setTag(item);
        } else {
            view = createShortcut((ShortcutInfo) item);
        }
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The drag is described by the pressed view and the screen from its tag, so every
                // view made here needs an ItemInfo tag.
                CellLayout.CellInfo cellInfo = new CellLayout.CellInfo();
                cellInfo.cell = v;
                cellInfo.screen = ((ItemInfo) v.getTag()).screen;
                mWorkspace.startDrag(cellInfo);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        return view;
    }

    /** A folder shows its shortcuts; a tap on one starts its app. */
    void openFolder(final FolderInfo folder) {
        // Titles are copied in folder order, so the dialog's row index is the index in
        // folder.contents.
        CharSequence[] titles = new CharSequence[folder.contents.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = folder.contents.get(i).title;
        }
        new AlertDialog.Builder(this).setTitle(folder.title).setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ShortcutInfo shortcut = folder.contents.get(which);
                // No view is passed, since the tap comes from a dialog row.
                startActivitySafely(null, shortcut.intent, shortcut);
            }
        }).show();
    }

    /**
     * Binds a widget dropped from the panel under its id; true when it is bound now. Otherwise the
     * user is asked to let the launcher bind widgets, and the answer places it or lets it go.
     */
    boolean bindAppWidget(LauncherAppWidgetInfo widget, PendingAddWidgetInfo info) {
        // The spans are set before binding, so the widget keeps its size whether the caller adds
        // it now or onActivityResult adds it later.
        widget.spanX = info.spanX;
        widget.spanY = info.spanY;
        // This binds at once when the user has already let this launcher bind widgets, and returns
        // false otherwise.
        if (AppWidgetManager.getInstance(this).bindAppWidgetIdIfAllowed(widget.appWidgetId, info.componentName, info.bindOptions)) {
            return true;
        }
        // Held until onActivityResult places or deletes it; only one widget waits at a time.
        mPendingWidget = widget;
        startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget.appWidgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.componentName), REQUEST_BIND_APPWIDGET);
        // False tells the caller not to place the widget itself.
        return false;
    }

    /** A new item of the home screen: kept by the model and shown in its cell. */
    void addItem(ItemInfo item) {
        // Stored first, so the item has its row id before its view is made.
        mModel.addItemToDatabase(item);
        mWorkspace.addInScreen(createItemView(item), item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that arrives with no widget waiting is ignored.
        if (requestCode == REQUEST_BIND_APPWIDGET && mPendingWidget != null) {
            if (resultCode == RESULT_OK) {
                addItem(mPendingWidget);
            } else {
                // On refusal the allocated id is handed back to the host, so no unbound id is left
                // behind.
                mAppWidgetHost.deleteAppWidgetId(mPendingWidget.appWidgetId);
            }
            mPendingWidget = null;
        }
    }

    /** The cells a widget takes: its minimal size over the home screen's cell size. */
    static int[] getSpanForWidget(Context context, AppWidgetProviderInfo info) {
        return getSpanForWidget(context, info.minWidth, info.minHeight);
    }

    /** The fewest cells a widget can be resized to. */
    static int[] getMinSpanForWidget(Context context, AppWidgetProviderInfo info) {
        return getSpanForWidget(context, info.minResizeWidth, info.minResizeHeight);
    }

    /**
     * Rounds up, keeps at least one cell, then caps at the grid size. With an 80-unit cell,
     * minWidth 170 gives 170/80 = 2.125, rounded up to 3; minWidth 0 gives 1; a width of 10 cells
     * on a 4-wide grid gives 4.
     */
    private static int[] getSpanForWidget(Context context, int minWidth, int minHeight) {
        float cell = context.getResources().getDimension(R.dimen.workspace_cell_size);
        int spanX = Math.max(1, (int) Math.ceil(minWidth / cell));
        int spanY = Math.max(1, (int) Math.ceil(minHeight / cell));
        return new int[] {Math.min(spanX, LauncherModel.getCellCountX()), Math.min(spanY, LauncherModel.getCellCountY())};
    }

    public AppWidgetHost getAppWidgetHost() {
        return mAppWidgetHost;
    }

    public DragController getDragController() {
        return mDragController;
    }

    public boolean isDraggingEnabled() {
        return true;
    }

    /** A drag began: the delete target shows. */
    void onDragStarted() {
        // The delete target shows only while a drag runs, and onDragEnded hides it again.
        mDeleteDropTarget.setVisibility(View.VISIBLE);
    }

    void onDragEnded() {
        mDeleteDropTarget.setVisibility(View.GONE);
    }

    /** A drag from the panel goes on over the home screen: the panel makes way. */
    public void enterSpringLoadedDragMode() {
        // Hiding the panel uncovers the pages so the drop can land on them.
        hideAllApps();
    }

    public void exitSpringLoadedDragMode() {
    }

    public void dismissAllAppsCling(View v) {
    }

    public void lockScreenOrientation() {
        // LOCKED holds the orientation the screen has now; unlockScreenOrientation returns the
        // choice to the system.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public void unlockScreenOrientation(boolean immediate) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void showOutOfSpaceMessage(boolean isHotseatLayout) {
        // The dock and the pages each have their own message.
        Toast.makeText(this, isHotseatLayout ? R.string.hotseat_out_of_space : R.string.out_of_space, Toast.LENGTH_SHORT).show();
    }

    public int getCurrentWorkspaceScreen() {
        return mWorkspace.getCurrentPage();
    }

    /** The last app the panel shows. */
    public int getLastIndexAllApps() {
        // The adapter position of the last grid item on screen.
        return mAppsGrid.getLastVisiblePosition();
    }

    /** A shortcut's view: its app's icon over its title, starting the app on a tap. */
    View createShortcut(final ShortcutInfo info) {
        // Inflated with no parent, so the caller adds it to its cell.
        TextView view = (TextView) View.inflate(this, R.layout.application, null);
        view.setText(info.title);
        // The app's icon is drawn with its package's badge and set above the text.
        view.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(),
                TerrainBadgeHelper.withBadge(this, info.icon, ItemInfo.getPackageName(info.intent))), null, null);
        // The tag is read by the long-press drag and by the click below.
        view.setTag(info);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivitySafely(v, info.intent, info);
            }
        });
        return view;
    }

    /** Starts the app, or says it can't; false when it could not be started. */
    public boolean startActivitySafely(View v, Intent intent, Object tag) {
        // NEW_TASK starts the app in its own task, because the launcher is not the app's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Unable to launch tag=" + tag + " intent=" + intent, e);
            return false;
        }
    }

    public LauncherModel getModel() {
        return mModel;
    }

    public DragLayer getDragLayer() {
        return mDragLayer;
    }

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    public Hotseat getHotseat() {
        return mHotseat;
    }

    public boolean isHotseatLayout(View layout) {
        // Compares by identity with the dock's layout; false before setupViews.
        return mHotseat != null && layout != null && layout == mHotseat.getLayout();
    }

    public void showAllApps() {
        mAllApps.setVisibility(View.VISIBLE);
    }

    protected void hideAllApps() {
        mAllApps.setVisibility(View.GONE);
    }

    public boolean isAllAppsVisible() {
        // False before setupViews, while mAllApps is still null.
        return mAllApps != null && mAllApps.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations made in setupAllApps and the listening begun in onCreate, then
        // closes the database.
        unregisterReceiver(mPackageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBadgeReceiver);
        mAppWidgetHost.stopListening();
        mModel.close();
        super.onDestroy();
    }
}
