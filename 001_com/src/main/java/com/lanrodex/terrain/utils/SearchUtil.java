/*
 * Each method launches an external search for the query, whether web, Play Store, maps, YouTube or
 * Yelp. It then records a search click through Analytics.trackEvent and queues a saved search
 * result through SearchResultDal.createSearchResultDelayed. The saved ExtraSearchModel pairs the
 * query with an integer code fixed per target: 1 web, 5 Play Store, 3 maps, 2 YouTube, 4 Yelp. The
 * launch happens before tracking and saving.
 */
package com.lanrodex.terrain.utils;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.data.ExtraSearchModel;
import com.lanrodex.terrain.data.SearchResultDal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchUtil {

    private static final String TAG = SearchUtil.class.getSimpleName();

    public static void searchGoogle(Context context, String query, String searchBarResult) {
        ActivityHelper.launchWebSearch(context, query);
        Analytics.trackEvent(context, "search", "click", "google");

        ExtraSearchModel extra = new ExtraSearchModel(1, query);
        SearchResultDal.createSearchResultDelayed(context, extra);
    }

    public static void searchPlaystore(Context context, String query, String searchBarResult) {
        // Uri.encode percent-escapes the query, so "pizza near me" becomes "pizza%20near%20me".
        String uri = "market://search?q=" + Uri.encode(query);
        ActivityHelper.startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        Analytics.trackEvent(context, "search", "click", "playstore", searchBarResult);

        ExtraSearchModel extra = new ExtraSearchModel(5, query);
        SearchResultDal.createSearchResultDelayed(context, extra);
    }

    public static void searchMaps(Context context, String query, String searchBarResult) {
        // The geo:0,0?q= form asks the map app to search by text instead of opening fixed
        // coordinates.
        String uri = "geo:0,0?q=" + Uri.encode(query);
        ActivityHelper.startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        Analytics.trackEvent(context, "search", "click", "maps", searchBarResult);

        ExtraSearchModel extra = new ExtraSearchModel(3, query);
        SearchResultDal.createSearchResultDelayed(context, extra);
    }

    public static void searchYoutube(Context context, String query, String searchBarResult) {
        // Targets the YouTube package directly with a standard ACTION_SEARCH intent that carries
        // the query in SearchManager.QUERY.
        Intent intent = new Intent(android.content.Intent.ACTION_SEARCH);
        intent.setPackage("com.google.android.youtube");
        intent.putExtra(SearchManager.QUERY, query);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ActivityHelper.startActivity(context, intent);
        Analytics.trackEvent(context, "search", "click", "youtube", searchBarResult);

        ExtraSearchModel extra = new ExtraSearchModel(2, query);
        SearchResultDal.createSearchResultDelayed(context, extra);
    }

    public static void searchYelp(Context context, String query, String searchBarResult) {
        try {
            // Spaces become underscores before URL encoding, so "thai food" is sent as
            // "thai_food", and the saved result also keeps the underscored form.
            query = query.replace(" ", "_");
            String uri = "http://www.yelp.com/search?find_desc=" + URLEncoder.encode(query, "UTF-8");
            ActivityHelper.startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            Analytics.trackEvent(context, "search", "click", "yelp", searchBarResult);

            ExtraSearchModel extra = new ExtraSearchModel(4, query);
            SearchResultDal.createSearchResultDelayed(context, extra);
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "onClick() -- wikipedia url error: " + e.getStackTrace());
        }
    }
}
