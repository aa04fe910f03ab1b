/*
 * Holds a home-screen widget; besides the common item columns its row keeps the widget id, so
 * loadWorkspace can build a host view for it again.
 */
package com.android.launcher2;

import android.appwidget.AppWidgetHostView;
import android.content.ContentValues;

/**
 * A widget on the home screen, bound under its id in the launcher's AppWidgetHost.
 */
public class LauncherAppWidgetInfo extends ItemInfo {
    public int appWidgetId;
    public AppWidgetHostView hostView;

    public LauncherAppWidgetInfo(int appWidgetId) {
        itemType = ITEM_TYPE_APPWIDGET;
        this.appWidgetId = appWidgetId;
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put(LauncherModel.APPWIDGET_ID, appWidgetId);
    }
}
