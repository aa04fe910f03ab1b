/*
 * Collects app usage analytics and routes it to Mixpanel, to a local event queue that is uploaded
 * in batches through DashManager, and to a MelroRo tracking client. The trackEvent overloads and
 * trackError turn their arguments into a JSON property object for Mixpanel. logToDB stores events
 * locally and calls sendToBigBrother once the queue grows past a threshold. App launches travel
 * two ways: trackAppLaunch records them on a background thread, and sendAppLaunchToService
 * broadcasts them and forwards them to a Messenger. setMessenger must run before
 * sendAppLaunchToService does anything, and sMelroRoAPI must be assigned before the MelroRo calls
 * can send.
 */
package com.lanrodex.terrain.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.crashlytics.android.Crashlytics;
import com.melroro.api.MelroRoAPI;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.lanrodex.dash.sdk.DashException;
import com.lanrodex.dash.sdk.DashManager;
import com.lanrodex.dash.sdk.Device;
import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.dash.sdk.location.LocationUtils;
import com.lanrodex.dash.sdk.location.SavedLocation;
import com.lanrodex.terrain.data.AnalyticsEventDal;
import com.lanrodex.terrain.data.AnalyticsEventModel;
import com.lanrodex.terrain.data.card.UserCardModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Analytics
{
    /**
     * Log tag, the simple class name "Analytics".
     */
    private static final String TAG = Analytics.class.getSimpleName();
    /**
     * Queue size limit for the local event store: logToDB uploads once more than this many rows
     * are queued, and discards the whole queue once more than five times this many are queued.
     */
    private static final int MAX_DB_ROW_COUNT = 100;

    /**
     * Token passed to MixpanelAPI.getInstance by every Mixpanel call in this class.
     */
    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    /**
     * The Message.what code that sendAppLaunchToService puts on launch messages, so the receiving
     * handler can tell them apart from other messages.
     */
    public static final int MSG_TRACK_APP = 456;

    /**
     * Target for launch messages, shared by all callers; it stays null until setMessenger is
     * called, and while it is null sendAppLaunchToService neither broadcasts nor sends.
     */
    private static Messenger mServiceMessenger;

    /**
     * Client for MelroRo tracking, assigned from outside this class; trackSearch and
     * trackSearchClick skip sending while it is null.
     */
    public static MelroRoAPI sMelroRoAPI = null;


    /** Sends log data to the server and purges the local events once the server reports success. */
    public static void sendToBigBrother(final Context context) {
        Log.d(TAG, "sending log data to server");

        // Read before the batch, so every event up to it is in the batch; those stored later stay.
        final int lastId = AnalyticsEventDal.getLastAnalyticsEventId(context);
        // The whole batch comes back as one JSON object; when it is null nothing is submitted and
        // only a Crashlytics note is written in the else branch below.
        final JSONObject data = AnalyticsEventDal.getAnalyticsEventsJSON(context);

        if (data != null) {
            Log.v(TAG, "log data contents before sending data to server: " + data);
            try {

                // A DashManager is fetched for the current environment on each upload. A
                // DashException from here or from the submit call is caught below and leaves the
                // queue intact for a later attempt.
                DashManager mgr = DashManager.getInstance(context, Constants.ENV, "YOUR_DASH_API_KEY", "YOUR_DASH_PRIVATE_KEY");

                // Submission is asynchronous and the outcome arrives in this receiver. Local rows
                // are deleted on one path only: the reply bundle holds a "data" string whose JSON
                // has "success" set to true. A null bundle, a missing key, a false flag or
                // unparsable JSON each just log and keep the events for the next upload.
                mgr.submitLogEvents(data.toString(), new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {

                        Log.d(TAG, "appdata: retrieved result with resultCode: " + resultCode + " resultData: " + resultData);
                        try {
                            if (resultData != null) {

                                if (resultData.containsKey("data")) {
                                    String strData = resultData.getString("data");
                                    // This local data shadows the outer batch object; it holds the
                                    // server's reply, not the events that were sent.
                                    JSONObject data = new JSONObject(strData);
                                    if (data.has("success")) {
                                        boolean success = data.getBoolean("success");
                                        if (success) {
                                            Log.d(TAG, "appdata: purging db");
                                            // Deletes this batch's events; any queued after it
                                            // was read are sent with the next one.
                                            AnalyticsEventDal.deleteAnalyticsEvents(context, lastId);
                                        } else {
                                            Crashlytics.log("appdata: submit failed, success is " + success + ", data is " + data);
                                            Log.e(TAG, "appdata: submit failed, success is " + success + ", data is " + data);
                                        }
                                    } else {
                                        Crashlytics.log("appdata: Failed to submit appdata - no success key: " + resultData);
                                        Log.e(TAG, "appdata: Failed to submit appdata - no success key: " + resultData);
                                    }
                                } else {
                                    Crashlytics.log("appdata: resultData does not have the key 'data'. What's going on??");
                                    Log.e(TAG, "appdata: resultData does not have the key 'data'. What's going on??");
                                }

                            } else {
                                Crashlytics.log("appdata: Failed to submit appdata: resultData is null ");
                                Log.e(TAG, "appdata: Failed to submit appdata: resultData is null ");
                            }
                        } catch (JSONException e) {
                            Crashlytics.log("appdata: JSON Exception in strData " + e);
                            Log.e(TAG, "appdata: JSON Exception in strData " + e);
                        }

                    }
                });
            } catch (DashException e) {
                Log.d(TAG, "appdata: Post log failed" + e.getMessage());
                Crashlytics.logException(e);
            }

        } else {
            Crashlytics.log("appdata: Data is null for sendToBigBrother, will do nothing.");
        }
    }

    /**
     * Queues one event locally and uses the count read before the insert to decide whether to
     * upload or flush. With MAX_DB_ROW_COUNT at 100: at 100 queued rows the event is stored and
     * nothing is sent; at 101 it is stored and sendToBigBrother runs; at 501 or more every queued
     * row is deleted and the new event is dropped.
     */
    public static void logToDB(Context context, AnalyticsEventModel event) {
        int rowCount = AnalyticsEventDal.getAnalyticsEventCount(context, false);
        if (rowCount > (5 * MAX_DB_ROW_COUNT)) {
            Crashlytics.log("appdata has not been working for a long time - rowCount is " + rowCount + ", will delete old events");
            Log.e(TAG, "appdata row count is too big, not queueing more events and DELETING all old ones: " + rowCount);

            int deleteCount = AnalyticsEventDal.deleteAnalyticsEvents(context);

            // just flush the old events; the new event is not queued
            Crashlytics.log("Deleted " + deleteCount + " events to flush analytics.");

            // The exception is built but never thrown; it only gives Crashlytics a non-fatal
            // report carrying both counts, and the caller returns normally.
            RuntimeException flushException = new RuntimeException("Rowcount too big: " + rowCount + ", deleted: " + deleteCount);
            Crashlytics.logException(flushException);
            return;
        } else {
            Log.d(TAG, "appdata: logToDB() -- row count:" + rowCount);

            AnalyticsEventDal.createAnalyticsEvent(context, event);
            // Here the queue only shrinks after a confirmed upload or through the flush above, so
            // each call made while the queue is over the limit tries the upload again.
            if (rowCount > MAX_DB_ROW_COUNT) {  // normal case
                sendToBigBrother(context);
            }
            return;
        }

    }

    /**
     * Without a label the label is passed as null, and the four-argument form below sends no extra
     * properties.
     */
    public static void trackEvent(Context context, String category, String action) {
        trackEvent(context, category, action, null);
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        sendEventToAnalytics(context, category, action, label, null);
    }

    /**
     * Wraps source as the single extra property "source"; a null source is still put into the map.
     */
    public static void trackEvent(Context context, String category, String action, String label, String source) {
        Map<String, String> m = new HashMap<String, String>();
        m.put("source", source);
        trackEvent(context, category, action, label, m);

    }

    public static void trackEvent(Context context, String category, String action, String label, Map<String, String> extra_values) {
        sendEventToAnalytics(context, category, action, label, extra_values);
    }

    public static void XsendEventToAnalytics(Context context, String category, String action, String label, long value) {
    }

    /**
     * The category becomes the Mixpanel event name. "action" and "label" are put first and every
     * extra entry is copied after them, so an extra keyed "action" or "label" replaces those
     * values. Nothing is sent when MIXPANEL_ENABLED is off, and a JSONException drops the event
     * after logging it.
     */
    private static void sendEventToAnalytics(final Context context, String category, String action, String label, Map<String, String> extra_values) {

        Log.d(TAG, "sendEventToAnalytics:" + category + ", " + action + ", " + label + " , " + extra_values);

        if (GlobalPreferences.MIXPANEL_ENABLED) {
            Log.d(TAG, "Added event to mixpanel analytics:" + category + ", " + action + ", " + label + " , " + extra_values);

            try {

                JSONObject props = new JSONObject();
                props.put("action", action);
                props.put("label", label);

                if (extra_values != null && !extra_values.isEmpty()) {
                    for (Iterator<Map.Entry<String, String>> iterator = extra_values.entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry<String, String> pair = iterator.next();
                        props.put(pair.getKey(), pair.getValue());
                    }
                }

                trackMixpanelEvent(context, category, props);
            } catch (JSONException je) {
                Log.e(TAG, "Can't submit to mixpanel: " + je);
            }
        }

    }

    /**
     * Shared send step for events and errors; it looks up the Mixpanel instance by context and
     * token on every call rather than keeping a reference.
     */
    private static void trackMixpanelEvent(Context context, String event, JSONObject props) {
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
        mixpanel.track(event, props);
        Log.v(TAG, "Submitted analytics to mixpanel: " + props);
    }

    /**
     * Reports an error as a Mixpanel event named AnalyticsEvents.ERROR. "exception" (the
     * exception's toString) and "details" are added only when non-null, so a call with both null
     * sends just "error_type".
     */
    public static void trackError(Context context, String error_type, String error_details, Exception ex) {
        if (GlobalPreferences.MIXPANEL_ENABLED) {
            try {

                JSONObject props = new JSONObject();
                props.put("error_type", error_type);

                if (ex != null) {
                    props.put("exception", ex.toString());
                }

                if (error_details != null) {
                    props.put("details", error_details);
                }

                trackMixpanelEvent(context, AnalyticsEvents.ERROR, props);
            } catch (JSONException je) {
                Log.e(TAG, "Can't submit to mixpanel: " + je);
            }
        }

    }

    /**
     * Adds val to a numeric property of the Mixpanel people profile, and only when Mixpanel is
     * enabled; a negative val lowers the property.
     */
    public static void increment(Context context, String key, int val) {
        if (GlobalPreferences.MIXPANEL_ENABLED) {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            mixpanel.getPeople().increment(key, val);
        }

    }

    /**
     * Sets a people-profile property, with overloads for string and long values, and only when
     * Mixpanel is enabled.
     */
    public static void set(Context context, String key, String val) {
        if (GlobalPreferences.MIXPANEL_ENABLED) {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            mixpanel.getPeople().set(key, val);
        }

    }

    public static void set(Context context, String key, long val) {
        if (GlobalPreferences.MIXPANEL_ENABLED) {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            mixpanel.getPeople().set(key, val);
        }

    }

    /**
     * Returns the current local time as ISO 8601 with a colon in the zone offset. The pattern
     * yields 19 characters of date and time plus a five-character offset such as "+0530", 24
     * characters in all. Splitting at index 22 puts the colon between the offset's hours and
     * minutes, giving "+05:30". Locale.US keeps the digits ASCII, so these positions hold.
     */
    public static String getMixpanelDate() {
        Date date = Calendar.getInstance().getTime();
        String formatted = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
        return formatted.substring(0, 22) + ":" + formatted.substring(22);
    }


    // log when app is launched
    public static void trackAppLaunch(final Context context, final String title, final String launchClass, final String activityName, final String packageName) {

        Log.d(TAG, "track app launch: " + title + ", " + launchClass);

        // All the work runs on a new thread, so the caller returns at once. The thread first waits
        // two seconds, and an interruption only ends that wait early.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                }

                Map<String, String> appmap = new HashMap<String, String>(3);
                appmap.put("appname", title);
                appmap.put("packagename", packageName);
                appmap.put("activityname", activityName);
                // First sink: a Mixpanel "app"/"open" event labelled with the launch class, with
                // the app name, package and activity as extras.
                Analytics.trackEvent(context, "app", "open", launchClass, appmap);

                // log to DB for big brother
                String device_id = Device.getDeviceId(context);

                Boolean bluetooth = Hardware.getBluetooth(context);
                Boolean wifi = false;
                // wifi is derived, not queried: it is true whenever a network hash is returned and
                // false when the hash is null.
                String network = Hardware.getWifiNetworkHash(context);
                if (network != null)
                    wifi = true;

                ContentValues values = new ContentValues();
                values.put("eventtype", "onClick");
                values.put("activity", title);
                values.put("launch_class", launchClass);
                values.put("activity_name", activityName);
                values.put("package_name", packageName);
                values.put("bluetooth", bluetooth.toString());
                values.put("wifi", wifi.toString());
                values.put("network", network);
                // Latitude and longitude default to empty strings so the row always has both
                // columns; they are overwritten only when the last saved location is valid.
                values.put("lat", "");
                values.put("long", "");
                values.put("udid", device_id);

                SavedLocation savedLoc = LocationUtils.getLastSavedLocation(context);
                if (savedLoc.isValid()) {
                    Log.d(TAG, "LOCATIONDETECT: trackAppLaunch() -- launchClass=" + launchClass + ", including valid loc");
                    values.put("lat", savedLoc.getLatitude());
                    values.put("long", savedLoc.getLongitude());
                }

                AnalyticsEventModel analyticsEvent = new AnalyticsEventModel(values);
                // Second sink: the row goes through logToDB, which may also start a queue upload
                // on this background thread.
                logToDB(context, analyticsEvent);

                // log to melroro...
                if (GlobalPreferences.MEASURED_SEARCH_ANALYTICS_ENABLED) {
                    // Third sink, used only when measured search analytics is enabled. The
                    // coordinates here are read from the saved location without the validity check
                    // used for the row above.
                    try {
                        JSONObject properties = new JSONObject();
                        properties.put("_vid", device_id);
                        properties.put("_latlon", savedLoc.getLatitude() + "," + savedLoc.getLongitude());
                        properties.put("name", title);
                        properties.put("activityName", activityName);
                        properties.put("packageName", packageName);
                        properties.put("launch_location", launchClass);


                        // sMelroRoAPI is not null-checked here; a NullPointerException from
                        // a null instance is caught by the generic handler below.
                        sMelroRoAPI.track("App Open", properties);

                        Log.d(TAG, "MelroRo tracked app open for " + title + ", location: " + launchClass);

                    } catch (JSONException e) {
                        Crashlytics.logException(e);
                        Log.e(TAG, Log.getStackTraceString(e));
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        Log.e(TAG, Log.getStackTraceString(e));
                    }

                }

            }

        }).start();

    }

    /**
     * Stores the Messenger used by later sendAppLaunchToService calls; passing null turns those
     * calls into no-ops.
     */
    public static void setMessenger(Messenger messenger) {
        mServiceMessenger = messenger;
    }

    // log when app is launched
    public static void sendAppLaunchToService(final Context context, final String title, final String launchClass, final String activityName, final String packageName) {
        if (mServiceMessenger != null) {
            // The broadcast carries the title, activity name and package name but not the launch
            // class, which travels only in the message below.
            Intent bi = new Intent("com.lanrodex.terrain.dash.TERRAIN_APP_LAUNCH_ACTION");
            bi.putExtra("title", title);
            bi.putExtra("activity_name", activityName);
            bi.putExtra("package_name", packageName);

            context.sendBroadcast(bi);

            Log.d(TAG, "sendAppLaunchToService() -- TERRAIN_APP_LAUNCH_ACTION: title:" + title + ",launchClass:" + launchClass + ",activityName:" + activityName + ",packageName:" + packageName);

            // The broadcast above is sent regardless of this flag; only the Messenger send depends
            // on it.
            if (GlobalPreferences.BIGBROTHER_ENABLED) {
                // The message object is a list in a fixed order (title, launch class, activity
                // name, package name), which the receiver must read by position.
                Message msg = Message.obtain(null, MSG_TRACK_APP,
                        new ArrayList<String>() {
                            {
                                add(title);
                                add(launchClass);
                                add(activityName);
                                add(packageName);
                            }
                        }
                );

                try {
                    // Send failures are logged to Crashlytics and to the log and are never
                    // rethrown to the caller.
                    mServiceMessenger.send(msg);
                } catch (RemoteException e) {
                    Crashlytics.log("sendAppLaunchToService() RemoteException for -- title:" + title + ",launchClass:" + launchClass + ",activityName:" + activityName + ",packageName:" + packageName);
                    Crashlytics.logException(e);
                    Log.e(TAG, e);
                } catch (Exception e) {
                    Crashlytics.log("sendAppLaunchToService() Exception for -- title:" + title + ",launchClass:" + launchClass + ",activityName:" + activityName + ",packageName:" + packageName);
                    Crashlytics.logException(e);
                    Log.e(TAG, e);
                }
            } else {
                Log.d(TAG, "sendAppLaunchToService() -- app analytics is turned off, not logging app launch");
            }

        }
    }

    /**
     * Records a card click as a "card"/"click" Mixpanel event labelled with the card type.
     * usercard must be non-null, since it is dereferenced before anything else.
     */
    public static void trackCardClick(Context context, UserCardModel usercard, String url) {

        Log.d(TAG, "trackCardClick: " + usercard.getType() + ", native: " + usercard.isNative() + ", extnative: " + usercard.isExternalNative());


        Map<String, String> m = new HashMap<String, String>();
        m.put("native", String.valueOf(usercard.isNative()));
        // The URL is attached only if it is non-empty and starts with "http", which also admits
        // "https"; URLs with other schemes are left out.
        if (!StringUtils.isEmpty(url) && url.startsWith("http")) {
            m.put("url", url);
        }

        Analytics.trackEvent(context, AnalyticsEvents.CARD, "click", usercard.getType(), m);

    }


    /**
     * Sends a MelroRo "_searchclick" event only when measured search analytics is enabled, the
     * client is set and the query has non-whitespace text.
     */
    public static void trackSearchClick(String query, String category, int position, String title, String click_action) {

        if (GlobalPreferences.MEASURED_SEARCH_ANALYTICS_ENABLED && sMelroRoAPI != null && !StringUtils.isBlank(query)) {

            try {

                JSONObject properties = new JSONObject();
                properties.put("query", query);
                properties.put("position", 1);
                properties.put("cDocId", "");
                properties.put("cDocTitle", title);
                properties.put("shownHits", 10);
                properties.put("category", category);
                properties.put("totalHits", 100);

                sMelroRoAPI.track("_searchclick", properties);

                Log.d(TAG, "MelroRo tracked click for " + category + ", query " + query + ", title: " + title);

            } catch (JSONException je) {
                Log.e(TAG, Log.getStackTraceString(je));
            }

        }
    }


    /**
     * Sends a MelroRo "_search" event under the same three conditions as trackSearchClick;
     * category is only logged, not sent.
     */
    public static void trackSearch(String query, String category, int resultCount) {

        if (GlobalPreferences.MEASURED_SEARCH_ANALYTICS_ENABLED && sMelroRoAPI != null && !StringUtils.isBlank(query)) {

            try {

                JSONObject properties = new JSONObject();
                properties.put("query", query);
                // shownhits is capped at 15 while totalHits keeps the full count: 40 results send
                // shownhits 15 and totalHits 40, and 7 results send 7 for both.
                if (resultCount > 15) {
                    properties.put("shownhits", 15);
                } else {
                    properties.put("shownhits", resultCount);
                }
                properties.put("totalHits", resultCount);


                sMelroRoAPI.track("_search", properties);

                Log.d(TAG, "MelroRo tracked " + category + " for query " + query + ", results: " + resultCount);

            } catch (JSONException je) {
                Log.e(TAG, Log.getStackTraceString(je));
            }

        }
    }


}
