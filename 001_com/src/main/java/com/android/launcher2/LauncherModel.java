/*
 * Owns the launcher's SQLite database of home-screen items and the grid sizes kept in the global
 * shared preferences. loadWorkspace fills the favorites table once and records that in
 * preferences. It then reads every row back into ItemInfo objects, attaching shortcuts to their
 * folders after all rows are read. Writes go through each item's onAddToDatabase, so every
 * ItemInfo subtype decides its own columns.
 */
package com.android.launcher2;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.AttributeSet;
import android.util.LongSparseArray;
import android.util.Xml;

import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.utils.DefaultAppHelper;
import com.lanrodex.terrain.utils.FavoritesHelper;
import com.torvorio.R;

import org.xmlpull.v1.XmlPullParser;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The home screen's items, kept in the launcher's own favorites table, and the sizes of the
 * grid and the dock that the layout is built with. On the first run the table is filled from
 * another launcher's favorites where they can be read, else from R.xml.default_workspace.
 */
public class LauncherModel extends SQLiteOpenHelper {
    private static final String TAG = LauncherModel.class.getSimpleName();

    /**
     * The column names of the only table; onAddToDatabase implementations, such as
     * LauncherAppWidgetInfo's, put values under these names.
     */
    static final String TABLE = "favorites";
    static final String ID = "_id";
    static final String TITLE = "title";
    static final String INTENT = "intent";
    static final String CONTAINER = "container";
    static final String SCREEN = "screen";
    static final String CELL_X = "cellX";
    static final String CELL_Y = "cellY";
    static final String SPAN_X = "spanX";
    static final String SPAN_Y = "spanY";
    static final String ITEM_TYPE = "itemType";
    static final String APPWIDGET_ID = "appWidgetId";

    /**
     * Keys in the global shared preferences; the grid defaults to 4 by 4 and the dock to 5 cells
     * when unset.
     */
    private static final String KEY_CELL_COUNT_X = "launcher_cell_count_x";
    private static final String KEY_CELL_COUNT_Y = "launcher_cell_count_y";
    private static final String KEY_HOTSEAT_CELL_COUNT = "launcher_hotseat_cell_count";
    /**
     * Set after the first fill, whether it imported favorites or read the defaults.
     */
    private static final String KEY_FAVORITES_LOADED = "launcher_favorites_loaded";

    private final Context mContext;

