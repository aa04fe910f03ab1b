/*
 * Builds a short list of launchable apps from two sources: the system's recent tasks and the
 * stored app search history. getRecentAppsFromSystem asks ActivityManager for up to 12 recent
 * tasks. It drops any whose package name contains "terrain" and turns at most 8 of the rest into
 * AppEntry objects. getRecentAppsAndSearchHistory merges that list with the search-history entries
 * in four passes. All passes share one label set, so no label appears twice and the result never
 * holds more than 8 entries.
 */
package com.lanrodex.terrain.search;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.data.AppSearchResultDal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AppListHelper {
    private static final String TAG = AppListHelper.class.getSimpleName();

    /**
     * Entries keep the order in which the system reports recent tasks. A task whose component no
     * longer resolves is logged and skipped, so one stale task does not fail the whole list.
     */
    public static List<AppListLoader.AppEntry> getRecentAppsFromSystem(Context context) {
        Log.d(TAG, "getRecentAppsFromSystem() -- start");

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asking for 12 tasks leaves room for the entries skipped below, while the loop itself
        // stops at 8. RECENT_IGNORE_UNAVAILABLE leaves out tasks the system marks as unavailable.
        List<ActivityManager.RecentTaskInfo> recentTaskInfos =
                am.getRecentTasks(12,
                        ActivityManager.RECENT_IGNORE_UNAVAILABLE);

        List<AppListLoader.AppEntry> apps = new ArrayList<AppListLoader.AppEntry>();
        for (ActivityManager.RecentTaskInfo recentTaskInfo : recentTaskInfos) {
            ComponentName cmpInfo = recentTaskInfo.baseIntent.getComponent();
            // Skip Terrain's own activities
            if (cmpInfo.getPackageName().contains("terrain")) {
               continue;
            }

            try {
                // The AppEntry constructor resolves the component through PackageManager and
                // throws NameNotFoundException when it cannot, which the catch below handles.
                AppListLoader.AppEntry ae = new AppListLoader.AppEntry(context, cmpInfo.getPackageName(), cmpInfo.getClassName());
                apps.add(ae);
                // The size check comes after the add, so only entries that resolved count toward
                // the limit of 8.
                if (apps.size() >= 8) {
                    break;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Error in creating AppEntry: " + e);
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        Log.d(TAG, "getRecentAppsFromSystem() -- returning total apps: " + apps.size());
        return apps;
    }

    /**
     * Returns a list of recent and search (history) apps. Returns up to max 8 entries
     */
    public static List<AppListLoader.AppEntry> getRecentAppsAndSearchHistory(Context context) {
        // Both source lists are built in full before merging. Only the merge below is limited to
        // 8.
        List<AppListLoader.AppEntry> recentApp = getRecentAppsFromSystem(context);
        List<AppListLoader.AppEntry> searchApp = AppSearchResultDal.getAllAppEntrySearchResults(context);
        List<AppListLoader.AppEntry> ret = new ArrayList<AppListLoader.AppEntry>(8);
        int total = 0;
        // The label is the key for removing duplicates, so two different activities that share a
        // label are treated as one app.
        Set<String> aset = new HashSet<String>();
        // Both iterators are kept across all four passes, so each later pass resumes where the
        // earlier pass on that list stopped.
        Iterator<AppListLoader.AppEntry> recentIte = recentApp.iterator();
        Iterator<AppListLoader.AppEntry> searchIte = searchApp.iterator();

        // Take top 4 apps from recent list
        while (recentIte.hasNext()) {
            AppListLoader.AppEntry ae = recentIte.next();
            if (aset.contains(ae.getLabel())) { // app is already added, skip it
                Log.d(TAG, "App already exists, skipping it: " + ae.getLabel());
                continue;
            }
            aset.add(ae.getLabel());
            ret.add(ae);
            if (++total >= 4) {
                break;
            }
        }

        // Take top 4 apps from search list
        total = 0;
        // Example: with 6 recent and 10 search entries and no shared labels, the first two passes
        // give 4 recent then 4 search entries. That makes 8, and the two passes below are skipped.
        while (searchIte.hasNext()) {
            AppListLoader.AppEntry ae = searchIte.next();
            if (aset.contains(ae.getLabel())) { // app is already added, skip it
                Log.d(TAG, "App already exists, skipping it: " + ae.getLabel());
                continue;
            }
            aset.add(ae.getLabel());
            ret.add(ae);
            if (++total >= 4) {
                break;
            }
        }

        // Take remaining from search list if possible
        if (ret.size() < 8) {
            // This pass fills slots left when recent tasks supplied fewer than 4. Example: 2
            // recent plus 4 search gives 6, so up to 2 more search entries are added here.
            while (searchIte.hasNext()) {
                AppListLoader.AppEntry ae = searchIte.next();
                    if (aset.contains(ae.getLabel())) { // app is already added, skip it
                    Log.d(TAG, "App already exists, skipping it: " + ae.getLabel());
                    continue;
                }
                aset.add(ae.getLabel());
                ret.add(ae);
                if (ret.size() >= 8) {
                    break;
                }
            }
        }

        // Take remaining from recent list if possible
        if (ret.size() < 8) {
            // Leftover recent entries are reached only when the search history ran out before the
            // list held 8.
            while (recentIte.hasNext()) {
                AppListLoader.AppEntry ae = recentIte.next();
                if (aset.contains(ae.getLabel())) { // app is already added, skip it
                    Log.d(TAG, "App already exists, skipping it: " + ae.getLabel());
                    continue;
                }
                aset.add(ae.getLabel());
                ret.add(ae);
                if (ret.size() >= 8) {
                    break;
                }
            }
        }
        return ret;
    }

}
