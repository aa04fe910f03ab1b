/*
 * Shows the recently used apps that AppListHelper reads from the system. The lookup is
 * synchronous, so loadData stores the list and renders it straight away.
 */
package com.lanrodex.terrain.cards.carddataloaders;

import android.content.Context;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.lanrodex.terrain.search.AppListHelper;
import com.lanrodex.terrain.search.AppListLoader;

import java.util.List;

public class RecentappsCardDataLoader extends AbstractCardDataLoader {
    private static final String TAG = RecentappsCardDataLoader.class.getSimpleName();

    private List<AppListLoader.AppEntry> mRecentApps;

    public RecentappsCardDataLoader(Context context, UserCardModel card) {
        super(context, card);
    }

    @Override
    public void loadData() {
        Log.d(TAG, "loadData() for recentApps");
        // Fetched again on each loadData, so the card reflects the system's current recent list.
        mRecentApps = getRecentAppsFromSystem();
        renderDataToTemplate();
    }

    private List<AppListLoader.AppEntry> getRecentAppsFromSystem() {
        return AppListHelper.getRecentAppsFromSystem(getContext());
    }

    @Override
    public void renderDataToTemplate() {
        // A null or empty list shows the empty view instead of the template.
        if ((mRecentApps != null) && (mRecentApps.size() > 0)) {
            renderTemplate(new Object() {
                Object apps = mRecentApps;
            });
        }
        else {
            setEmptyView();
        }
    }

    @Override
    protected void onLoadTaskCancelled() { }
}