    public LauncherModel(Context context) {
        // The file launcher.db at version 1; SQLiteOpenHelper runs onCreate the first time the
        // database is opened.
        super(context, "launcher.db", null, 1);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids from being reused after deletes, so a folder's id, which its
        // shortcuts store as their container, stays unique.
        db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TITLE + " TEXT, " + INTENT + " TEXT, " + CONTAINER + " INTEGER, " + SCREEN + " INTEGER, "
                + CELL_X + " INTEGER, " + CELL_Y + " INTEGER, " + SPAN_X + " INTEGER, " + SPAN_Y + " INTEGER, "
                + ITEM_TYPE + " INTEGER, " + APPWIDGET_ID + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ===== Grid and dock sizes =====

    /** Keeps the home-screen grid the layout is built with from now on. */
    public static void updateWorkspaceLayoutCells(int cellCountX, int cellCountY) {
        // commit writes to disk before returning.
        GlobalPreferences.getSharedPreferencesInstance().edit()
                .putInt(KEY_CELL_COUNT_X, cellCountX).putInt(KEY_CELL_COUNT_Y, cellCountY).commit();
    }

    /** Keeps the number of dock cells the layout is built with from now on. */
    public static void updateHotseatLayoutCells(int cellCount) {
        GlobalPreferences.getSharedPreferencesInstance().edit().putInt(KEY_HOTSEAT_CELL_COUNT, cellCount).commit();
    }

    public static int getCellCountX() {
        return GlobalPreferences.getSharedPreferencesInstance().getInt(KEY_CELL_COUNT_X, 4);
    }

    public static int getCellCountY() {
        return GlobalPreferences.getSharedPreferencesInstance().getInt(KEY_CELL_COUNT_Y, 4);
    }

    public static int getHotseatCellCount() {
        return GlobalPreferences.getSharedPreferencesInstance().getInt(KEY_HOTSEAT_CELL_COUNT, 5);
    }

    // ===== Items =====

    /**
     * The items of the home-screen pages and the dock, with the shortcuts of each folder in it in
     * their order (a shortcut's cellX is its place in its folder);
     * on the first run the table is filled first.
     */
    public List<ItemInfo> loadWorkspace() {
        SharedPreferences prefs = GlobalPreferences.getSharedPreferencesInstance();
        // The fill runs only once: the flag is set after either path, even if the default load
        // stopped early.
        if (!prefs.getBoolean(KEY_FAVORITES_LOADED, false)) {
            if (!importFavorites()) {
                loadDefaultWorkspace();
            }
            prefs.edit().putBoolean(KEY_FAVORITES_LOADED, true).commit();
        }

        List<ItemInfo> items = new ArrayList<ItemInfo>();
        LongSparseArray<FolderInfo> folders = new LongSparseArray<FolderInfo>();
        List<ShortcutInfo> inFolders = new ArrayList<ShortcutInfo>();
        IconCache iconCache = ((LauncherApplication) mContext.getApplicationContext()).getIconCache();
        // Rows come ordered by cellX, then id, so shortcuts in a folder (cellX is their place in
        // it) come out in folder order, and ties keep insertion order.
        try (Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, CELL_X + ", " + ID)) {
            while (c.moveToNext()) {
                ItemInfo item;
                if (c.getInt(c.getColumnIndexOrThrow(ITEM_TYPE)) == ItemInfo.ITEM_TYPE_FOLDER) {
                    FolderInfo folder = new FolderInfo();
                    item = folder;
                    // Folders are kept by row id so their shortcuts, whose container is that id,
                    // can be attached after the loop, whatever order the rows come in.
                    folders.put(c.getLong(c.getColumnIndexOrThrow(ID)), folder);
                } else if (c.getInt(c.getColumnIndexOrThrow(ITEM_TYPE)) == ItemInfo.ITEM_TYPE_APPWIDGET) {
                    item = new LauncherAppWidgetInfo(c.getInt(c.getColumnIndexOrThrow(APPWIDGET_ID)));
                } else {
                    ShortcutInfo shortcut = new ShortcutInfo();
                    String uri = c.getString(c.getColumnIndexOrThrow(INTENT));
                    try {
                        shortcut.intent = uri == null ? null : Intent.parseUri(uri, 0);
                    } catch (URISyntaxException e) {
                        Log.w(TAG, "loadWorkspace() -- bad intent " + uri);
                    }
                    // A row with no intent, or one that can't be parsed, is skipped, whether it
                    // sits on a page or in a folder.
                    if (shortcut.intent == null) {
                        continue;
                    }
                    shortcut.icon = iconCache.getIcon(shortcut.intent);
                    item = shortcut;
                }
                item.id = c.getLong(c.getColumnIndexOrThrow(ID));
                // The row's item type overwrites the one the constructor set.
                item.itemType = c.getInt(c.getColumnIndexOrThrow(ITEM_TYPE));
                item.title = c.getString(c.getColumnIndexOrThrow(TITLE));
                item.container = c.getLong(c.getColumnIndexOrThrow(CONTAINER));
                item.screen = c.getInt(c.getColumnIndexOrThrow(SCREEN));
                item.cellX = c.getInt(c.getColumnIndexOrThrow(CELL_X));
                item.cellY = c.getInt(c.getColumnIndexOrThrow(CELL_Y));
                item.spanX = c.getInt(c.getColumnIndexOrThrow(SPAN_X));
                item.spanY = c.getInt(c.getColumnIndexOrThrow(SPAN_Y));
                // Only items placed directly on a page or the dock are returned; shortcuts with
                // any other container are kept to attach below, and other item kinds with such a
                // container are dropped.
                if (item.container == ItemInfo.CONTAINER_DESKTOP || item.container == ItemInfo.CONTAINER_HOTSEAT) {
                    items.add(item);
                } else if (item instanceof ShortcutInfo) {
                    inFolders.add((ShortcutInfo) item);
                }
            }
        }
        for (ShortcutInfo shortcut : inFolders) {
            FolderInfo folder = folders.get(shortcut.container);
            // A shortcut whose folder row is gone is left out.
            if (folder != null) {
                folder.contents.add(shortcut);
            }
        }
        return items;
    }

