/*
 * Fills the most-used-apps card from a remote request. loadData asks MelroRoManager for the data,
 * and its ResultReceiver gets a result code and a Bundle. On success parseJson turns the JSON
 * "results" array into AppEntry objects in mApps and renders them. The HttpTask from the request
 * is kept so onLoadTaskCancelled can cancel it.
 */
package com.lanrodex.terrain.cards.carddataloaders;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.lanrodex.dash.sdk.DashException;
import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.HttpTask;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.dash.sdk.MelroRoManager;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.lanrodex.terrain.search.AppListLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card loader for most used apps, fetched asynchronously through MelroRoManager and parsed
 * from JSON.
 */
public class MostusedappsCardDataLoader extends AbstractCardDataLoader {
    private static final String TAG = MostusedappsCardDataLoader.class.getSimpleName();

    /**
     * Returned by the request, and kept only so that onLoadTaskCancelled can cancel it.
     */
    private HttpTask mHttpTask;
    /**
     * Set only by parseJson, and only when the results array has at least one element.
     */
    private List<AppListLoader.AppEntry> mApps;

    public MostusedappsCardDataLoader(Context context, UserCardModel card) {
        super(context, card);
    }

    @Override
    public void loadData() {
        Log.d(TAG, "loadData() for mostUsedApps");
        getMostUsedApps();
    }

    private void getMostUsedApps() {
        Log.d(TAG, "getMostUsedApps() -- START");

        try {
            // MelroRoManager.getInstance can throw DashException. The catch below then only logs
            // it, so no view is set on that path.
            MelroRoManager mgr = MelroRoManager.getInstance(mContext);
            mHttpTask = mgr.getMostUsedApps(
                new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        Log.d(TAG, "onReceiveResult() -- status: " + resultCode);
                        // Code 0 is handled as success, 5 as a client-side cancel (logged only),
                        // and any other code as an error.
                        switch (resultCode) {
                            case 0:
                                Log.d(TAG, "getMostUsedApps() got data.");
                                Log.v(TAG, "getMostUsedApps() -- data: " + resultData.toString());

                                String data = resultData.getString("data");
                                // An empty or missing "data" string counts as a failed response
                                // and shows the error view.
                                if (!TextUtils.isEmpty(data)) {
                                    Log.d(TAG, "getMostUsedApps onReceiveResult() --  OK: valid data, creating "
                                        + "card entries for mostusedapps");
                                    parseJson(data);
                                } else {
                                    setErrorView("getMostUsedApps Server returned response without any data.");
                                }
                                break;
                            case 5:
                                Log.w(TAG, "mCardResultReceiver::onReceiveResult() -- client side cancelled "
                                    + "load data task for card:" + mCard.getTitle());

                                break;
                            default:
                                Log.e(TAG, "mCardResultReceiver::onReceiveResult() -- ERROR: mCardType=" +
                                    mCard);
                                Log.e(TAG, resultData.toString());

                                // The error view is shown only in network-debug builds. Otherwise
                                // the card's current view is left as it is.
                                if (GlobalPreferences.NETWORK_DEBUG) {
                                    setErrorView(resultData.toString());
                                }
                                if (resultData.containsKey("data")) {
                                    Log.e(TAG, resultData.getString("data"));
                                }

                                break;
                        }
                    }
                }, "");

        } catch (DashException e) {
            Log.w(TAG, "getMostUsedApps() -- error getting most used card data", e);
        }

    }

    /**
     * Reads the first 8 entries of "results". It skips entries that lack either name key, have an
     * empty name, or whose app cannot be found. For example, 10 results with 2 uninstalled apps
     * among the first 8 give 6 apps. A missing "results" key or malformed JSON throws
     * JSONException and shows the empty view.
     */
    private void parseJson(String data) {
        Log.d(TAG, "parseJson -- START");
        Log.v(TAG, "parseJson -- data:" + data );
        try {
            JSONObject parentJson = new JSONObject(data);
            JSONArray results = parentJson.getJSONArray("results");
            if (results != null) {
                Log.d(TAG, "parseJson() -- result count: " + results.length());
                List<AppListLoader.AppEntry> apps;
                if (results.length() > 0) {
                    apps = new ArrayList<AppListLoader.AppEntry>();
                    // at most 8 apps are shown on the card
                    for (int i = 0; i < results.length() && i < 8; i++) {
                        JSONObject result = results.getJSONObject(i);

                        if (result != null && result.has("activityName_s") && result.has("packageName_s")) {
                            String activityName = result.getString("activityName_s");
                            String packageName = result.getString("packageName_s");
                            Log.d(TAG, "parseJson() -- packageName: " + packageName + ",activityName: " + activityName);

                            if (!TextUtils.isEmpty(activityName) && !TextUtils.isEmpty(packageName)) {
                                try {
                                    final AppListLoader.AppEntry appEntry = new AppListLoader.AppEntry(mContext,
                                        packageName, activityName);
                                    // Entries are added in server order, so the card keeps the
                                    // ranking from the response.
                                    apps.add(appEntry);
                                } catch (PackageManager.NameNotFoundException e) {
                                    Log.w(TAG, "parseJson() -- app not found: " + packageName + ":"
                                        + activityName, e);
                                    // don't add app if its not found
                                }
                            }
                        }
                    }

                    // If every entry was skipped, this is an empty list, and the render then shows
                    // the empty view.
                    mApps = apps;

                    renderDataToTemplate();
                } else {
                    // No app opened yet: the card shows its empty view.
                    renderDataToTemplate();
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "parseJson() -- json error", e);
            setEmptyView();
        }
    }

    @Override
    public void renderDataToTemplate() {
        Log.w(TAG, "renderDataToTemplate()");
        // Only a non-empty app list is passed to the template; null or empty shows the empty view.
        if ((mApps != null) && (mApps.size() > 0)) {
            renderTemplate(new Object() {
                Object apps = mApps;
            });
        }
        else {
            setEmptyView();
        }
    }

    @Override
    protected void onLoadTaskCancelled() {
        Log.d(TAG, "onLoadTaskCancelled() -- START");
        if (mHttpTask != null) {
            // Cancelling the task with true allows an in-progress request to be interrupted.
            mHttpTask.cancel(true);
        }
    }
}
