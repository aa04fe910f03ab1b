/*
 * Loads every launcher activity on a background thread and hands the sorted list to a listener on
 * the UI thread. It also defines AppEntry, the in-memory model of one launchable activity.
 * doInBackground runs loadAppsOnce, which queries PackageManager for ACTION_MAIN/CATEGORY_LAUNCHER
 * activities, wraps each in an AppEntry, sorts them by label, adds the settings entries, and sends
 * a local apps-loaded broadcast. onPostExecute passes the result to the listener if one is set.
 * AppEntry can be built from a ResolveInfo or from a package and activity name pair, is stored in
 * JSON as that pair, and lazily caches a lowercase search string and a Base64 WebP copy of its
 * icon.
 */
package com.lanrodex.terrain.search;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.SettingsAppList;
import com.lanrodex.terrain.utils.ActivityHelper;
import com.lanrodex.terrain.utils.Analytics;

import java.io.ByteArrayOutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for loading the list of installed applications
 */
public class AppListLoader extends AsyncTask<Void, Void, List<AppListLoader.AppEntry>> {
    private static final String TAG = AppListLoader.class.getSimpleName();
    /**
     * Must be set before the task finishes. If it is still null at onPostExecute, the loaded list
     * is dropped.
     */
    private OnAppListLoadedListener mListener;
    /**
     * Used for the package manager and the broadcast, and handed back to the listener with the
     * result.
     */
    private Context mContext;

    public interface OnAppListLoadedListener {
        public void onAppListLoaded(Context context, List<AppEntry> result);
    }

    public AppListLoader(Context context) {
        mContext = context;
    }

    public void setOnAppListLoadedListener(OnAppListLoadedListener listener) {
        mListener = listener;
    }

    @Override
    protected List<AppEntry> doInBackground(Void... params) {
        Log.d(TAG, "doInBackground() -- START");
        // Runs on the AsyncTask worker thread, so the package manager queries and icon loading
        // stay off the UI thread.
        return loadAppsOnce();
    }

    @Override
    protected void onPostExecute(List<AppEntry> apps) {
        Log.d(TAG, "onPostExecute() -- START");
        // onPostExecute runs on the UI thread, so the listener may touch views directly.
        if (mListener != null) {
            mListener.onAppListLoaded(mContext, apps);
        }
    }

    private List<AppEntry> loadAppsOnce() {
        Log.d(TAG, "loadAppsOnce() -- START");
        PackageManager packageManager = mContext.getPackageManager();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> apps;
        // A RuntimeException from the package manager is treated as an empty app list. The task
        // still completes and returns only the settings entries.
        try {
            apps = packageManager.queryIntentActivities(mainIntent, 0);
        } catch (RuntimeException e) {
            Log.e(TAG, "loadAppsOnce() -- package manager died");
            apps = new ArrayList<ResolveInfo>();
        }


        List<AppEntry> entries = new ArrayList<AppEntry>(apps.size());
        for (ResolveInfo resInfo : apps) {
            // Each loadLabel call in this log line makes another package manager lookup per app.
            Log.v(TAG, "APP: Name: " + resInfo.activityInfo.name + " // " + resInfo.loadLabel(packageManager).toString() + " // "
                    + resInfo.activityInfo.applicationInfo.loadLabel(packageManager) + " // " + resInfo.activityInfo.applicationInfo.packageName);
            // Each entry loads its icon and label here, which is the costly part of the loop.
            AppEntry entry = new AppEntry(mContext, resInfo);
            entries.add(entry);
         }
        // Sorting happens before the settings entries are added, so those entries stay at the end
        // in their own order instead of being mixed in alphabetically.
        Collections.sort(entries, ALPHA_COMPARATOR);
        // Add system settings
        entries.addAll(SettingsAppList.getInstance(mContext.getApplicationContext()).getAllEntries());

        // Send "Apps loaded" intent to anyone interested
        Intent loadedIntent = new Intent("com.lanrodex.terrain.dash.APPS_LOADED_ACTION");
        // The broadcast goes out from the worker thread before onPostExecute hands the list to the
        // listener, so receivers may run before the listener does.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(loadedIntent);

        Log.i(TAG, "loadAppsOnce indexing completed with total app count: " + entries.size());
        Log.d(TAG, "loadAppsOnce() -- END");
        return entries;
    }