    /** Apps by title, ignoring case. */
    public static Comparator<ApplicationInfo> getAppNameComparator() {
        return new Comparator<ApplicationInfo>() {
            @Override
            public int compare(ApplicationInfo a, ApplicationInfo b) {
                // String.valueOf turns a null title into the text "null", so it sorts under N
                // rather than throwing.
                return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a.title), String.valueOf(b.title));
            }
        };
    }

    public void addItemToDatabase(ItemInfo item) {
        ContentValues values = new ContentValues();
        item.onAddToDatabase(values);
        // insert returns the new row id, or -1 when it fails, and that becomes the item's id.
        item.id = getWritableDatabase().insert(TABLE, null, values);
    }

    public void updateItemInDatabase(ItemInfo item) {
        ContentValues values = new ContentValues();
        item.onAddToDatabase(values);
        // The row is found by the item's id, so the item must have been inserted first.
        getWritableDatabase().update(TABLE, values, ID + " = ?", new String[] {Long.toString(item.id)});
    }

    public void deleteItemFromDatabase(ItemInfo item) {
        getWritableDatabase().delete(TABLE, ID + " = ?", new String[] {Long.toString(item.id)});
    }

    /** A shortcut starting the component, titled with its label; null when it isn't installed. */
    private ShortcutInfo shortcutFor(ComponentName component) {
        PackageManager pm = mContext.getPackageManager();
        ActivityInfo info;
        try {
            info = pm.getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Callers skip a component whose activity isn't installed.
            return null;
        }
        ShortcutInfo shortcut = new ShortcutInfo();
        shortcut.intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The title is the installed label, not the source's own title.
        shortcut.title = info.loadLabel(pm);
        return shortcut;
    }

    /**
     * Copies the favorites of the first other launcher that can be read: its shortcuts and folders
     * onto the pages, with as many pages as it uses, and its dock into the dock.
     */
    private boolean importFavorites() {
        FavoritesHelper.ProviderFavorites source = null;
        // Takes the first provider with any favorites; the rest are not read.
        for (FavoritesHelper.ProviderFavorites favorites : FavoritesHelper.getInstance().getAllProvidersFavorites(mContext)) {
            if (favorites != null && !favorites.getFavorites().isEmpty()) {
                source = favorites;
                break;
            }
        }
        if (source == null) {
            return false;
        }
        int screens = FavoritesHelper.getScreenCount(mContext, source.getProviderInfo());
        // The page count only grows; a source with fewer pages leaves HOME_SCREENS_COUNT as it is.
        if (screens > GlobalPreferences.HOME_SCREENS_COUNT) {
            GlobalPreferences.setInt("HOME_SCREENS_COUNT", screens);
            GlobalPreferences.commitPreferences();
        }
        LongSparseArray<FolderInfo> folders = new LongSparseArray<FolderInfo>();
        // Folders are made in a first pass, so shortcuts in the second pass find theirs by the
        // source's id whatever order the source lists them in.
        for (FavoritesHelper.ProviderFavorite favorite : source.getFavorites()) {
            if (favorite.getItemType() == FavoritesHelper.ITEM_TYPE_FOLDER) {
                FolderInfo folder = new FolderInfo();
                folder.title = favorite.getTitle();
                place(folder, favorite);
                // Each folder is stored before any of its shortcuts.
                addItemToDatabase(folder);
                folders.put(favorite.getId(), folder);
            }
        }
        for (FavoritesHelper.ProviderFavorite favorite : source.getFavorites()) {
            // Entries whose intent names no component are skipped, and the shortcut is built from
            // the component alone, so the source intent's other parts are not kept.
            if (favorite.getIntent() == null || favorite.getIntent().getComponent() == null) {
                continue;
            }
            ShortcutInfo shortcut = shortcutFor(favorite.getIntent().getComponent());
            if (shortcut == null) {
                continue;
            }
            // A favorite whose container is one of the folders made above goes into that folder;
            // any other container is placed by place().
            FolderInfo folder = folders.get(favorite.getContainer());
            if (folder != null) {
                folder.add(shortcut);
            } else {
                place(shortcut, favorite);
            }
            addItemToDatabase(shortcut);
        }
        return true;
    }

    private static void place(ItemInfo item, FavoritesHelper.ProviderFavorite favorite) {
        // In the source's dock, a place is given by its screen value, which becomes the dock cellX
        // in row 0; a favorite at dock screen 2 gets cellX 2, cellY 0.
        if (favorite.getContainer() == FavoritesHelper.CONTAINER_HOTSEAT) {
            item.container = ItemInfo.CONTAINER_HOTSEAT;
            item.cellX = favorite.getScreen();
            item.cellY = 0;
        } else {
            item.container = ItemInfo.CONTAINER_DESKTOP;
            item.cellX = favorite.getCellX();
            item.cellY = favorite.getCellY();
        }
        item.screen = favorite.getScreen();
    }

    /**
     * Fills the table from R.xml.default_workspace: an entry names its app by component, or by
     * role ("app": phone, browser, ...), which DefaultAppHelper resolves to the default app or,
     * failing that, to the backup at the role's place among the roles.
     */
    private void loadDefaultWorkspace() {
        XmlResourceParser parser = mContext.getResources().getXml(R.xml.default_workspace);
        AttributeSet attrs = Xml.asAttributeSet(parser);
        // Counts role entries only, in document order: the first "app" entry is resolved with 0
        // and the second with 1.
        int location = 0;
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Only favorite start tags are read; every other event is passed over.
                if (type != XmlPullParser.START_TAG || !"favorite".equals(parser.getName())) {
                    continue;
                }
                // The attributes are read through the Favorite styleable, so their names are the
                // ones declared there.
                TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.Favorite);
                String app = a.getString(R.styleable.Favorite_app);
                ComponentName component = null;
                // A role wins over packageName and className when both are given.
                if (app != null) {
                    component = DefaultAppHelper.getInstance(mContext).getDefaultAppInfo(mContext, app, location++);
                } else if (a.getString(R.styleable.Favorite_packageName) != null) {
                    component = new ComponentName(a.getString(R.styleable.Favorite_packageName),
                            a.getString(R.styleable.Favorite_className));
                }
                ShortcutInfo shortcut = component == null ? null : shortcutFor(component);
                if (shortcut != null) {
                    // A missing or non-numeric attribute makes the parse throw, which ends the
                    // whole load in the catch below while keeping the rows stored so far.
                    shortcut.container = Long.parseLong(a.getString(R.styleable.Favorite_container));
                    shortcut.screen = Integer.parseInt(a.getString(R.styleable.Favorite_screen));
                    shortcut.cellX = Integer.parseInt(a.getString(R.styleable.Favorite_x));
                    shortcut.cellY = Integer.parseInt(a.getString(R.styleable.Favorite_y));
                    addItemToDatabase(shortcut);
                }
                // Returns the TypedArray for reuse; it must not be read after this.
                a.recycle();
            }
        } catch (Exception e) {
            Log.e(TAG, "loadDefaultWorkspace() -- " + e);
        } finally {
            parser.close();
        }
    }
}
