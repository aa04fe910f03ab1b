/*
 * Holds the fields every launcher item shares and writes them into ContentValues under
 * LauncherModel's column names. Subclasses set itemType and add their own fields.
 */
package com.android.launcher2;

import android.content.ContentValues;
import android.content.Intent;

/**
 * An item of the home screen or the dock: where it sits and what it is, as LauncherModel keeps it.
 */
public class ItemInfo {
    /**
     * The id of an item not yet stored; DeleteDropTarget refuses such items.
     */
    public static final long NO_ID = -1;

    public static final int ITEM_TYPE_APPLICATION = 0;
    public static final int ITEM_TYPE_SHORTCUT = 1;
    public static final int ITEM_TYPE_FOLDER = 2;
    public static final int ITEM_TYPE_APPWIDGET = 4;

    public static final long CONTAINER_DESKTOP = -100;
    public static final long CONTAINER_HOTSEAT = -101;

    public long id = NO_ID;
    public int itemType;
    /** CONTAINER_DESKTOP, CONTAINER_HOTSEAT or the id of the folder holding the item. */
    public long container = NO_ID;
    /** The home-screen page, or for the dock the cell. */
    public int screen = -1;
    public int cellX = -1;
    public int cellY = -1;
    /**
     * Cells covered across and down; CellLayout.calculateSpans may raise these for a pending
     * widget.
     */
    public int spanX = 1;
    public int spanY = 1;
    public CharSequence title;

    /** The package an item's intent starts, or "" when it names none. */
    static String getPackageName(Intent intent) {
        if (intent != null) {
            // An explicit package is preferred; the component's package is the fallback.
            String packageName = intent.getPackage();
            if (packageName == null && intent.getComponent() != null) {
                packageName = intent.getComponent().getPackageName();
            }
            if (packageName != null) {
                return packageName;
            }
        }
        return "";
    }

    void onAddToDatabase(ContentValues values) {
        // The id isn't written, and a null title is stored as null rather than as text.
        values.put(LauncherModel.ITEM_TYPE, itemType);
        values.put(LauncherModel.CONTAINER, container);
        values.put(LauncherModel.SCREEN, screen);
        values.put(LauncherModel.CELL_X, cellX);
        values.put(LauncherModel.CELL_Y, cellY);
        values.put(LauncherModel.SPAN_X, spanX);
        values.put(LauncherModel.SPAN_Y, spanY);
        values.put(LauncherModel.TITLE, title == null ? null : title.toString());
    }

    @Override
    public String toString() {
        // Example: an app with id 5 on the desktop, screen 0, cell 1,2 reads ApplicationInfo(id=5
        // type=0 container=-100 screen=0 cell=1,2 span=1x1 title=...).
        return getClass().getSimpleName() + "(id=" + id + " type=" + itemType + " container=" + container
                + " screen=" + screen + " cell=" + cellX + "," + cellY + " span=" + spanX + "x" + spanY
                + " title=" + title + ")";
    }
}
