/*
 * Turns app icons into square bitmaps of 48 dip and keeps them by component in a map. getIcon is
 * synchronized, so threads share the map one at a time. The getFullResIcon methods skip both the
 * scaling and the map.
 */
package com.android.launcher2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * The apps' icons at the launcher's icon size, kept once loaded.
 */
public class IconCache {
    private final Context mContext;
    private final int mIconSize;
    private final HashMap<ComponentName, Bitmap> mCache = new HashMap<ComponentName, Bitmap>();

    public IconCache(Context context) {
        mContext = context;
        // Example: density 1.5 gives 72 px.
        mIconSize = (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The icon of the activity the intent starts, or the system's default app icon when nothing
     * resolves it.
     */
    public synchronized Bitmap getIcon(Intent intent) {
        PackageManager pm = mContext.getPackageManager();
        // Resolved on every call, cache hit or not. The result also gives the component when the
        // intent names none.
        ResolveInfo info = pm.resolveActivity(intent, 0);
        ComponentName component = intent.getComponent();
        if (component == null && info != null) {
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Bitmap icon = component == null ? null : mCache.get(component);
        if (icon == null) {
            Drawable drawable = info != null ? info.loadIcon(pm) : pm.getDefaultActivityIcon();
            icon = toBitmap(drawable);
            // The component is null only when the intent names none and nothing resolves it. The
            // default icon is then made again on each call and never kept.
            if (component != null) {
                mCache.put(component, icon);
            }
        }
        return icon;
    }

    /** An activity's own icon, at its full resolution. */
    public Drawable getFullResIcon(ActivityInfo info) {
        return info.loadIcon(mContext.getPackageManager());
    }

    /** A package's drawable resource, or the default app icon when it can't be read. */
    public Drawable getFullResIcon(String packageName, int iconId) {
        Drawable d = mContext.getPackageManager().getDrawable(packageName, iconId, null);
        // getDrawable gives null when the package or resource can't be found.
        return d != null ? d : mContext.getPackageManager().getDefaultActivityIcon();
    }

    private Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // Scaled to a square, so a bitmap of other proportions is stretched.
            return Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), mIconSize, mIconSize, true);
        }
        Bitmap bitmap = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
        // This changes the drawable's own bounds.
        drawable.setBounds(0, 0, mIconSize, mIconSize);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
