/*
 * Wraps one Google Analytics tracker for the app and sends screen views and events through it,
 * with string constants naming the views, categories, actions and labels that callers pass in.
 * getInstance stores the given Context in a static field and returns a lazily built singleton.
 * Only the first access builds the instance, and the constructor reads that static Context, so the
 * tracker is bound to the context from the first call. The constructor opts the app out when the
 * global preference flag is off, then creates the tracker and makes it the default. sendView and
 * sendEvent check their arguments, throwing IllegalArgumentException on empty required strings,
 * and then forward to the tracker.
 */
package com.lanrodex.terrain.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.Log;

/**
 * GAClient provides Google Analytics tracking capability
 *
 */
public class GAClient {
    final static String TAG = GAClient.class.getSimpleName();
    /**
     * Overwritten on every getInstance call but read only by the constructor, so later contexts
     * never reach GoogleAnalytics.getInstance.
     */
    private static Context sContext;

    /**
     * Property ID handed to getTracker when the singleton is built.
     */
    public static final String GA_TRACKING_ID      = "UA-00000000-0";
    public static final int GA_DISPATCH_PERIOD     = 30;

    /*
     * Google Analytics - Views
     */
    public static final String GA_VIEW_HOME                         = "terrain.screen.home";


    /*
     * Google Analytics - Events
     */
    /* category */
    public static final String GA_CATEGORY_DEFAULT                      = "terrain.category.default";
    /**
     * Category strings share the "terrain.category." prefix and are meant for the first argument
     * of sendEvent.
     */
    public static final String GA_CATEGORY_ONBOARDING                   = "terrain.category.onboarding";
    public static final String GA_CATEGORY_INSTALL                      = "terrain.category.install";
    public static final String GA_CATEGORY_DRAWER                       = "terrain.category.drawer";
    public static final String GA_CATEGORY_CARD                         = "terrain.category.card";
    public static final String GA_CATEGORY_SEARCH                       = "terrain.category.search";
    public static final String GA_CATEGORY_FEEDBACK                     = "terrain.category.feedback";

    /* action */
    public static final String GA_ACTION_START                          = "terrain.action.start";
    public static final String GA_ACTION_INSTALL                        = "terrain.action.install";
    /**
     * Action strings go in the second argument of sendEvent, and most of them nest under
     * "terrain.action.<area>".
     */
    public static final String GA_ACTION_DRAWER_CLICK                   = "terrain.action.drawer.click";
    public static final String GA_ACTION_DRAWER_CLICK_COUNT             = "terrain.action.drawer.click.count";
    public static final String GA_ACTION_ONBOARDING_DEFAULT             = "terrain.action.onboarding.default";
    public static final String GA_ACTION_DRAWER_OPEN                    = "terrain.action.drawer.open";
    public static final String GA_ACTION_DRAWER_CLOSE                   = "terrain.action.drawer.close";
    public static final String GA_ACTION_SEARCH_VIEW                    = "terrain.action.search.view";
    public static final String GA_ACTION_SEARCH_VIEW_COUNT              = "terrain.action.search.count";
    public static final String GA_ACTION_SEARCH_HIDE                    = "terrain.action.search.hide";
    public static final String GA_ACTION_SEARCH_MORE_APPS               = "terrain.action.search.more_apps";
    public static final String GA_ACTION_SEARCH_LESS_APPS               = "terrain.action.search.less_apps";

    /**
     * The apps and contacts groups below mirror each other, one constant per loader, cursor,
     * adapter or getView stage.
     */
    public static final String GA_ACTION_SEARCH_APPS_CURSOR_NULL        = "terrain.action.search.apps.cursor.null";
    public static final String GA_ACTION_SEARCH_APPS_CURSOR_COUNT       = "terrain.action.search.apps.cursor.count";
    public static final String GA_ACTION_SEARCH_APPS_ADAPTER_COUNT      = "terrain.action.search.apps.adapter.count";
    public static final String GA_ACTION_SEARCH_APPS_LOADER_INIT        = "terrain.action.search.apps.loader.init";
    public static final String GA_ACTION_SEARCH_APPS_LOADER_RELOAD      = "terrain.action.search.apps.loader.reload";
    public static final String GA_ACTION_SEARCH_APPS_LOADER_CREATE      = "terrain.action.search.apps.loader.create";
    public static final String GA_ACTION_SEARCH_APPS_LOADER_FINISHED    = "terrain.action.search.apps.loader.finished";
    public static final String GA_ACTION_SEARCH_APPS_GETVIEW_DRAW       = "terrain.action.search.apps.getview.draw";

    public static final String GA_ACTION_SEARCH_CONTACTS_CURSOR_NULL        = "terrain.action.search.contacts.cursor.null";
    public static final String GA_ACTION_SEARCH_CONTACTS_CURSOR_COUNT       = "terrain.action.search.contacts.cursor.count";
    public static final String GA_ACTION_SEARCH_CONTACTS_ADAPTER_COUNT      = "terrain.action.search.contacts.adapter.count";
    public static final String GA_ACTION_SEARCH_CONTACTS_LOADER_INIT        = "terrain.action.search.contacts.loader.init";
    public static final String GA_ACTION_SEARCH_CONTACTS_LOADER_RELOAD      = "terrain.action.search.contacts.loader.reload";
    public static final String GA_ACTION_SEARCH_CONTACTS_LOADER_CREATE      = "terrain.action.search.contacts.loader.create";
    public static final String GA_ACTION_SEARCH_CONTACTS_LOADER_FINISHED    = "terrain.action.search.contacts.loader.finished";
    public static final String GA_ACTION_SEARCH_CONTACTS_MSG                = "terrain.action.search.contacts.msg";
    public static final String GA_ACTION_SEARCH_CONTACTS_CALL               = "terrain.action.search.contacts.call";
    public static final String GA_ACTION_SEARCH_CONTACTS_QUICK              = "terrain.action.search.contacts.quick";
    public static final String GA_ACTION_SEARCH_CONTACTS_IMAGE_NULL         = "terrain.action.search.contacts.image.null";
    public static final String GA_ACTION_SEARCH_CONTACTS_IMAGE_GET          = "terrain.action.search.contacts.image.get";
    public static final String GA_ACTION_SEARCH_CONTACTS_GETVIEW_DRAW       = "terrain.action.search.contacts.getview.draw";

