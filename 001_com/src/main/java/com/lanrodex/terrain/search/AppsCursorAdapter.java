/*
 * Turns a cursor of app rows (package name, activity name, label, alias) into grid cells that show
 * an icon and label and launch the app when tapped. getView reuses the cell's holder and returns
 * early when it already shows the same package and activity. Otherwise it builds an AppEntry, from
 * SettingsAppList when the package column is null or by resolving the component, then fills the
 * views and attaches listeners. The touch listener plays grow and shrink animations on the icon.
 * The click listener hides the keyboard, sends analytics and a local click broadcast, launches the
 * app, and records it through SearchResultDal.
 */
package com.lanrodex.terrain.search;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.SettingsAppList;
import com.lanrodex.terrain.data.AppModel;
import com.lanrodex.terrain.data.SearchResultDal;
import com.lanrodex.terrain.utils.Analytics;
import com.torvorio.R;

public class AppsCursorAdapter extends SimpleCursorAdapter {

    private static final String TAG = AppsCursorAdapter.class.getSimpleName();

    /**
     * getView reads the columns by these names, so a cursor passed in must provide all of them.
     */
    public static final String[] APPS_LIST_PROJECTION = {"_id", "activity_package_name", "activity_name", "app_label", "app_label_alias"};
    public static final String[] RECENT_APPS_LIST_PROJECTION = {"_id", "activity_package_name", "activity_name", "app_label", "app_label_alias"};
    public static final int MAX_APP_RESULTS = 15;
    private LayoutInflater mInflater;
    private Context mContext;
    protected String mLastSearchFilter;

    public AppsCursorAdapter(Context context, int layout, Cursor c,
                             String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setLastSearchFilter(String filter) {
        mLastSearchFilter = filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "getView() -- START");

        View view = convertView;
        AppViewHolder holder;

        if (convertView == null) {
            // Inflating with a null parent means layout params from the item's root are not
            // applied by a parent.
            view = mInflater.inflate(R.layout.app_grid_item, null);
            holder = new AppViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.app_icon);
            holder.textView = (TextView) view.findViewById(R.id.app_name);
            view.setTag(holder);
        } else {
            holder = (AppViewHolder) convertView.getTag();
        }

        // Get the data
        Cursor cursor = getCursor();
        // getView is overridden directly, so the cursor has to be moved to this row here before
        // any column is read.
        cursor.moveToPosition(position);
        final String packageName = cursor.getString(cursor.getColumnIndex("activity_package_name"));
        final String appName = cursor.getString(cursor.getColumnIndex("activity_name"));
        final String appLabel = cursor.getString(cursor.getColumnIndex("app_label"));
        final String appLabelAlias = cursor.getString(cursor.getColumnIndex("app_label_alias"));

        // Setup view only if it wasn't already setup yet
        if (((holder.packageName != null && holder.packageName.equals(packageName))
                || (holder.packageName == null && packageName == null))
                && holder.activityName != null && holder.activityName.equals(appName) ) {
            // A recycled view whose holder already matches this row's package and activity keeps
            // its icon, text and listeners, which saves another package lookup. Both packages may
            // be null when the row is a settings entry.
            Log.v(TAG, "getView() -- app already set up properly, returning view: " + appLabel);
            return view;
        }

        final AppListLoader.AppEntry item;
        // A null package marks a settings entry, which is looked up by activity name alone.
        if (packageName == null) {
            item = SettingsAppList.getInstance(mContext).getSettingsAppEntry(appName);
        } else {
            try {
                item = new AppListLoader.AppEntry(mContext, packageName, appName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "getView() -- app not installed", e);
                // Clearing the holder stops the check above from treating this view as set up, so
                // a later row reuses it with a full rebind. Removing the listeners makes a tap on
                // the empty cell do nothing.
                holder.packageName = null;
                holder.activityName = null;
                holder.textView.setText(null);
                holder.imageView.setImageDrawable(null);
                view.setOnTouchListener(null);
                view.setOnClickListener(null);
                return view;
            }
        }
        // The holder is updated only after a successful lookup, and the early-return check depends
        // on it.
        holder.packageName = packageName;
        holder.activityName = appName;
        holder.textView.setText(item.getLabel());
        holder.imageView.setImageDrawable(item.getIcon());
        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        final Animation grow = AnimationUtils.loadAnimation(mContext, R.anim.icon_grow);
        // fillAfter keeps the icon at its grown scale between finger down and finger up, and at
        // normal scale after shrinking.
        grow.setFillAfter(true);
        final Animation shrink = AnimationUtils.loadAnimation(mContext, R.anim.icon_shrink);
        shrink.setFillAfter(true);

        final ImageView imageView = holder.imageView;

        // Animate the icon while the item is touched
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG,"onTouch() -- icon touched: " + event.toString());
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imageView.startAnimation(grow);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    imageView.startAnimation(shrink);
                }
                // Returning false leaves the event unconsumed, so the click listener still
                // receives the tap.
                return false;
            }
        });

        // Set on click listener
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick() -- ListView item clicked");
                // Hiding virtual keyboard after app launch
                InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                // Settings entries skip the install check, since their package is null. Other apps
                // are checked again at click time because they may have been uninstalled after the
                // view was bound.
                if ((SettingsAppList.SettingsAppEntry.class.isInstance(item)) ||
                        isAppInstalled(mContext, packageName)) {
                    Log.d(TAG, "onClick() package:name " + packageName + ":" + appName);
                    final AppModel app;
                    if (SettingsAppList.SettingsAppEntry.class.isInstance(item)) {
                        // Settings entries are recorded with a null package, matching how the
                        // cursor marks them.
                        app = new AppModel(null, appName, appLabel, appLabelAlias);
                    } else {
                        app = new AppModel(packageName, appName, appLabel, appLabelAlias);
                    }

                    Analytics.sendAppLaunchToService(mContext, item.getLabel(), "Search", appName, packageName);
                    Analytics.trackEvent(mContext, "search", "click", "app", "results");

                    // Send "user clicked something in Terrain" intent to anyone listening
                    Intent itemClickedIntent = new Intent("com.lanrodex.terrain.dash.SEARCH_RESULT_ITEM_CLICKED_ACTION");
                    itemClickedIntent.putExtra("result_type", "app_result_recent");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(itemClickedIntent);

                    // The app is launched before the click is recorded, so recording does not
                    // delay the launch.
                    item.launchApp(mContext);
                    SearchResultDal.createSearchResultDelayed(mContext, app);
                }
            }
        });

        return view;
    }

    public static class AppViewHolder {
        ImageView imageView;
        TextView textView;
        String activityName;
        String packageName;
    }

    /**
     * Treats uri as a package name. Returns true when PackageManager finds the package and false
     * on NameNotFoundException.
     */
    public static boolean isAppInstalled(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
