/*
 * Starts activities for the launcher's links and searches: every launch goes through
 * startActivity, which adds the new-task flag outside an Activity and turns a missing handler into
 * false. launchURLOrIntent sorts a URL by prefix into a toolbox switch, a bluetooth action, a
 * parsed intent, a YouTube player screen, a browser or a plain view, in that order of precedence.
 * The other helpers open web search, the app's search screen or the notification shade.
 */
package com.lanrodex.terrain.utils;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.cards.ToolboxHelper;
import com.lanrodex.terrain.cards.carddataloaders.BluetoothCardDataLoader;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.lanrodex.terrain.search.SearchActivity;

import java.net.URISyntaxException;

public class ActivityHelper {
    private static final String TAG = ActivityHelper.class.getSimpleName();

    /**
     * Starts the activity, as a new task when the context is not an Activity; a missing activity
     * is logged and reported as false.
     */
    public static boolean startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; the
            // flag is added to the caller's own intent object.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "startActivity() -- no activity for " + intent);
            return false;
        }
    }

    public static void launchWebSearch(Context context, String query) {
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        // The query goes in SearchManager.QUERY, the extra that ACTION_WEB_SEARCH handlers read.
        intent.putExtra(SearchManager.QUERY, query);
        startActivity(context, intent);
    }

    /**
     * Pulls the notification shade down through the status bar service.
     */
    public static void expandStatusBar(Context context) {
        try {
            // The service is looked up by name and its method by reflection; a null service, an
            // absent method or a refused call all land in the catch and are only logged.
            Object service = context.getSystemService("statusbar");
            service.getClass().getMethod("expandNotificationsPanel").invoke(service);
        } catch (Exception e) {
            Log.w(TAG, "expandStatusBar() -- " + e);
        }
    }

    public static void showTerrainSearch(Context context, String source) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("source", source);
        startActivity(context, intent);
    }

    /** The video a YouTube link names (youtube.com/watch?v= or youtu.be/), or null. */
    private static String youTubeVideoId(String url) {
        Uri uri = Uri.parse(url);
        // A URI with no host, such as mailto:x, is treated as host "".
        String host = uri.getHost() == null ? "" : uri.getHost();
        if (host.endsWith("youtube.com") && "/watch".equals(uri.getPath())) {
            String id = uri.getQueryParameter("v");
            return TextUtils.isEmpty(id) ? null : id;
        }
        return host.equals("youtu.be") && uri.getPathSegments().size() == 1 ? uri.getLastPathSegment() : null;
    }

    /** A switch of the toolbox card: wifi, data, bluetooth, sound or flash. */
    private static void toggle(Context context, String which) {
        ToolboxHelper toolbox = ToolboxHelper.getInstance(context);
        if ("wifi".equals(which)) {
            toolbox.toggleWifi();
        } else if ("data".equals(which)) {
            toolbox.toggleData();
        } else if ("bluetooth".equals(which)) {
            toolbox.toggleBluetooth();
        } else if ("sound".equals(which)) {
            toolbox.toggleSound();
        } else if ("flash".equals(which)) {
            toolbox.toggleFlash();
        }
    }

    /**
     * Starts an "intent:" URI as its intent, a web page in the inbuilt browser (or the system one
     * when GlobalPreferences.USE_SYSTEM_BROWSER is set), and any other URI as a view of it,
     * handed to the card's own app where an external card names one. Toolbox and bluetooth links
     * act on the device.
     */
    public static void launchURLOrIntent(Context context, String url, UserCardModel usercard) {
        // A null URL does nothing.
        if (url == null)
            return;
        Intent intent;
        // Worked out for every URL but only used once the toolbox, bluetooth and intent: prefixes
        // have missed.
        String videoId = youTubeVideoId(url);
        if (url.startsWith("toolbox://")) {
            toggle(context, url.substring("toolbox://".length()));
            return;
        } else if (url.startsWith("bluetooth:")) {
            // The bluetooth card's loader finds the paired device and toggles its connection.
            BluetoothCardDataLoader bluetooth = new BluetoothCardDataLoader(context, usercard);
            bluetooth.loadData();
            bluetooth.launchURLOrIntent(url);
            return;
        } else if (url.startsWith("intent:")) {
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // BROWSABLE limits the parsed intent to activities that accept links, and clearing
                // the selector stops a selector in the URI from choosing the target instead.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setSelector(null);
            } catch (URISyntaxException e) {
                Log.w(TAG, "launchURLOrIntent() -- bad intent " + url);
                return;
            }
        } else if (videoId != null) {
            intent = new Intent();
            // YouTube links, over http or https, go to the app's own player activity with both the
            // link and the id.
            intent.setClassName(context, "com.torvorio.TerrainYouTubeAPIActivity");
            intent.putExtra("url", url);
            intent.putExtra("videoid", videoId);
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // Web pages open in the system's handler only when the preference is set; otherwise in
            // the inbuilt browser, named by class.
            if (GlobalPreferences.USE_SYSTEM_BROWSER) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else {
                intent = new Intent();
                intent.setClassName(context, "com.torvorio.InbuiltBrowser");
                intent.putExtra("url", url);
            }
        } else {
            // Any other scheme, such as tel: or market:, is offered as a plain view.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            UserCardModel.Datasource ds = usercard == null ? null : usercard.getDatasource();
            // Only a card whose datasource type is "android" and names a package pins the view to
            // that app; if it is not installed, startActivity logs it and reports false.
            if (ds != null && "android".equals(ds.type) && ds.packageName != null) {
                intent.setPackage(ds.packageName);
            }
        }
        // Every branch that builds an intent ends here, so the new-task flag and the
        // missing-activity handling apply to all of them.
        startActivity(context, intent);
    }
}