    /**
     * Represents a Terrain app (launchable app)
     */
    public static class AppEntry {
        private Drawable mIcon;
        /**
         * Cached Base64 form of the icon. Null means it has not been encoded yet, and it is reset
         * to null whenever the icon is replaced.
         */
        private String mIconBase64;
        private String mLabel;
        private String mActivityName;
        private String mActivityPackageName;
        /**
         * Filled lazily by getSearchString and kept from then on. Neither setLabel nor setAliases
         * resets it.
         */
        private String mSearchString = null;
        private String mAliases = null;

        /**
         * Protected default constructor for subclass usage
         */
        protected AppEntry() {
            super();
        }

        /**
         * Constructs app entry from the ResolveInfo object
         */
        public AppEntry(Context context, ResolveInfo resInfo) {
            super();
            // Fills the names, icon and label straight from an already resolved ResolveInfo, with
            // no lookup that can fail.
            loadDataFromResolveInfo(context, resInfo);
        }

        /**
         * Constructs entry from package name, activity name
         * @throws PackageManager.NameNotFoundException if the activity cannot be resolved
         */
        public AppEntry(Context context, String activityPackageName, String activityName) throws PackageManager.NameNotFoundException {
            super();

            // Null names are rejected with NullPointerException. A component that does not resolve
            // gets NameNotFoundException instead.
            if (activityPackageName == null) throw new NullPointerException("Activity Package Name is null");
            if (activityName == null) throw new NullPointerException("Activity Name is null");
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(activityPackageName, activityName));
            // With an explicit component set, resolveActivity returns null when no activity
            // matches, which is turned into NameNotFoundException below.
            ResolveInfo resInfo = context.getPackageManager().resolveActivity(intent, 0);
            if (resInfo == null) {
                Log.e(TAG, "AppEntry: App not found " + activityName + " // " + activityPackageName);
                throw new PackageManager.NameNotFoundException(activityName);
            }
            loadDataFromResolveInfo(context, resInfo);
        }

        /**
         * Only the two names are written. The label and icon are rebuilt from the package manager
         * when fromJson reads the object back.
         */
        public static JSONObject toJson(AppEntry appEntry) {
            JSONObject json = new JSONObject();
            try {
                json.put("activity_package_name", appEntry.mActivityPackageName);
                json.put("activity_name", appEntry.mActivityName);
            } catch (JSONException e) {
                Log.e(TAG, "toJson() -- ERROR: " + e);
            }
            return json;
        }

        public static JSONObject toJson(String activityPackageName, String activityName) {
            // Returns null, not an empty object, when either name is null or empty.
            if (TextUtils.isEmpty(activityPackageName) || TextUtils.isEmpty(activityName)) return null;
            JSONObject json = new JSONObject();
            try {
                json.put("activity_package_name", activityPackageName);
                json.put("activity_name", activityName);
            } catch (JSONException e) {
                Log.e(TAG, "toJson() -- ERROR: " + e);
            }
            return json;
        }

