/*
 * Keeps a folder's shortcuts in the order they were added.
 */
package com.android.launcher2;

import java.util.ArrayList;

/**
 * A folder of shortcuts; the shortcuts name it as their container.
 */
public class FolderInfo extends ItemInfo {
    public final ArrayList<ShortcutInfo> contents = new ArrayList<ShortcutInfo>();

    public FolderInfo() {
        itemType = ITEM_TYPE_FOLDER;
    }

    public void add(ShortcutInfo item) {
        contents.add(item);
        // Copies the folder's id as it is now; a later change of the id doesn't reach items added
        // before it.
        item.container = id;
        item.screen = 0;
        // The position in contents becomes the cell, so the third item gets cellX 2.
        item.cellX = contents.size() - 1;
        item.cellY = 0;
    }
}
