/*
 * Carries items dragged from the app panel before they exist on the home screen: the component to
 * add, the smallest span it may take and, for widgets, the provider info and the host view bound
 * during the drag. Workspace.onDrop hands the PendingAddWidgetInfo of a dragged widget to
 * Launcher.bindAppWidget.
 */
package com.android.launcher2;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * An item of the panel on its way to the home screen.
 */
class PendingAddItemInfo extends ItemInfo {
    ComponentName componentName;
    /**
     * Both minimum spans start at a single cell.
     */
    int minSpanX = 1;
    int minSpanY = 1;
}

/** A shortcut-making activity on its way to the home screen. */
class PendingAddShortcutInfo extends PendingAddItemInfo {
    ActivityInfo shortcutActivityInfo;
}

/** A widget on its way to the home screen, bound and inflated while it is dragged. */
class PendingAddWidgetInfo extends PendingAddItemInfo {
    AppWidgetProviderInfo info;
    AppWidgetHostView boundWidget;
    Bundle bindOptions;
    int previewImage;
    int icon;

    PendingAddWidgetInfo(AppWidgetProviderInfo info, String mimeType, Parcelable data) {
        itemType = ITEM_TYPE_APPWIDGET;
        this.info = info;
        componentName = info.provider;
        previewImage = info.previewImage;
        icon = info.icon;
    }

    /**
     * The copy reruns the main constructor on the same provider info, then takes the spans and
     * minimums; it shares the same bindOptions Bundle and leaves boundWidget null.
     */
    PendingAddWidgetInfo(PendingAddWidgetInfo copy) {
        this(copy.info, null, null);
        spanX = copy.spanX;
        spanY = copy.spanY;
        minSpanX = copy.minSpanX;
        minSpanY = copy.minSpanY;
        bindOptions = copy.bindOptions;
    }
}
