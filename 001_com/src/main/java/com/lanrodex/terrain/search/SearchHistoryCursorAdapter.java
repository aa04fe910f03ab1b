/*
 * Renders a cursor of stored search-history rows as a list in which each row is an app, a contact
 * or a saved search, chosen by the row's "type" column. getView reads that column and hands off to
 * one of three builders. Each builder reuses a recycled row through its own ViewHolder tag, skips
 * rebinding when the holder already shows the same item, and otherwise fills the views and
 * attaches touch and click listeners. Clicks launch the item, send a local
 * SEARCH_RESULT_ITEM_CLICKED broadcast and analytics events, and record the result in history
 * through SearchResultDal. Contact clicks are written at once or, while mDelayContactsAdd is true,
 * collected in mClickedResults until createSearchResults() writes them on a background thread.
 */
package com.lanrodex.terrain.search;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.SettingsAppList;
import com.lanrodex.terrain.data.AppModel;
import com.lanrodex.terrain.data.ContactSearchResultModel;
import com.lanrodex.terrain.data.SearchResultDal;
import com.lanrodex.terrain.utils.ActivityHelper;
import com.lanrodex.terrain.utils.Analytics;
import com.lanrodex.terrain.utils.SearchUtil;
import com.torvorio.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SearchHistoryCursorAdapter extends SimpleCursorAdapter {

    private static final String TAG = SearchHistoryCursorAdapter.class.getSimpleName();

    /**
     * Defaults to true, so contact clicks are buffered in mClickedResults until
     * createSearchResults() unless setDelayedContactsAdd(false) is called. App rows ignore this
     * flag and are recorded as soon as they are clicked.
     */
    private boolean mDelayContactsAdd = true;

    /**
     * Public limit of 15, which stays below the 20 view types declared in getViewTypeCount().
     */
    public static final int MAX_RESULTS = 15;

    /**
     * Column names expected in the cursor. What each generic field holds depends on the row's
     * type: field_3_text is the package name for app rows (type 1), the display name for contact
     * rows (type 2) and the query text for search rows (type 3). Likewise, field_7_int is the
     * phone number type for contacts and the search type for search rows.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",      // always have _id
            "type",
            "field_1_long",
            "field_2_long",
            "field_3_text",
            "field_4_text",
            "field_5_text",
            "field_6_text",
            "field_7_int",
            "field_8_int",
            "time_stamp"
    };

    /**
     * Decoded on first need by getDefaultUserBitmap and then shared by every adapter instance,
     * since the field is static.
     */
    private static Bitmap default_user_bitmap = null;

    private final LayoutInflater mInflater;

    private Context mContext;
    /**
     * Contact results clicked while delayed adding is on, kept in the order of their latest click;
     * createSearchResults() empties it.
     */
    private List<ContactSearchResultModel> mClickedResults;

    /**
     * Shared animation instances used only by mOnTouchListener for the call and message buttons;
     * app and contact rows load their own copies on each bind.
     */
    Animation mGrowAnimation;
    Animation mShrinkAnimation;

    /**
     * The Search Query the Adapter was last created for.
     */
    private String mLastSearchFilter;


    //=============================================================================================
    // CONSTRUCTORS
    //=============================================================================================

    public SearchHistoryCursorAdapter(Context context) {
        // No cursor and no target view ids are given. Rows are built by the overridden getView,
        // not by the base class's column-to-view binding, and CursorAdapter reports a count of 0
        // until a cursor is supplied. Flags 0 means no content observer is registered, so new data
        // arrives only by swapping in a new cursor.
        super(context, R.layout.contact_list_item, null, PROJECTION, null, 0);

        mContext = context;
        mInflater = LayoutInflater.from(context);
        mClickedResults = new ArrayList<>();
        mGrowAnimation = AnimationUtils.loadAnimation(mContext, R.anim.icon_grow);
        mShrinkAnimation = AnimationUtils.loadAnimation(mContext, R.anim.icon_shrink);
        // fillAfter keeps a button at its grown size from ACTION_DOWN until the shrink on
        // ACTION_UP or ACTION_CANCEL, instead of snapping back when the grow animation ends.
        mGrowAnimation.setFillAfter(true);
        mShrinkAnimation.setFillAfter(true);

        Log.d(TAG, "SearchHistoryCursorAdapter() -- END -- hashcode "+this.hashCode());
    }


    //=============================================================================================
    // METHODS
    //=============================================================================================


    /**
     * Set flag to determine whether we should delay adding Contacts results to the DB.
     * @param delayContactsAdd true - collect clicked Contacts results until createSearchResults() is called,
     *                         false - add the Contacts result on row selection.
     */
    public void setDelayedContactsAdd(boolean delayContactsAdd) {
        mDelayContactsAdd = delayContactsAdd;
    }


    /**
     * Use this to write the key used in search filtering (e.g. - for contact search) to the Adapter.
     *
     * @param aSearchFilter The search key
     */
    public void setLastSearchFilter(String aSearchFilter ) {
        mLastSearchFilter = aSearchFilter;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so ListView only hands back a convertView that was
        // last used at the same position, which lets the holders' already-bound checks match
        // often. ListView requires the type to be below getViewTypeCount(), so positions must stay
        // under 20.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Upper bound for the per-position view types above; ListView reads it when the adapter is
        // set.
        return 20;
    }

    @Override
    public int getCount() {

        // The row count of the current cursor as reported by CursorAdapter, or 0 while no cursor
        // is set.
        int count = super.getCount();
        Log.d(TAG, "getCount() -- count: " + count);

        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        Log.d(TAG, "getView() -- START");
        Log.d(TAG, "getView() -- position: " + position);

        Cursor c = getCursor();   // backed by the query
        // Only the type is read here; each builder moves the cursor to the same position again and
        // reads its own columns.
        c.moveToPosition(position);
        int type = c.getInt(c.getColumnIndex("type"));
        Log.d(TAG, "getView() -- type: " + type);

        // each row type uses its own holder class via setTag/getTag

        switch (type) {
            case 1: {
                Log.d(TAG, "getView() -- get app view");
                convertView = getAppView(position, convertView, viewGroup);
                break;
            }
            case 2: {
                Log.d(TAG, "getView() -- get contact view");
                convertView = getContactView(position, convertView, viewGroup);
                break;
            }
            case 3: {
                Log.d(TAG, "getView() -- get search on view");
                convertView = getSearchOnView(position, convertView, viewGroup);
                break;
            }
            // Rows of any other type return the incoming convertView unchanged.
            default: {
                Log.d(TAG, "getView() -- no type specified");
                break;
            }
        }

        return convertView;
    }

    /**
     * Builds an app row. It resolves the app entry from the row's package and activity columns,
     * then wires touch feedback and a click that launches the app and records it in history.
     */
    private View getAppView(int position, View convertView, ViewGroup viewGroup) {

        Log.d(TAG, "getAppView() -- START");

        AppViewHolder appViewHolder = null;

        // A recycled view of another row kind carries a different holder class, so it is set aside
        // and a fresh app layout is inflated.
        if (convertView != null && convertView.getTag() instanceof AppViewHolder) {
            appViewHolder = (AppViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.app_list_item, null);
            appViewHolder = new AppViewHolder();
            appViewHolder.imageView = (ImageView) convertView.findViewById(R.id.app_icon);
            appViewHolder.textView = (TextView) convertView.findViewById(R.id.app_name);
            appViewHolder.separator = convertView.findViewById(R.id.separator);

            convertView.setTag(appViewHolder);       // for ViewHolder pattern.
        }

        // Only the final row hides its separator; with 5 rows, position 4 hides it and positions 0
        // to 3 show it. This runs before the early return below, so a reused view still gets the
        // right separator.
        if (position == getCount() - 1) // hide separator on last row
        {
            appViewHolder.separator.setVisibility(View.GONE);
        } else {
            appViewHolder.separator.setVisibility(View.VISIBLE);
        }

        Cursor c = getCursor();
        c.moveToPosition(position);

        // For app rows, field_3_text is the package and field_4_text the activity name passed to
        // AppEntry. field_5_text and field_6_text are the label and label alias stored into
        // AppModel on click.
        final String packageName = c.getString(c.getColumnIndex("field_3_text"));
        final String appName = c.getString(c.getColumnIndex("field_4_text"));
        final String appLabel = c.getString(c.getColumnIndex("field_5_text"));
        final String appLabelAlias = c.getString(c.getColumnIndex("field_6_text"));

        AppListLoader.AppEntry appEntry;

        // if there isn't a change in the app being displayed,
        // we don't have to reset the imageView and textView

        if ((appViewHolder.packageName != null && appViewHolder.packageName.equals(packageName)) ||
                (appViewHolder.packageName == null && packageName == null)) {
            // The view is left as is only when the package matches (equal, or both null for
            // settings entries) and the activity matches. Its earlier listeners captured that same
            // package and activity, so they still apply.
            if (appViewHolder.activityName != null && appViewHolder.activityName.equals(appName)) {
                Log.v(TAG, "getAppView() -- app already set up properly, returning view: " + appLabel);
                return convertView;
            }
        }

        // if we made it this far, we need to update the fields

        if (packageName == null) {
            // This is a result from searching the Terrain Settings Options, get the AppEntry using that logic.
            appEntry = SettingsAppList.getInstance(mContext).getSettingsAppEntry(appName);
        } else {
            try {
                // If the package is no longer installed, the method returns before the holder
                // fields are set. The view keeps whatever it showed before, and the next bind of
                // this position retries the lookup.
                appEntry = new AppListLoader.AppEntry(mContext, packageName, appName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "getAppView() -- app not installed", e);
                return convertView;
            }
        }

        // these are the fields we are going to keep track of
        appViewHolder.packageName = packageName;
        // Recorded only after an entry was found; these two fields drive the already-bound check
        // above.
        appViewHolder.activityName = appName;

        appViewHolder.textView.setText(appEntry.getLabel());
        appViewHolder.imageView.setImageDrawable(appEntry.getIcon());
        appViewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // ******************* TOUCH LISTENERS ************************************************************************************

        // create the events for the Animation

        Animation  grow = AnimationUtils.loadAnimation(mContext, R.anim.icon_grow);
        // Each bind loads fresh grow and shrink animations for this row's icon, separate from the
        // shared pair used by the contact buttons.
        grow.setFillAfter(true);
        Animation shrink = AnimationUtils.loadAnimation(mContext, R.anim.icon_shrink);
        shrink.setFillAfter(true);

        final AppListLoader.AppEntry item = appEntry;
        final ImageView imageView = appViewHolder.imageView;

        // Touch only animates the icon: it grows on press and shrinks on release or cancel.
        // Returning false leaves the event unconsumed, so the row's click listener below still
        // fires.
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, "onTouch() -- icon touched: " + event.toString());

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imageView.startAnimation(grow);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    imageView.startAnimation(shrink);
                }

                return false;
            }
        });

        // ******************* CLICK LISTENERS ************************************************************************************

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick() -- ListView item clicked");

                // hide the keyboard
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                // Settings entries launch without a package check. Other apps launch only if
                // AppsCursorAdapter still finds the package installed; otherwise the click does
                // nothing beyond hiding the keyboard.
                if (SettingsAppList.SettingsAppEntry.class.isInstance(item) || AppsCursorAdapter.isAppInstalled(mContext, packageName)) {
                    Log.d(TAG, "onClick() package:name " + packageName + ":" + appName);

                    AppModel app;
                    if (SettingsAppList.SettingsAppEntry.class.isInstance(item)) {
                        // Settings entries are stored with a null package, which is how getAppView
                        // recognises them on the next bind.
                        app = new AppModel(null, appName, appLabel, appLabelAlias);
                    } else {
                        app = new AppModel(packageName, appName, appLabel, appLabelAlias);
                    }

                    // Send app launched tracking event to Dash SDK
                    Analytics.sendAppLaunchToService(mContext, item.getLabel(), "Search",
                            appName, packageName);

                    // Send search launch tracking event
                    Analytics.trackEvent(mContext, "search", "click", "app", "history");

                    // Send broadcast so that listeners know that a search result was clicked
                    Intent itemClickedIntent = new Intent("com.lanrodex.terrain.dash.SEARCH_RESULT_ITEM_CLICKED_ACTION");
                    // The result_type extra tells receivers which kind of history row was clicked;
                    // contact rows send contact_result_recent instead.
                    itemClickedIntent.putExtra("result_type", "app_result_recent");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(itemClickedIntent);

                    // launch the app using the available info
                    item.launchApp(mContext);
                    // App results go to SearchResultDal right after the launch, whatever
                    // mDelayContactsAdd says, since that flag only affects contact rows.
                    SearchResultDal.createSearchResultDelayed(mContext, app);
                }
            }
        });

        return convertView;
    }


    /**
     * Builds a contact row. It binds the name, the formatted number, the type prefix, the
     * QuickContactBadge target and a photo loaded in the background. One click listener serves the
     * call button, the message button and the row.
     */
    private View getContactView(int position, View convertView, ViewGroup viewGroup) {

        Log.d(TAG, "getContactView() -- START");
        Log.v(TAG, "getContactView() -- position: " + position);

        ContactViewHolder contactViewHolder = null;

        if (convertView != null && convertView.getTag() instanceof ContactViewHolder) {
            contactViewHolder = (ContactViewHolder) convertView.getTag();
        } else {
            // Inflated against the parent with attachToRoot false, so the layout's own
            // LayoutParams are kept while ListView stays in charge of adding the row.
            convertView = mInflater.inflate(R.layout.contact_list_item, viewGroup, false);
            contactViewHolder = new ContactViewHolder();
            contactViewHolder.displayNameTextView = (TextView) convertView.findViewById(R.id.contact_name);
            contactViewHolder.phoneNumberTextView = (TextView) convertView.findViewById(R.id.contact_number);
            contactViewHolder.phoneNumberTypeTextView = (TextView) convertView.findViewById(R.id.contact_number_type);
            contactViewHolder.callButton = (ImageButton) convertView.findViewById(R.id.call_button);
            contactViewHolder.messageButton = (ImageButton) convertView.findViewById(R.id.message_button);
            contactViewHolder.quickcontact = (QuickContactBadge) convertView.findViewById(R.id.quickcontact);
            contactViewHolder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
            contactViewHolder.separator = convertView.findViewById(R.id.separator);

            convertView.setTag(contactViewHolder);      // for ViewHolder pattern.
        }

        if (position == getCount() - 1) // hide separator on last row
        {
            contactViewHolder.separator.setVisibility(View.GONE);
        } else {
            contactViewHolder.separator.setVisibility(View.VISIBLE);
        }

        Cursor c = getCursor();   // backed by the query
        c.moveToPosition(position);

        // For contact rows: field_1_long is the contact id, field_6_text the lookup key,
        // field_3_text the name, field_4_text the raw number, field_7_int the phone type and
        // field_5_text the thumbnail URI.
        final long id = c.getLong(c.getColumnIndex("field_1_long"));
        final String lookupKey = c.getString(c.getColumnIndex("field_6_text"));
        final String displayName = c.getString(c.getColumnIndex("field_3_text"));
        final String displayNumber = c.getString(c.getColumnIndex("field_4_text"));
        final int displayNumberType = c.getInt(c.getColumnIndex("field_7_int"));
        final String thumbUri = c.getString(c.getColumnIndex("field_5_text"));

        if (contactViewHolder.contactId != null) {
            // Uniqueness is keyed on field_1_long alone, so a recycled view showing the same
            // contact id is returned as is, even if other columns differ. For example, holder id
            // 42 with row id 42 returns at once; row id 43 falls through and rebinds.
            if (Long.valueOf(id).equals(contactViewHolder.contactId)) {
                Log.d(TAG, "getContactView() -- ConvertView correct for position " + position + " returning view: " + displayName + "/" + this.hashCode());
                return convertView;         // we have what makes sense for the contact, return.
            } else {
                Log.d(TAG, "getContactView() -- ConvertView mismatch for position " + position + ": " +
                        ", Old name: " + contactViewHolder.displayNameTextView.getText() + ", New Name: " + displayName + "/" + this.hashCode());

            }
        } else {
            Log.d(TAG, "getContactView() -- ConvertView null, for position " + position + " for " + displayName + "/" + this.hashCode());
        }

        // if we got this far, we have to update the views

        contactViewHolder.contactId = id;  // this is how we determine uniqueness

        final Animation grow = AnimationUtils.loadAnimation(mContext, R.anim.icon_grow);
        grow.setFillAfter(true);
        final Animation shrink = AnimationUtils.loadAnimation(mContext, R.anim.icon_shrink);
        shrink.setFillAfter(true);

        contactViewHolder.displayNameTextView.setText(displayName);

        // formatPhoneNumber only changes the shown text; the call and message actions below use
        // the raw displayNumber from the cursor.
        String displayNumberFormatted = formatPhoneNumber(displayNumber);
        contactViewHolder.phoneNumberTextView.setText(displayNumberFormatted);

            String displayNumberTypeFormatted = "";
            // Known phone types get a one-letter prefix, such as "M: " for TYPE_MOBILE. Any other
            // type, custom ones included, shows no prefix.
            switch (displayNumberType) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: {
                    displayNumberTypeFormatted = "H: ";
                    break;
                }
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: {
                    displayNumberTypeFormatted = "M: ";
                    break;
                }
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: {
                    displayNumberTypeFormatted = "W: ";
                    break;
                }
                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER: {
                    displayNumberTypeFormatted = "O: ";
                    break;
                }
            }

        contactViewHolder.phoneNumberTypeTextView.setText(displayNumberTypeFormatted);

        // Combines the contact id and lookup key into a lookup URI. The lookup key lets the
        // contacts provider still find the contact if its id has changed.
        Uri quickcontactUri = ContactsContract.Contacts.getLookupUri(id, lookupKey); // uri to the actual contact

        contactViewHolder.quickcontact.assignContactUri(quickcontactUri);

        // Loads the photo from field_5_text in the background. THREAD_POOL_EXECUTOR lets several
        // rows load at once instead of queueing on AsyncTask's serial default executor.
        new GetImageTask(convertView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, thumbUri);

            // click listener to contact item
            final QuickContactBadge quickcontact = contactViewHolder.quickcontact;          // need this to be final in order to be visible in the onClick override below

            // event for clicking on the contact
            View.OnClickListener listener = new View.OnClickListener() {
                // Branches on the clicked view's id. Every branch first hides the soft keyboard so
                // it does not stay over whatever gets launched.
                public void onClick(final View v) {

                    // hide the keyboard
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }

                    switch (v.getId()) {
                        case R.id.call_button: {
                            // Recording, broadcast, call and analytics all need a number; the hide
                            // broadcast after this block is sent even when there is none.
                            if (displayNumber != null) {

                                // add the search result, this is the hook that provides the add of the search result that the results page uses.
                                ContactSearchResultModel searchResult = new ContactSearchResultModel(id, displayName, displayNumber, displayNumberType, thumbUri, lookupKey);

                                if (mDelayContactsAdd) {
                                    // delay the creation of Contacts SearchResults until createSearchResults()
                                    if (mClickedResults.contains(searchResult)) {
                                        mClickedResults.remove(searchResult);
                                    }
                                    mClickedResults.add(searchResult);
                                } else {
                                    SearchResultDal.createSearchResult(mContext, searchResult);
                                }

                                // send broadcast so that listeners know that a search result was clicked
                                Intent callClickedIntent = new Intent("com.lanrodex.terrain.dash.SEARCH_RESULT_ITEM_CLICKED_ACTION");
                                callClickedIntent.putExtra("result_type", "contact_result_recent");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(callClickedIntent);

                                // make call
                                String numberaltered = displayNumber.replaceAll("[^\\d+]", "");
                                // The dial string keeps only digits and '+', so "+1 (555)
                                // 123-4567" becomes "+15551234567" before it goes into the tel:
                                // URI. ACTION_CALL places the call directly instead of opening the
                                // dialer.
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:" + numberaltered));
                                ActivityHelper.startActivity(mContext, callIntent);

                                // Send call launch tracking event
                                Analytics.trackEvent(mContext, "search", "click", "contact_phone", "history");
                            }

                            // Sent as a global broadcast through mContext, unlike the local
                            // SEARCH_RESULT_ITEM_CLICKED broadcast, so receivers must be
                            // registered with a Context rather than LocalBroadcastManager.
                            final Intent intent = new Intent("com.lanrodex.terrain.dash.SEARCH_VIEW_HIDE_ACTION");
                            mContext.sendBroadcast(intent);

                            break;
                        }
                        case R.id.message_button: {
                            if (displayNumber != null) {
                                // add the search result, this is the hook that provides the add of the search result that the results page uses.
                                ContactSearchResultModel searchResult = new ContactSearchResultModel(id, displayName, displayNumber, displayNumberType, thumbUri, lookupKey);

                                if (mDelayContactsAdd) {
                                    // delay the creation of Contacts SearchResults until createSearchResults()
                                    if (mClickedResults.contains(searchResult)) {
                                        mClickedResults.remove(searchResult);
                                    }
                                    mClickedResults.add(searchResult);
                                } else {
                                    SearchResultDal.createSearchResult(mContext, searchResult);
                                }

                                // send broadcast so that listeners know that a search result was clicked
                                Intent messageClickedIntent = new Intent("com.lanrodex.terrain.dash.SEARCH_RESULT_ITEM_CLICKED_ACTION");
                                messageClickedIntent.putExtra("result_type", "contact_result_recent");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageClickedIntent);

                                String smsNumber = displayNumber.replaceAll("[^\\d+]", "");

                                // In this branch the hide broadcast is sent only when a number
                                // exists, and before the messaging activity starts.
                                Intent sendIntent = new Intent("com.lanrodex.terrain.dash.SEARCH_VIEW_HIDE_ACTION");
                                mContext.sendBroadcast(sendIntent);

                                // start the intent
                                Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", smsNumber, null));
                                // Uri.fromParts builds an sms: URI from the same digits-and-plus
                                // number used for calls.
                                ActivityHelper.startActivity(mContext, smsIntent);

                                // Send sms launch tracking event
                                Analytics.trackEvent(mContext, "search", "click", "contact_message", "history");
                            }

                            break;
                        }

                        // clicks on the row itself or its contact details
                        case R.id.contact_list_item:
                        // The row's detail views share this branch, and convertView is registered
                        // below, so a row click lands here when its root id is one of these.
                        // Unlike the button branches, this one records the result even when
                        // displayNumber is null.
                        case R.id.quickcontact:
                        case R.id.contact_image:
                        case R.id.contact_name:
                        case R.id.contact_number_type:
                        case R.id.contact_number: {
                            if (mDelayContactsAdd) {
                                // First create the search result
                                ContactSearchResultModel searchResult = new ContactSearchResultModel(id, displayName, displayNumber, displayNumberType, thumbUri, lookupKey);

                                // delay the creation of Contacts SearchResults until createSearchResults()
                                if (mClickedResults.contains(searchResult)) {
                                    mClickedResults.remove(searchResult);
                                }
                                mClickedResults.add(searchResult);
                            } else {
                                ContactSearchResultModel searchResult = new ContactSearchResultModel(id, displayName, displayNumber, displayNumberType, thumbUri, lookupKey);

                                SearchResultDal.createSearchResult(mContext, searchResult);
                            }

                            // Same broadcast as the buttons. It is sent before
                            // quickcontact.onClick opens the contact through the lookup URI
                            // assigned in this bind.
                            Intent clickedIntent = new Intent("com.lanrodex.terrain.dash.SEARCH_RESULT_ITEM_CLICKED_ACTION");
                            clickedIntent.putExtra("result_type", "contact_result_recent");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(clickedIntent);

                            // Perform the click to launch the contact
                            quickcontact.onClick(v);

                            // Send contact info launch tracking event
                            Analytics.trackEvent(mContext, "search", "click", "contact_info", "history");
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            };

            // The buttons get both the shared touch listener for grow and shrink feedback and the
            // click listener; the row gets only the click listener.
            contactViewHolder.callButton.setOnTouchListener(mOnTouchListener);
            contactViewHolder.callButton.setOnClickListener(listener);
            contactViewHolder.messageButton.setOnTouchListener(mOnTouchListener);
            contactViewHolder.messageButton.setOnClickListener(listener);
            convertView.setOnClickListener(listener);

        return convertView;
    }

    /**
     * Shared by every contact row's call and message buttons. It reads mGrowAnimation and
     * mShrinkAnimation only at touch time, after the constructor has loaded them, even though this
     * field is initialised before the constructor body runs. Returning false lets the click
     * listener still run.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId())
            {
                case R.id.call_button:
                case R.id.message_button:
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.startAnimation(mGrowAnimation);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        v.startAnimation(mShrinkAnimation);
                    }
                    break;
                }
            }

            return false;
        }
    };

    /**
     * Builds a saved-search row: the quoted query plus a button image for its search type. Tapping
     * the row or the button runs the search again through SearchUtil, with "history" as the
     * source.
     */
    private View getSearchOnView(int position, View convertView, ViewGroup viewGroup) {

        Log.d(TAG, "getSearchOnView() -- START");

        final SearchViewHolder searchViewHolder;

        if (convertView != null && convertView.getTag() instanceof SearchViewHolder) {
            searchViewHolder = (SearchViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.search_on_list_item, null);
            searchViewHolder = new SearchViewHolder();
            searchViewHolder.imageButton = (ImageButton) convertView.findViewById(R.id.search_on_button);
            searchViewHolder.textView = (TextView) convertView.findViewById(R.id.search_on_label);
            searchViewHolder.separator = convertView.findViewById(R.id.separator);

            convertView.setTag(searchViewHolder);      // for ViewHolder pattern.
        }

        if (position == getCount() - 1) // hide separator on last row
        {
            searchViewHolder.separator.setVisibility(View.GONE);
        } else {
            searchViewHolder.separator.setVisibility(View.VISIBLE);
        }

        Cursor c = getCursor();   // backed by the query
        c.moveToPosition(position);

        final int searchType = c.getInt(c.getColumnIndex("field_7_int"));
        final String searchQuery = c.getString(c.getColumnIndex("field_3_text"));

        // Reused as is only when both the query and the search type match. For example, the same
        // query saved under type 2 and under type 3 gives two rows that must not share bindings.
        if (searchViewHolder.searchQuery != null && searchViewHolder.searchQuery.equals(searchQuery)) {
            if (searchViewHolder.searchType == searchType) {
                Log.v(TAG, "getSearchOnView() -- already set up properly, returning view: " + searchQuery);
                return convertView;
            }
        }

        // if we reached this point, we need to change what is displayed (searchQuery or searchType changed).

        searchViewHolder.searchQuery = searchQuery;
        searchViewHolder.searchType = searchType;

        // The query is wrapped in double quotes, so a stored query of pizza is shown as "pizza".
        searchViewHolder.textView.setText("\"" + searchQuery + "\"");

            int resource = 0;

            // Types 1 to 5 each pick a button image; any other type leaves resource at 0.
            switch (searchType) {
                case 1: {
                    resource = R.drawable.btn_google;
                    break;
                }
                case 3: {
                    resource = R.drawable.btn_map;
                    break;
                }
                case 4: {
                    resource = R.drawable.btn_yelp;
                    break;
                }
                case 2: {
                    resource = R.drawable.btn_youtube;
                    break;
                }
                case 5: {
                    resource = R.drawable.btn_playstore;
                    break;
                }
            }

            searchViewHolder.imageButton.setImageResource(resource);

            searchViewHolder.imageButton.setScaleType(ImageView.ScaleType.FIT_XY);

            // event for clicking the search button
            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(final View view) {
                    Log.d(TAG, "onClick() -- ListView item clicked");

                    // hide the keyboard
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    // Types 2 to 5 run their matching SearchUtil method. Type 1 and any unknown
                    // type fall to the default searchGoogle.
                    switch (searchType) {
                        case 3: {
                            SearchUtil.searchMaps(mContext, searchQuery, "history");
                            break;
                        }
                        case 4: {
                            SearchUtil.searchYelp(mContext, searchQuery, "history");
                            break;
                        }
                        case 2: {
                            SearchUtil.searchYoutube(mContext, searchQuery, "history");
                            break;
                        }
                        case 5: {
                            SearchUtil.searchPlaystore(mContext, searchQuery, "history");
                            break;
                        }
                        default: {
                            SearchUtil.searchGoogle(mContext, searchQuery, "history");
                            break;
                        }
                    }
                }
            };

            // Row and button share this listener, so tapping either one repeats the same search.
            convertView.setOnClickListener(listener);
            searchViewHolder.imageButton.setOnClickListener(listener);

        return convertView;
    }

    /**
     * Holds an app row's views plus the package and activity it was last bound to, which
     * getAppView compares to skip rebinding.
     */
    public static class AppViewHolder {
        ImageView imageView;
        TextView textView;
        View separator;
        String packageName;
        String activityName;
    }

    /**
     * Used to save contact specific information for facilitating with ViewHolder pattern inside the
     * CursorAdapter
     */
    private static class ContactViewHolder {
        /**
         * Id of the contact currently shown; it stays null until the first bind, so a freshly
         * inflated view always binds.
         */
        Long contactId;
        View separator;
        TextView displayNameTextView;
        TextView phoneNumberTextView;
        TextView phoneNumberTypeTextView;
        ImageButton callButton;
        ImageButton messageButton;
        QuickContactBadge quickcontact;
        ImageView contactImage;
    }

    /**
     * searchQuery starts as null, so a freshly inflated view never passes the reuse check in
     * getSearchOnView.
     */
    public static class SearchViewHolder {
        ImageButton imageButton;
        TextView textView;
        View separator;
        String searchQuery;
        int searchType;
    }


    /**
     * Loads a contact photo off the UI thread and sets it on the row's contact image when done.
     */
    private class GetImageTask extends AsyncTask<String, Void, Bitmap> {

        private final String TAG = GetImageTask.class.getSimpleName();

        View view;

        public GetImageTask(View v)
        {
            // The task keeps the row view, not its holder; the holder is read again from the
            // view's tag when the result arrives.
            view = v;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Only the first parameter is used; getContactView passes a single thumbnail URI.
            return fetchImage(params[0]);
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(Bitmap image) {

            try {

                // Runs on the UI thread. Any failure here, such as a tag that is not a
                // ContactViewHolder, is logged and reported to Crashlytics as a non-fatal
                // exception instead of being thrown.
                ContactViewHolder contactViewHolder = (ContactViewHolder) view.getTag();
                ImageView imageView = contactViewHolder.contactImage;

                // A null bitmap leaves the image view as it was.
                if (image != null) {
                    imageView.setImageBitmap(image);
                }
            } catch(Exception e)
            {
                Log.e(TAG, "Exception in GetImageTask onPostExecute: " + e);
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Runs on GetImageTask's background thread. A null URI gives the default picture at once. A
     * non-blank URI is loaded through the content resolver, and a blank URI or a failed load also
     * ends with the default picture. For example, "" skips loading, bm stays null and the default
     * is returned.
     */
    private Bitmap fetchImage(String thumbUri) {
        Bitmap bm = null;

        if (thumbUri == null) {
            Log.d(TAG, "ConvertView: fetchImage default for uri " + thumbUri);
            bm = getDefaultUserBitmap();
        } else {
            if (StringUtils.isNotBlank(thumbUri)) {
                Uri photo_uri = Uri.parse(thumbUri);

                try {
                    // Any exception from the resolver is caught and logged, so the default picture
                    // can take over below.
                    bm = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), photo_uri);
                } catch (Exception e) {
                    Log.w(TAG, "problem getting contact image", e);
                }

                Log.d(TAG, "ConvertView: fetchImage photo for uri " + thumbUri);
            }

            if (bm == null) {
                Crashlytics.log("Null bitmap from fetchImage, will return default.");
                Log.wtf(TAG, "Null bitmap from fetchImage, will return default");
                bm = getDefaultUserBitmap();
            }
        }

        return bm;
    }

    /**
     * Decodes the default_user drawable on first use and caches it in the static field, so later
     * calls and other adapter instances reuse the same bitmap.
     */
    private Bitmap getDefaultUserBitmap() {
        if (default_user_bitmap == null) {
            Log.d(TAG, "ConvertView: getDefaultUserBitmap creating new bitmap");
            default_user_bitmap = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.default_user);
        }
        return default_user_bitmap;
    }

    /**
     * Strips every non-digit, then groups the digits by count. "5551234" gives "555.1234" and
     * "(555) 123-4567" gives "555.123.4567". Other lengths return the bare digits, so "+44 20 7946
     * 0000" becomes "442079460000"; null returns null.
     */
    protected String formatPhoneNumber(String displayNumber) {

        // reformat phone numbers so they look standard
        if (displayNumber != null) {

            String reformatedPhoneNumber = displayNumber;

            reformatedPhoneNumber = reformatedPhoneNumber.replaceAll("[^\\d]", "");

            switch (reformatedPhoneNumber.length())
            {
                case 7:
                {
                    reformatedPhoneNumber = reformatedPhoneNumber.substring(0, 3) + "." + reformatedPhoneNumber.substring(3, 7);
                    break;
                }

                case 10:
                {
                    reformatedPhoneNumber = reformatedPhoneNumber.substring(0, 3) + "." +
                            reformatedPhoneNumber.substring(3, 6)  + "." +
                            reformatedPhoneNumber.substring(6, 10);
                    break;
                }

                case 11:
                {
                    // Index 0 is skipped, so "1-555-123-4567" (11 digits) is shown as
                    // "555.123.4567".
                    reformatedPhoneNumber = reformatedPhoneNumber.substring(1, 4) + "." +
                            reformatedPhoneNumber.substring(4, 7)  + "." +
                            reformatedPhoneNumber.substring(7, 11);
                    break;
                }
            }

            displayNumber = reformatedPhoneNumber;
        }
        return displayNumber;
    }

    /**
     * Writes each buffered contact result to SearchResultDal on a new thread, in click order, then
     * clears the buffer so the same results are not written twice. A call has nothing to write
     * unless contact clicks happened while delayed adding was on.
     */
    public void createSearchResults() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ContactSearchResultModel searchResult : mClickedResults) {
                    Log.d(TAG, "createSearchResults() -- searchResult: " + searchResult.getDisplayName());
                    SearchResultDal.createSearchResult(mContext, searchResult);
                }
                mClickedResults.clear();
            }
        }).start();
    }
}