    public static final String GA_ACTION_SEARCH_HISTORY_NULL                = "terrain.action.search.history.null";
    public static final String GA_ACTION_SEARCH_HISTORY_LOADER_FINISHED     = "terrain.action.search.history.loader.finished";

    public static final String GA_ACTION_SEARCH_RECENT_APPS_LOADER_FINISHED         = "terrain.action.search.recent.apps.loader.finished";
    public static final String GA_ACTION_SEARCH_RECENT_CONTACTS_LOADER_FINISHED     = "terrain.action.search.recent.contacts.loader.finished";

    public static final String GA_ACTION_SEARCH_WEB                     = "terrain.action.search.web";
    public static final String GA_ACTION_SEARCH_PLAYSTORE               = "terrain.action.search.playstore";
    public static final String GA_ACTION_SEARCH_MAPS                    = "terrain.action.search.maps";
    public static final String GA_ACTION_SEARCH_YOUTUBE                 = "terrain.action.search.youtube";
    public static final String GA_ACTION_SEARCH_WIKI                    = "terrain.action.search.wiki";

    /**
     * Unlike the actions above, these four carry no "terrain.action." prefix, so they appear in
     * reports as bare words.
     */
    public static final String GA_ACTION_DRAWER_ADD_CARD                = "add_card";
    public static final String GA_ACTION_DRAWER_STORE                   = "store";
    public static final String GA_ACTION_DRAWER_EDIT                    = "edit";
    public static final String GA_ACTION_DEFAULT_LAUNCHER               = "default_launcher";


    /* label */
    public static final String GA_LABEL_DEFAULT                     = "";
    /**
     * Label strings go in the third argument of sendEvent.
     */
    public static final String GA_LABEL_CLICK                       = "click";

    /**
     * Held for the life of the singleton and set only in the constructor.
     */
    private GoogleAnalytics mGaInstance;
    /**
     * Default tracker for the tracking ID, which every sendView and sendEvent call goes through.
     */
    private Tracker mGaTracker;

    /**
     * Private, so it runs only when SingletonHolder is initialized, and it depends on sContext
     * having been set by getInstance beforehand.
     */
    private GAClient() {
        mGaInstance = GoogleAnalytics.getInstance(sContext);
        Log.d(TAG, "Google analytics enabled status: " + GlobalPreferences.GOOGLE_ANALYTICS_ENABLED);
        // When the preference is off, the tracker is still created but the app is opted out, so
        // calls into it keep working without sending hits.
        if (!GlobalPreferences.GOOGLE_ANALYTICS_ENABLED) {
            mGaInstance.setAppOptOut(true);
        }
        mGaTracker = mGaInstance.getTracker(GA_TRACKING_ID);
        // Registering the tracker as default lets code that asks GoogleAnalytics for its default
        // tracker share this same one.
        mGaInstance.setDefaultTracker(mGaTracker);
    }

    /**
     * Assigns sContext before touching SingletonHolder.INSTANCE, so the first call supplies the
     * context that the constructor uses.
     */
    public static GAClient getInstance(Context context) {
        sContext = context;
        return SingletonHolder.INSTANCE;
    }

    /**
     * Send screen view hit to Google Analytics
     * @param viewName
     */
    public void sendView(String viewName) {
        // Null and "" are both rejected before anything reaches the tracker.
        if( TextUtils.isEmpty(viewName)) {
            throw new IllegalArgumentException("invalid viewName supplied");
        }
        mGaTracker.sendView(viewName);
    }

    /**
     * Send event hit to Google Analytics
     * @param category          event category
     * @param action            event action
     * @param label             event label
     * @param value             event value
     */
    public void sendEvent(String category, String action, String label, long value) {
        Log.d(TAG, "sendEvent() -- START");
        // Category and action are required, and either one being null or empty fails the whole
        // call.
        if( TextUtils.isEmpty(category) || TextUtils.isEmpty(action)) {
            throw new IllegalArgumentException("invalid category and/or action supplied");
        }
        // A null label is swapped for the non-null GA_LABEL_DEFAULT, so the tracker and the log
        // line below never see null.
        if( TextUtils.isEmpty(label)) {
            label = GA_LABEL_DEFAULT;
        }
        mGaTracker.sendEvent(category, action, label, value);
        // Logs the label after it has been normalized, which is the value actually sent.
        Log.d(TAG, "sendEvent() -- category:" + category + ",action:" + action + ",label:" + label + ",value:" + value);
    }

    /**
     * SingletonHolder is loaded on the first execution of Singleton.getInstance()
     * or the first access to SingletonHolder.INSTANCE, not before.
     */
    private static class SingletonHolder {
        /**
         * JVM class initialization runs this once, so concurrent first callers share one GAClient;
         * if the constructor throws, the first access gets ExceptionInInitializerError and later
         * ones get NoClassDefFoundError.
         */
        public static final GAClient INSTANCE = new GAClient();
    }
}
