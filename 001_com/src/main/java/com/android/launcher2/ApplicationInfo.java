/*
 * Builds an app entry from a resolved launcher activity. The component names the activity in its
 * app's package, and the intent starts it in a new task. The label is loaded once per component
 * through the shared labelCache, and the icon comes from IconCache.
 */
package com.android.launcher2;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * An app of the all-apps panel: a launcher activity with its label and icon.
 */
public class ApplicationInfo extends ItemInfo {
    public Intent intent;
    public Bitmap iconBitmap;
    public ComponentName componentName;
    public long firstInstallTime;

    /** The activity's label (kept in labelCache by component) and its icon from the cache. */
    public ApplicationInfo(PackageManager pm, ResolveInfo info, IconCache iconCache, HashMap<Object, CharSequence> labelCache) {
        itemType = ITEM_TYPE_APPLICATION;
        componentName = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
        intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(componentName)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        title = labelCache.get(componentName);
        if (title == null) {
            // Loading happens only on a miss, so later entries for the same component reuse this
            // label.
            title = info.loadLabel(pm);
            labelCache.put(componentName, title);
        }
        iconBitmap = iconCache.getIcon(intent);
        try {
            firstInstallTime = pm.getPackageInfo(componentName.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that can't be found gives 0 rather than failing the construction.
            firstInstallTime = 0;
        }
    }

    public String getPackageName() {
        return getPackageName(intent);
    }

    /** The home-screen shortcut of this app. */
    public ShortcutInfo makeShortcut() {
        ShortcutInfo shortcut = new ShortcutInfo();
        shortcut.title = title;
        // A new Intent, so changing the shortcut's intent leaves this one alone; the icon bitmap
        // and title are shared, not copied.
        shortcut.intent = new Intent(intent);
        shortcut.icon = iconBitmap;
        return shortcut;
    }
}