        /**
         * Returns null when either key is missing or empty, or when the activity no longer
         * resolves, so callers must check for null.
         */
        public static AppEntry fromJson(Context context, JSONObject json) {
            String activityPackageName = null;
            String activityName = null;
            try {
                // getString throws JSONException when a key is absent. If the first key fails,
                // both names stay null; if only the second fails, activityName stays null, and
                // either way no entry is built.
                activityPackageName = json.getString("activity_package_name");
                activityName = json.getString("activity_name");
            } catch (JSONException e) {
                Log.e(TAG, "fromJson() -- " + e);
            }
            AppEntry appEntry = null;
            if (!TextUtils.isEmpty(activityPackageName) && !TextUtils.isEmpty(activityName)) {
                try {
                    appEntry = new AppListLoader.AppEntry(context, activityPackageName, activityName);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "fromJson() -- ERROR: " + e);
                }
            }
            return appEntry;
        }

        /**
         * Clearing mIconBase64 makes the next getIconBase64 call encode the newly loaded icon.
         */
        private void loadDataFromResolveInfo(Context context, ResolveInfo resInfo) {
            mActivityPackageName = resInfo.activityInfo.packageName;
            mActivityName = resInfo.activityInfo.name;
            mIcon = resInfo.loadIcon(context.getPackageManager());
            setLabel(resInfo.loadLabel(context.getPackageManager()).toString());
            mIconBase64 = null;
        }

        /**
         * Draws the icon at its intrinsic size onto a white ARGB_8888 bitmap, so transparent areas
         * come out white. It then compresses the bitmap as WEBP at quality 50 and Base64-encodes
         * the bytes. Base64.DEFAULT inserts line breaks into the output.
         */
        public String encodeIcon(Drawable icon) {
            Log.d(TAG, "encodeIcon() -- START");
            int width = icon.getIntrinsicWidth();
            int height = icon.getIntrinsicHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // White background behind the icon
            canvas.drawColor(Color.WHITE);

            // The bounds must be set before draw, or the drawable would not fill the bitmap.
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.WEBP, 50, stream);

            byte[] bitmapByte = stream.toByteArray();
            Log.d(TAG, "encodeIcon() -- size: " + bitmapByte.length);

            return Base64.encodeToString(bitmapByte, Base64.DEFAULT);
        }

        public String getActivityName() {
            return mActivityName;
        }

        public void setActivityName(String name) {
            mActivityName = name;
        }

        public String getActivityPackageName() {
            return mActivityPackageName;
        }

        public void setActivityPackageName(String name) {
            mActivityPackageName = name;
        }

        public String getLabel() {
            return mLabel;
        }

        public void setLabel(String label) {
            mLabel = label;
        }

        public Drawable getIcon() {
            return mIcon;
        }

        public void setIcon(Drawable icon) {
            // Clears the cached encoding so the next getIconBase64 call encodes the new drawable.
            mIconBase64 = null;
            mIcon = icon;
        }

        public void setAliases(String aliases) {
            mAliases = aliases;
        }

        public String getAliases() {
            return mAliases;
        }

        private void refreshSearchString() {
            // String concatenation turns a null alias into the text "null". For example, label
            // "Maps" with no aliases gives "maps null".
            mSearchString = (mLabel + " " + mAliases).toLowerCase();
        }

        public String getSearchString() {
            if (mSearchString == null) {
                refreshSearchString();
            }
            return mSearchString;
        }

        public void launchApp(Context context) {
            Log.d(TAG, "Launching app..." + mActivityPackageName);
            // The activity class name is set explicitly, so only this exact activity is targeted,
            // not just the package's main activity.
            ComponentName name = new ComponentName(mActivityPackageName, mActivityName);
            Intent i = new Intent();
            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the activity.
            // RESET_TASK_IF_NEEDED brings an existing task of the app to the front in its reset
            // state.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            i.setComponent(name);
            try {
                context.startActivity(i);
            } catch (SecurityException e) {
                // The activity cannot be started by its component name, which was set up in AppEntry constructor
                // Fall back to launching main activity of the app
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(mActivityPackageName);
                if (intent != null) {
                    // On this fallback path, nothing is reported to analytics and no toast is
                    // shown.
                    ActivityHelper.startActivity(context, intent);
                }
                else {
                    Log.i(TAG, "launchApp: Intent is null, nothing to launch: " + mActivityPackageName);
                }
            } catch (Exception e) {
                // Any other failure is logged, reported to analytics, and shown to the user as a
                // short toast.
                Log.e(TAG, "launchApp: Failed to launch " + this.toString() + ": " + e);
                Analytics.trackError(context, "app_launch", mActivityPackageName + "/" + mActivityName, e);
                Toast.makeText(context, "Failed to start app: " + getLabel() + " (" + e + ")", Toast.LENGTH_SHORT).show();
            }
        }

        public void setIconBase64(String icon) {
            mIconBase64 = icon;
        }

        public String getIconBase64() {
            if (mIconBase64 == null) {
                // Encoded on first request and cached, so the bitmap and compression work runs
                // once per icon until the icon changes.
                mIconBase64 = encodeIcon(mIcon);
            }
            return mIconBase64;
        }

        @Override
        public String toString() {
            return mLabel + " - " + mActivityName + "/" + mActivityPackageName;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality compares only the activity class name and ignores package and label. The
            // instanceof check already rejects null.
            if (obj != null && obj instanceof AppListLoader.AppEntry) {
                AppEntry entry = (AppEntry)obj;
                if (entry.getActivityName().equals(getActivityName())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The Collator comes from the default locale, so labels sort in locale-aware order. One
     * instance is shared by every compare call.
     */
    public static final Comparator<AppEntry> ALPHA_COMPARATOR = new Comparator<AppEntry>() {
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(AppEntry object1, AppEntry object2) {
            return sCollator.compare(object1.getLabel(), object2.getLabel());
        }
    };
}
