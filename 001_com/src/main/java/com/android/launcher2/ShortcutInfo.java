/*
 * Holds a home-screen shortcut's launch intent and icon, and adds the intent to the database row
 * that ItemInfo writes.
 */
package com.android.launcher2;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * An app shortcut on the home screen, the dock or in a folder.
 */
public class ShortcutInfo extends ItemInfo {
    public Intent intent;
    public Bitmap icon;

    public ShortcutInfo() {
        itemType = ITEM_TYPE_APPLICATION;
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        // The intent is stored as its toUri(0) string; a null intent stores a null column.
        values.put(LauncherModel.INTENT, intent == null ? null : intent.toUri(0));
    }
}
