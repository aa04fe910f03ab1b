/*
 * Shows search results for the shared search bar in three sections: a list that shows either
 * search history or matching contacts, an apps grid, and a row of web-search fallback buttons.
 * Each keystroke stores the text in mCurFilter and schedules a broadcast 300 ms later through
 * AlarmManager. mFilterListReceiver handles that broadcast and either restarts the contacts and
 * apps loaders or, for an empty box, reloads the history. onCreateLoader reads mCurFilter to build
 * each query, and onLoadFinished swaps the cursors into the adapters, switches the list between
 * history and contacts, and then calls determineVisibilityOfViews. Receivers are registered in
 * onAttach, before onActivityCreated builds the views they touch, and are unregistered in
 * onDestroy.
 */
package com.lanrodex.terrain.search;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.ExpandableGridView;
import com.lanrodex.terrain.ExpandableListView;
import com.lanrodex.terrain.ObservableScrollView;
import com.lanrodex.terrain.OnScrollViewListener;
import com.lanrodex.terrain.TerrainSearchView;
import com.lanrodex.terrain.data.AppDal;
import com.lanrodex.terrain.data.AppSearchResultDal;
import com.lanrodex.terrain.data.TerrainContentProvider;
import com.lanrodex.terrain.utils.ActivityHelper;
import com.lanrodex.terrain.utils.Analytics;
import com.lanrodex.terrain.utils.SearchUtil;
import com.torvorio.R;

import java.util.Timer;
import java.util.TimerTask;

/*
* Fragment shown when SearchView visible
* Handles search across multiple cursors
* */
public class SearchResultsFragment extends Fragment implements TextWatcher, SearchView.OnCloseListener, OnScrollViewListener,
                                                               LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = SearchResultsFragment.class.getSimpleName();

    /**
     * Root view inflated in onCreateView; setupViews looks up the other fragment views inside it,
     * and isSearchVisible reads its visibility.
     */
    private View mResultsView;
    /**
     * Static, so it holds the token captured by whichever instance last ran setupViews, and the
     * static getWindowToken can read it without an instance.
     */
    private static IBinder sWindowToken;
    /**
     * The results and empty-state layouts are always toggled as opposites by setEmptyView.
     */
    private LinearLayout mResultsLayout;
    private LinearLayout mEmptyResultsLayout;
    /**
     * Source of the text that drives filtering: the fragment listens to its changes and reads its
     * text on cancel and in refreshSearchResultsIfNecessary.
     */
    private TerrainSearchView mSearchView;
    /**
     * Activity captured in onAttach; most of the code reaches it through getMyActivity rather than
     * getActivity.
     */
    private Activity mActivity;

    /** Variables that hold views for contact results **/
    private ExpandableListView mListView;
    /**
     * Heading of the list section; its text switches between the history and contacts headings
     * whenever the list adapter changes.
     */
    private TextView mListHeaderTextView;
    private View mListHeaderView;

    /** Variables that hold views for apps results **/
    private ExpandableGridView mGridView;
    private TextView mGridHeaderTextView;
    private View mGridHeaderView;
    /** Variabls that hold search fallback buttons view/layout **/
    private View mSearchButtonsListHeaderView;

    /*Fragment cursor adapters */
    private ContactListCursorAdapter mContactListCursorAdapter;
    private AppsCursorAdapter mAppsCursorAdapter;
    /**
     * Becomes the list adapter whenever the box is empty; createSearchResults is called on it on
     * refresh and when contacts results first replace it.
     */
    private SearchHistoryCursorAdapter mHistoryCursorAdapter;


    /* XXX: this is the key piece that allows us to search across multiple contexts */
    String mCurFilter;


    /* cursor loader constants */
    private static final int CONTACTS_LOADER = 0;
    /**
     * Loader IDs are also the keys that startTimeoutTimer and stopTimeoutTimer switch on;
     * HISTORY_LOADER has no timer.
     */
    private static final int APPS_LOADER = 1;
    private static final int HISTORY_LOADER = 2;


    /* receiver/action for filtering list */
    private BroadcastReceiver mFilterListReceiver;
    /**
     * Built once with request code 0 and FLAG_UPDATE_CURRENT, so every keystroke's alarm refers to
     * this same PendingIntent and cancel removes the pending one.
     */
    private PendingIntent mFilterListPendingIntent;
    /**
     * Fetched lazily on the first keystroke and null until then.
     */
    private AlarmManager mKeyboardDelay;

    private LinearLayout mSearchButtonsLayout;
    private ObservableScrollView mScrollView;
    /**
     * Starts true, so the first refreshRecentIfNeccessary rebuilds history; mItemClickedReceiver
     * sets it again and each rebuild clears it.
     */
    private boolean mRefreshHistory = true;
    private BroadcastReceiver mSearchViewClickedReceiver;
    private BroadcastReceiver mRefreshListReceiver;
    private BroadcastReceiver mSearchViewHideReceiver;
    private BroadcastReceiver mClearSearchHistoryReceiver;

    private BroadcastReceiver mAppsLoadedReceiver;
    private BroadcastReceiver mItemClickedReceiver;
    /**
     * True while the list shows history. It is set in setupViews and in the empty-filter branch,
     * and cleared when the first contacts cursor arrives; that cursor swaps the list adapter only
     * while it is true.
     */
    private boolean mDisplayingHistory;
    /**
     * One timer per filtered loader, null when no timeout is pending for it.
     */
    private Timer mContactsTimeoutTimer;
    private Timer mAppsTimeoutTimer;
    /**
     * Milliseconds before the first timeout report and between repeated reports.
     */
    private static final int TIMEOUT_TIME = 5000;

    public SearchResultsFragment() {
        // Required empty public constructor
    }

    /**
     * Returns the activity stored in onAttach, so it is null before the fragment is attached.
     */
    public Activity getMyActivity() {
        return mActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.w(TAG, "onCreateView() searchresultFragment "+this.toString());

        // Inflated without attaching to the container (false); the fragment manager adds the
        // returned view itself.
        mResultsView = inflater.inflate(R.layout.search_results_fragment, container, false);
        return mResultsView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated() - START");

        /* init fragment */
        setHasOptionsMenu(false);

        /* setup views for the UI */
        setupViews();
        // setupAdapters has to run after setupViews, since it attaches adapters to the list and
        // grid that setupViews looks up; setupListeners then needs the search bar and button
        // layout found there too.
        setupAdapters();
        setupListeners();

        // The debug toast is wrapped so that any exception it throws is only logged and does not
        // stop setup.
        try {
            Log.debugToast(getActivity(), "new search view created");
        } catch (Exception ex) {
            Log.w(TAG, "Unable to create toast", ex);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Receivers are registered here, before onActivityCreated builds the views. They reach the
        // activity through getMyActivity, so mActivity must be assigned first.
        mActivity = activity;

        /* various receivers */
        setupReceivers();
        GlobalPreferences.initialize(activity);
    }

    private void setupViews() {
        sWindowToken = mResultsView.getWindowToken();

        mResultsView.setBackgroundColor(getResources().getColor(R.color.search_results_background_color));

        mResultsLayout = (LinearLayout) mResultsView.findViewById(R.id.results_view);
        mEmptyResultsLayout = (LinearLayout) mResultsView.findViewById(R.id.empty_results_view);


        /* grid view */
        mGridView = (ExpandableGridView) mResultsLayout.findViewById(R.id.search_results_grid);
        mGridView.setHeightFormat(ExpandableGridView.GridHeightFormat.LIMITED);
        mGridView.setTextFilterEnabled(true);

        /* listview */
        mListView = (ExpandableListView) mResultsLayout.findViewById(R.id.search_results_list);
        mListView.setExpanded(true);
        mListView.setTextFilterEnabled(true);

        // Every section header inflates the same header layout, so each text view is looked up
        // inside its own header view rather than from the root, where the ID would be ambiguous.
        mListHeaderView = mResultsLayout.findViewById(R.id.search_results_list_header);
        ((TextView) mListHeaderView.findViewById(R.id.search_results_header_text)).setText(R.string.search_results_contacts_header_text);
        mListHeaderTextView = (TextView) mListHeaderView.findViewById(R.id.search_results_header_text);

        mGridHeaderView = mResultsLayout.findViewById(R.id.search_results_grid_header);
        ((TextView) mGridHeaderView.findViewById(R.id.search_results_header_text)).setText(R.string.search_results_apps_header_text);
        mGridHeaderTextView = (TextView) mGridHeaderView.findViewById(R.id.search_results_header_text);

        // The fallback-buttons header reuses that layout as well; its text is set once here and no
        // field keeps it.
        mSearchButtonsListHeaderView = mResultsView.findViewById(R.id.search_buttons_header);
        ((TextView) mSearchButtonsListHeaderView.findViewById(R.id.search_results_header_text)).setText(R.string.search_buttons_header_text);

        /* search views */
        mScrollView = (ObservableScrollView) mResultsView.findViewById(R.id.search_results_scroll);

        mSearchButtonsLayout = (LinearLayout) mResultsView.findViewById(R.id.search_buttons_layout);

        mSearchView = (TerrainSearchView) getMyActivity().findViewById(R.id.terrain_search_bar);

        // The list starts on the history adapter, which setupAdapters attaches, so the flag starts
        // true to match.
        mDisplayingHistory = true;

    }

    private void setupAdapters() {
        // The contacts and apps adapters start with no cursor; their data arrives later through
        // swapCursor in onLoadFinished.
        Log.d(TAG, "setupAdapters() -- START");
        /* set up the adapter */
        mContactListCursorAdapter = new ContactListCursorAdapter(getMyActivity(), 
                                                                 R.layout.contact_list_item,
                                                                 null,
                                                                 ContactListCursorAdapter.CONTACTS_LIST_PROJECTION,
                                                                 null,
                                                                 0);
        mAppsCursorAdapter = new AppsCursorAdapter(getMyActivity(),
                                                   R.layout.app_grid_item,
                                                   null,
                                                   AppsCursorAdapter.APPS_LIST_PROJECTION,
                                                   null,
                                                   0);

        /* history of search results for database */
        mHistoryCursorAdapter = new SearchHistoryCursorAdapter(getMyActivity());

        AppSearchResultDal.loadDefaultSearchResults(getMyActivity());

        AppDal.loadAppsIfNeccessary(this.getMyActivity(), 10000); // reload the app list

        // initLoader is used when the manager holds no history loader; if one already exists,
        // restartLoader forces a fresh query, where initLoader would reuse the old loader and its
        // last cursor.
        Loader<Cursor> loader = getLoaderManager().getLoader(HISTORY_LOADER);
        if(loader == null) {
            getLoaderManager().initLoader(HISTORY_LOADER, null, this);
        } else {
            getLoaderManager().restartLoader(HISTORY_LOADER, null, this);
        }

        // The list shows history first. The grid gets the apps adapter while it still has no
        // cursor, and determineVisibilityOfViews hides the grid while it is empty.
        mListView.setAdapter(mHistoryCursorAdapter);
        mGridView.setAdapter(mAppsCursorAdapter);

    }

    private void setupListeners() {
        // Every text change in the search bar reaches onTextChanged, which starts the debounced
        // filtering.
        mSearchView.addTextChangedListener(this);

        // Any scroll of the results hides the keyboard through onScrollChanged.
        mScrollView.setOnScrollViewListener(this);

        /* search on google if "no results" is hit */
        LinearLayout googleRow = (LinearLayout) mSearchButtonsLayout.findViewById(R.id.search_google_row);
        // The row and its button share one listener, so tapping either one starts the same search
        // with the current mCurFilter.
        ImageButton googleButton = (ImageButton) mSearchButtonsLayout.findViewById(R.id.search_google_button);
        View.OnClickListener googleOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick(google) -- START");

                /* Hide the keyboard */
                InputMethodManager imm = (InputMethodManager) getMyActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // getSystemService may return null, so the keyboard is hidden only when a manager
                // is returned.
                if( imm != null ) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                Analytics.trackEvent(getActivity(), "search", "click","google");

                // mCurFilter holds the trimmed text from the last filter broadcast, or the raw
                // text if a key was pressed since then; determineVisibilityOfViews hides these
                // buttons whenever the filter is empty.
                SearchUtil.searchGoogle(getMyActivity(), mCurFilter, "results");
            }

        };
        googleRow.setOnClickListener(googleOnClickListener);
        googleButton.setOnClickListener(googleOnClickListener);

        /* search on youtube if "no results" is hit */
        LinearLayout youtubeRow = (LinearLayout) mSearchButtonsLayout.findViewById(R.id.search_youtube_row);
        ImageButton youtubeButton = (ImageButton) mSearchButtonsLayout.findViewById(R.id.search_youtube_button);
        View.OnClickListener youtubeOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick(youtube) -- START");

                /* Hide the keyboard */
                InputMethodManager imm = (InputMethodManager) getMyActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if( imm != null ) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                Analytics.trackEvent(getActivity(), "search", "click","youtube");

                SearchUtil.searchYoutube(getMyActivity(), mCurFilter, "results");
            }

        };
        youtubeRow.setOnClickListener(youtubeOnClickListener);
        youtubeButton.setOnClickListener(youtubeOnClickListener);

        /* search on yelp if "no results" is hit */
        LinearLayout yelpRow = (LinearLayout) mSearchButtonsLayout.findViewById(R.id.search_yelp_row);
        ImageButton yelpButton = (ImageButton) mSearchButtonsLayout.findViewById(R.id.search_yelp_button);
        View.OnClickListener yelpOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick(yelp) -- START");

                /* Hide the keyboard */
                InputMethodManager imm = (InputMethodManager) getMyActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if( imm != null ) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                SearchUtil.searchYelp(getMyActivity(), mCurFilter, "results");
            }

        };
        yelpRow.setOnClickListener(yelpOnClickListener);
        yelpButton.setOnClickListener(yelpOnClickListener);

        /* search on maps if "no results" is hit */
        LinearLayout mapsRow = (LinearLayout) mSearchButtonsLayout.findViewById(R.id.search_maps_row);
        ImageButton mapsButton = (ImageButton) mSearchButtonsLayout.findViewById(R.id.search_maps_button);
        View.OnClickListener mapsOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick(maps) -- START");

                /* Hide the keyboard */
                InputMethodManager imm = (InputMethodManager) getMyActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if( imm != null ) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                SearchUtil.searchMaps(getMyActivity(), mCurFilter, "results");

                Analytics.trackEvent(getActivity(), "search", "click","maps");
            }

        };
        mapsRow.setOnClickListener(mapsOnClickListener);
        mapsButton.setOnClickListener(mapsOnClickListener);

        /* search on playstore if "no results" is hit */
        LinearLayout playstoreRow = (LinearLayout) mSearchButtonsLayout.findViewById(R.id.search_playstore_row);
        ImageButton playstoreButton = (ImageButton) mSearchButtonsLayout.findViewById(R.id.search_playstore_button);
        View.OnClickListener playstoreOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick(playstore) -- START");

                /* Hide the keyboard */
                InputMethodManager imm = (InputMethodManager) getMyActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if( imm != null ) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);


                SearchUtil.searchPlaystore(getMyActivity(), mCurFilter, "results");

                Analytics.trackEvent(getActivity(), "search", "click","playstore");
            }

        };
        playstoreRow.setOnClickListener(playstoreOnClickListener);
        playstoreButton.setOnClickListener(playstoreOnClickListener);

        /* Search bar cancel */
        mSearchView.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel with an empty box closes the whole activity. With text in the box it
                // clears the text and brings the keyboard back, so a second tap then closes the
                // activity.
                if (mSearchView.getSearchText().toString().equals("")) {
                    getActivity().finish();
                } else {
                    mSearchView.setSearchText("");
                    /* Show the soft keyboard */
                    InputMethodManager imm = (InputMethodManager) getMyActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null) imm.showSoftInput(v, 0);
                }
            }
        });
    }

    /**
     * The filter receiver goes on the activity's system-wide bus because the AlarmManager
     * PendingIntent sends a real broadcast, which LocalBroadcastManager never delivers. The other
     * receivers handle broadcasts sent within the app.
     */
    private void setupReceivers() {
        /* background to filter the list */
        mFilterListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "mFilterListReceiver::onReceive() -- START");

                /* Spaces alone are an empty box */
                if(mCurFilter != null && mCurFilter.trim().isEmpty()) {
                    mCurFilter = null;
                }
                // A box of only spaces has already become null and takes the history branch.
                // Otherwise the trimmed text is written back to mCurFilter: '  bob ' becomes
                // 'bob', which onCreateLoader then turns into '%bob%'.
                if(mCurFilter != null) {
                    mCurFilter = mCurFilter.trim();
                    Log.d(TAG, "mFilterListReceiver() - filter: " + mCurFilter);

                    /* ensure that the empty view isn't showing */
                    setEmptyView(false);

                    if(!areAdaptersLoading()) {
                        Log.d(TAG, "mFilterListReceiver() - show results list");

                        if(mCurFilter != null) {
                            /* run "easter eggs" */
                            runEasterEggs(context, mCurFilter);

                            // Both loaders get their filter only through mCurFilter, because they
                            // are started with a null args bundle. restartLoader is needed when a
                            // loader already exists, since initLoader would keep its old query and
                            // cursor.
                            Loader<Cursor> contactsLoader = getLoaderManager().getLoader(CONTACTS_LOADER);
                            // Starting a timer first cancels any pending one for the same loader,
                            // so rapid filters leave at most one timer per loader.
                            startTimeoutTimer(CONTACTS_LOADER);
                            if(contactsLoader == null) {
                                Crashlytics.log("SearchResultsFragment -- init contacts loader for filter: "+mCurFilter);
                                getLoaderManager().initLoader(CONTACTS_LOADER,null,SearchResultsFragment.this);
                            } else {
                                Crashlytics.log("SearchResultsFragment -- restart contacts loader for filter: "+mCurFilter);
								getLoaderManager().restartLoader(CONTACTS_LOADER, null, SearchResultsFragment.this);
                            }

                            Loader<Cursor> appsLoader = getLoaderManager().getLoader(APPS_LOADER);
                            startTimeoutTimer(APPS_LOADER);
                            if(appsLoader == null) {
                                Crashlytics.log("SearchResultsFragment -- init apps loader for filter: "+mCurFilter);
                                getLoaderManager().initLoader(APPS_LOADER,null,SearchResultsFragment.this);
                            } else {
                                Crashlytics.log("SearchResultsFragment -- restart apps loader for filter: "+mCurFilter);
								getLoaderManager().restartLoader(APPS_LOADER, null, SearchResultsFragment.this);
                            }


                        } else if(!areAdaptersLoading() && mCurFilter == null) {
							Log.d(TAG, "setupReceivers - No filter, no need to start loaders.");
                        }
                    }

                } else {
                    // Empty filter: the history loader is restarted for fresh rows, and the grid's
                    // adapter is removed so that determineVisibilityOfViews hides the apps
                    // section.
                    Log.d(TAG, "onQueryTextChange() - show recent list");

                    /* Start loading recent list */
                    Loader<Cursor> contactsLoader = getLoaderManager().getLoader(HISTORY_LOADER);
                    if(contactsLoader == null) {
                        getLoaderManager().initLoader(HISTORY_LOADER,null,SearchResultsFragment.this);
                    } else {
						getLoaderManager().restartLoader(HISTORY_LOADER, null, SearchResultsFragment.this);
                    }

                    // The list adapter and heading change only when leaving contacts results, so
                    // repeated empty broadcasts do not reset the history list.
                    if(!mDisplayingHistory) {
                        /* set the adapter to show the history/recent list */
                        mListView.setAdapter(mHistoryCursorAdapter);
                        mListHeaderTextView.setText(R.string.search_results_history_header_text);
                    }

                    mDisplayingHistory = true;

                    // The count checked here belongs to the cursor the history adapter holds right
                    // now. The restarted loader's rows arrive later in onLoadFinished, which sets
                    // the empty view again.
                    showEmptyViewIfNecessary();

                    mGridView.setAdapter(null);
                }

                /* make sure everything is showing/hidden properly */
                determineVisibilityOfViews();
            }

        };

        IntentFilter fitlerListIntentFilter = new IntentFilter("com.lanrodex.terrain.dash.SEARCH_FILTER_LIST_ACTION");
        getMyActivity().registerReceiver(mFilterListReceiver, fitlerListIntentFilter);

        // Same action the filter receiver listens for; this one PendingIntent is reused for every
        // keystroke's alarm.
        Intent filterListIntent = new Intent("com.lanrodex.terrain.dash.SEARCH_FILTER_LIST_ACTION");
        mFilterListPendingIntent = PendingIntent.getBroadcast(getMyActivity(), 0, filterListIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A refresh broadcast only recomputes which sections are visible; no query runs again.
        mRefreshListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "mRefreshListReceiver::onReceive() -- START");

                Log.d(TAG, "mRefreshListReceiver::onReceive: Calling determineVisibilityOfViews");
                determineVisibilityOfViews();
            }

        };

        /* register the broadcast receiver */
        IntentFilter refreshListIntentFilter = new IntentFilter("com.lanrodex.terrain.dash.SEARCH_REFRESH_LIST_ACTION");
        LocalBroadcastManager.getInstance(getMyActivity()).registerReceiver(mRefreshListReceiver,refreshListIntentFilter);

        mItemClickedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a click on a recent-contact entry marks the history as stale; the rebuild
                // waits for the next refreshRecentIfNeccessary.
                Log.d(TAG, "mItemClickedReceiver::onReceive() -- START");

                /* if result item type is a recent contact entry, repopulate the list */
                if(intent.getStringExtra("result_type").equals("contact_result_recent")) {
                    mRefreshHistory = true;
                }
            }
        };
        /* register the broadcast receiver */
        IntentFilter itemClickedIntentFilter = new IntentFilter("com.lanrodex.terrain.dash.SEARCH_RESULT_ITEM_CLICKED_ACTION");
        LocalBroadcastManager.getInstance(getMyActivity()).registerReceiver(mItemClickedReceiver,itemClickedIntentFilter);

        /* after a call or a text, or Back in the search box, the search screen closes */
        mSearchViewHideReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getMyActivity().finish();
            }
        };
        // Registered on both buses, so a hide request closes the activity whether it is sent
        // locally or system-wide.
        IntentFilter hideIntentFilter = new IntentFilter("com.lanrodex.terrain.dash.SEARCH_VIEW_HIDE_ACTION");
        LocalBroadcastManager.getInstance(getMyActivity()).registerReceiver(mSearchViewHideReceiver, hideIntentFilter);
        getMyActivity().registerReceiver(mSearchViewHideReceiver, hideIntentFilter);

        /* a tap on the search view brings up its box and keyboard */
        mSearchViewClickedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mSearchView.showSearch();
            }
        };
        LocalBroadcastManager.getInstance(getMyActivity()).registerReceiver(mSearchViewClickedReceiver,
                new IntentFilter("com.lanrodex.terrain.dash.SEARCH_VIEW_CLICK_ACTION"));

        /* once the app index has loaded, the shown results are filtered again */
        mAppsLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The apps query runs again only while a filter is active and an apps loader
                // already exists, so an index load while the box is empty starts no apps query.
                if (mCurFilter != null && getLoaderManager().getLoader(APPS_LOADER) != null) {
                    getLoaderManager().restartLoader(APPS_LOADER, null, SearchResultsFragment.this);
                }
            }
        };
        LocalBroadcastManager.getInstance(getMyActivity()).registerReceiver(mAppsLoadedReceiver,
                new IntentFilter("com.lanrodex.terrain.dash.APPS_LOADED_ACTION"));
    }

    /* for history */
    private void showEmptyViewIfNecessary() {
        //if adatper exists and is empty
        if(mDisplayingHistory && mListView.getAdapter() != null && mListView.getCount() == 0) {
            // The empty view appears only for an empty history list; a contacts list with no rows
            // is hidden by determineVisibilityOfViews instead.
            setEmptyView(true);
        } else {
            setEmptyView(false);
        }
    }

    private void setEmptyView(boolean empty) {
        // true leaves only the empty layout visible and false only the results layout; each
        // visibility is set only when it differs from the current one.
        Log.d(TAG, "setEmptyView() -- empty: "+empty);
        if(empty) {
            if(mResultsLayout.getVisibility() != View.GONE) {
                mResultsLayout.setVisibility(View.GONE);
            }

            if(mEmptyResultsLayout.getVisibility() != View.VISIBLE) {
                mEmptyResultsLayout.setVisibility(View.VISIBLE);
            }

        } else {
            if(mResultsLayout.getVisibility() != View.VISIBLE) {
                mResultsLayout.setVisibility(View.VISIBLE);
            }

            if(mEmptyResultsLayout.getVisibility() != View.GONE) {
                mEmptyResultsLayout.setVisibility(View.GONE);
            }

        }
    }

    private void runEasterEggs(Context context, String filter) {
        // Codes match as substrings and are checked in a fixed order, stopping at the first hit:
        // 'devmode idkfa' takes only the preferences branch, because idkfa is checked first. The
        // filter receiver calls this for every non-empty filter, so a code fires again after each
        // later pause in typing while the text still contains it.
        Log.d(TAG, "runEasterEggs checking for filter " + filter);


        /* easter egg for opening preferences */
        if(filter.contains("idkfa")) {
            GlobalPreferences.UNDER_THE_HOOD_VISIBLE = true;
            Toast.makeText(context, "Enabled Under The Hood Settings!", Toast.LENGTH_LONG).show();
            Intent preferencesIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("torvorio://preferences"));
            ActivityHelper.startActivity(getMyActivity(), preferencesIntent);
            onStop();
        }
        /* easter egg for developer mode */
        else if(filter.contains("devmode")) {
            GlobalPreferences.initDevPreferences();
            Toast.makeText(context, "DEV MODE ENABLED!", Toast.LENGTH_LONG).show();
            onStop();
        }
        /* easter egg for saving preferences */
        else if(filter.contains("prefreload")) {
            GlobalPreferences.reloadPreferences();
            GlobalPreferences.saveToSharedPreferences();
            Toast.makeText(context, "Reload and saved preferences!", Toast.LENGTH_LONG).show();
            onStop();
        } else if(filter.contains("mcfly1985")) {
            GlobalPreferences.setLogLevel(1);
            Toast.makeText(context, "DEBUG LEVEL 1", Toast.LENGTH_LONG).show();
            onStop();
        }
    }

    private void refreshRecentIfNeccessary() {
        // Consumes the flag, so each stale mark leads to at most one history rebuild.
        Log.d(TAG, "refreshRecentIfNeccessary: mRefreshRecentContacts is "+mRefreshHistory);
        if(mRefreshHistory) {
            mHistoryCursorAdapter.createSearchResults();
            mRefreshHistory = false;
        }
    }

    private boolean areAdaptersLoading() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each receiver is removed from the bus it was added to. The filter receiver uses the
        // activity, the hide receiver both, and the others LocalBroadcastManager. Unregistering
        // from the wrong bus would leave the receiver registered.
        getMyActivity().unregisterReceiver(mFilterListReceiver);
        getMyActivity().unregisterReceiver(mSearchViewHideReceiver);
        LocalBroadcastManager.getInstance(getMyActivity()).unregisterReceiver(mRefreshListReceiver);
        LocalBroadcastManager.getInstance(getMyActivity()).unregisterReceiver(mItemClickedReceiver);
        // The clear-history receiver is never assigned; it is passed here as it stands.
        LocalBroadcastManager.getInstance(getMyActivity()).unregisterReceiver(mSearchViewClickedReceiver);
        LocalBroadcastManager.getInstance(getMyActivity()).unregisterReceiver(mSearchViewHideReceiver);
        LocalBroadcastManager.getInstance(getMyActivity()).unregisterReceiver(mClearSearchHistoryReceiver);
        LocalBroadcastManager.getInstance(getMyActivity()).unregisterReceiver(mAppsLoadedReceiver);
        Log.d(TAG, "onDestroy() -- receivers unregistered..");
    }

    /* called by onCloseListener for edit text */
    @Override
    public boolean onClose() {
        // Hides the keyboard and clears the list's text filter, then returns false, which lets
        // SearchView carry on with its default close behaviour.
        Log.d(TAG, "onClose() -- START");

        /* Hide the keyboard */
        InputMethodManager imm = (InputMethodManager) getMyActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mResultsView.getWindowToken(), 0);

        mListView.clearTextFilter();
        return false;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause() -- START");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop() -- START");
        // Each stop rebuilds the history if an item click has marked it stale.
        refreshRecentIfNeccessary();
        super.onStop();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume() -- START");
        super.onResume();
    }

    @Override
    public void afterTextChanged(Editable s) {}


    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {}

    /**
     * Debounces typing. Each change stores the text (an empty box becomes null), cancels the
     * pending alarm and sets a new one 300 ms ahead. Keys at 0 ms and 200 ms leave a single
     * broadcast at 500 ms, so the loaders run once per pause rather than once per key.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    	Log.d(TAG, "onTextChanged() - " + s);
        mCurFilter = !TextUtils.isEmpty(s.toString()) ? s.toString() : null;

        /* debounce: cancel any pending filter broadcast */
        if(mKeyboardDelay == null) {
            // The first keystroke has no pending alarm to cancel, so it only fetches the service.
            mKeyboardDelay =  (AlarmManager) getMyActivity().getSystemService(Context.ALARM_SERVICE);
        } else {
            mKeyboardDelay.cancel(mFilterListPendingIntent);
        }

        // elapsedRealtime uses the same clock as ELAPSED_REALTIME alarms, so the 300 ms offset is
        // measured on the clock the alarm checks.
        long timetoRefresh = SystemClock.elapsedRealtime();

        /* set AlarmManager to run the intent after 300ms have expired */
        mKeyboardDelay.set(AlarmManager.ELAPSED_REALTIME, timetoRefresh + 300L, mFilterListPendingIntent);
        return;
    }

    private void determineVisibilityOfViews() {
        // Each section is shown only when its adapter is set and non-empty. The fallback buttons
        // show whenever a filter is present, even when results are found too. Since the history
        // branch detaches the grid adapter, the apps section stays hidden while history shows.
        Log.d(TAG, "determineVisibilityOfViews() -- START");
        if(mGridView.getAdapter() == null || mGridView.getAdapter().getCount() == 0) {
            Log.d(TAG, "determineVisibilityOfViews() -- hide grid");
            mGridView.setVisibility(View.GONE);
            mGridHeaderView.setVisibility(View.GONE);
		} else {
            Log.d(TAG, "determineVisibilityOfViews() -- show grid");
            mGridView.setVisibility(View.VISIBLE);
            mGridHeaderView.setVisibility(View.VISIBLE);
		}

        if(mListView.getAdapter() == null || mListView.getAdapter().getCount() == 0) {
            Log.d(TAG, "determineVisibilityOfViews() -- hide list");
            mListView.setVisibility(View.GONE);
            mListHeaderView.setVisibility(View.GONE);
        } else {
            Log.d(TAG, "determineVisibilityOfViews() -- show list");
            mListView.setVisibility(View.VISIBLE);
            mListHeaderView.setVisibility(View.VISIBLE);
        }

        if(TextUtils.isEmpty(mCurFilter)) {
            Log.d(TAG, "determineVisibilityOfViews() -- hide search buttons");
            mSearchButtonsLayout.setVisibility(View.GONE);
        } else {
            Log.d(TAG, "determineVisibilityOfViews() -- show search buttons");
            mSearchButtonsLayout.setVisibility(View.VISIBLE);
        }
        Log.d(TAG, "determineVisibilityOfViews() -- END");

    }

    public boolean isSearchVisible() {
        // Reflects only the root view's visibility.
        return mResultsView.getVisibility() == View.VISIBLE;
    }

    public void showKeyboard() {
        mSearchView.toggleKeyboard(true);
    }

    public void refreshSearchResultsIfNecessary() {
        // Public entry point: history is rebuilt only while the box is empty, and only if it has
        // been marked stale.
        if( TextUtils.isEmpty(mSearchView.getSearchText()) ) {
            refreshRecentIfNeccessary();
        }
    }

    public static IBinder getWindowToken() {
        // Null until some instance has run setupViews.
        return sWindowToken;
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx,
                                                                         int oldy) {


    	// Any scroll, whatever its offsets, hides the keyboard using the search bar's window
    	// token.
    	InputMethodManager imm = (InputMethodManager) getMyActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);	
    }

    private void stopTimeoutTimer(int loaderId) {
    	// Cancels and forgets the timer for the given loader; an ID without a timer, such as
    	// HISTORY_LOADER, matches no case and is left alone.
    	Log.d(TAG, "stopTimeoutTimer() -- cancelling timer for loaderId: " + loaderId);
    	switch(loaderId) {
	    	case CONTACTS_LOADER:
            	if(mContactsTimeoutTimer != null) {
            		mContactsTimeoutTimer.cancel();
            		mContactsTimeoutTimer = null;
            	}
            	break;
	    	case APPS_LOADER:
            	if(mAppsTimeoutTimer != null) {
            		mAppsTimeoutTimer.cancel();
            		mAppsTimeoutTimer = null;
            	}
            	break;
    	}
    
    }

    private void startTimeoutTimer(final int loaderId) {
    	// Reports a failed load after TIMEOUT_TIME and again every TIMEOUT_TIME after that, until
    	// onLoadFinished calls stopTimeoutTimer. A loader that never finishes is reported at 5 s,
    	// 10 s, 15 s and so on. The tasks run on each Timer's own thread, not the main thread, and
    	// they touch no views.
    	Log.d(TAG, "startTimeoutTimer() -- start timer for loaderId: " + loaderId);

    	/* cancel existing timer if it exists */
    	stopTimeoutTimer(loaderId);
    	
    	/* set new timers */
    	switch(loaderId) {
	    	case CONTACTS_LOADER:
	    		mContactsTimeoutTimer = new Timer();
	    		mContactsTimeoutTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						Log.e(TAG, "startTimeoutTimer() -- loader: " + loaderId + " failed to load");
						Crashlytics.logException(new Exception("SearchResultsFragment -- failed to load cursor (loaderId: "+ loaderId + ")" ));
					}
	    			
	    		}, TIMEOUT_TIME, TIMEOUT_TIME);
            	break;
	    	case APPS_LOADER:
	    		mAppsTimeoutTimer = new Timer();
	    		mAppsTimeoutTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						Log.e(TAG, "startTimeoutTimer() -- loader: " + loaderId + " failed to load");
						Crashlytics.logException(new Exception("SearchResultsFragment -- failed to load cursor (loaderId: "+ loaderId + ")" ));
					}
	    			
	    		}, TIMEOUT_TIME, TIMEOUT_TIME);
            	break;
    	}
    }

    /* Cursor loader */
    @Override
    public Loader<Cursor> onCreateLoader(final int loaderId, final Bundle args) {
    	// Every query reads mCurFilter at creation time and ignores args. The pattern wraps the
    	// filter in % on both sides for a substring match, so 'ann' matches 'Joanna'. The text is
    	// bound as an argument and not spliced into the SQL, but any % or _ the user types still
    	// acts as a wildcard.
    	String qfilter = null;
        Uri uri = null;
        Loader<Cursor> loader = null;

        Log.d(TAG, "onCreateLoader - with filter " + mCurFilter + " --- START");

    	String[] qargs = new String[] { "%" + mCurFilter + "%" };
        switch(loaderId) {
            case CONTACTS_LOADER:
                // The name is matched against the phone-data URI, where each phone number is its
                // own row, so a contact with several numbers can appear several times.
                qfilter = '('+ContactsContract.Contacts.DISPLAY_NAME + " like ?)";
                uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                // The sort argument also carries the row limit: when the provider places it after
                // ORDER BY, 'null LIMIT 15' orders by a constant and returns at most 15 rows.
                loader = new CursorLoader(this.getMyActivity(),
                                                 uri,
                                                 ContactListCursorAdapter.CONTACTS_LIST_PROJECTION,
                                                 qfilter,
                                                 qargs,
                                                 "null LIMIT 15");
                break;
            case APPS_LOADER:
                // The apps selection has two placeholders, so the same pattern is supplied twice,
                // once for the label and once for its alias.
                String[] apps_qargs = new String[] { "%" + mCurFilter + "%", "%" + mCurFilter + "%"};
                qfilter = "(app_label like ? OR app_label_alias like ?)";
                uri = TerrainContentProvider.APP_URI;
                // Sorted by label and capped at 15 rows in the same way.
                loader = new CursorLoader(this.getMyActivity(),
                                                 uri,
                                                 AppsCursorAdapter.APPS_LIST_PROJECTION,
                                                 qfilter,
                                                 apps_qargs,
                                                 "app_label LIMIT 15");
                break;
            case HISTORY_LOADER:
                // History uses no filter: the newest 15 rows by descending _id.
                uri = TerrainContentProvider.SEARCH_RESULT_URI;
                loader = new CursorLoader(SearchResultsFragment.this.getMyActivity(),
                        uri,
                        SearchHistoryCursorAdapter.PROJECTION,
                        null,
                        null,
                        "_id DESC LIMIT 15");
        }

        // A loader ID that matches no case leaves the loader null.
        Log.d(TAG, "onCreateLoader - with filter " + qfilter + " --- STOP");
        return loader;
    }

    /**
     * This called when a previously created loader has finished loading.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	// Every finished load stops its own timeout timer first, even when the cursor is null; a
    	// null cursor changes no adapter and skips the visibility update.
    	int loaderId = loader.getId();
    	
    	stopTimeoutTimer(loaderId);
    	
    	if(cursor == null) {
            Log.d(TAG, "onLoadFinished() - cursor is null");
            if(GlobalPreferences.MIXPANEL_SEARCH_ENABLED) {
                Log.d(TAG, "onLoadFinished -- mix panel search logging enabled - new cursor from search");
            }
        } else {
            Log.d(TAG, "onLoadFinished() - cursor = " + cursor);
            Log.d(TAG, "onLoadFinished() - cursor count = " + cursor.getCount());
            switch (loaderId) {
                case CONTACTS_LOADER:
                    // The first contacts cursor after history switches the list to contacts and
                    // clears mDisplayingHistory; later contacts cursors only swap the data.
                    mContactListCursorAdapter.setLastSearchFilter(mCurFilter);
                    mContactListCursorAdapter.swapCursor(cursor);
                    if (mDisplayingHistory) {
                        Log.d(TAG, "mFilterListReceiver() - was displaying recent");
                        /* set the adapter to show the contacts list */
                        mListView.setAdapter(mContactListCursorAdapter);
                        mListHeaderTextView.setText(R.string.search_results_contacts_header_text);
                        mDisplayingHistory = false;

                        mHistoryCursorAdapter.createSearchResults();
                    }
                    break;
                case APPS_LOADER:
                    mAppsCursorAdapter.setLastSearchFilter(mCurFilter);
                    mAppsCursorAdapter.swapCursor(cursor);
                    // The grid, detached while the history showed, is attached again whichever
                    // result comes first.
                    if (mGridView.getAdapter() != mAppsCursorAdapter) {
                        mGridView.setAdapter(mAppsCursorAdapter);
                    }
                    break;

                case HISTORY_LOADER:
                    // The empty view follows the history row count only while history is
                    // displayed; with contacts showing, a history load always hides it.
                    if(mDisplayingHistory && cursor.getCount() == 0) {
                        setEmptyView(true);
                    } else {
                        setEmptyView(false);
                    }
                    if(mDisplayingHistory) {
                        mListHeaderTextView.setText(R.string.search_results_history_header_text);
                    }
                    // The history adapter takes its new cursor even while contacts are shown, so
                    // its data is current when the list switches back.
                    mHistoryCursorAdapter.setLastSearchFilter(mCurFilter);
                    mHistoryCursorAdapter.swapCursor(cursor);
                    break;
            }
            Log.d(TAG, "onLoadFinished: Calling determineVisibilityOfViews");
            determineVisibilityOfViews();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {

	}

    private void runDebugContacts() {
        if(mCurFilter == null || mCurFilter.length() < 3) { return; }

        Log.d(TAG, "DEBUG CONTACTS -- START");

        Uri baseUri = ContactsContract.Contacts.CONTENT_FILTER_URI;

        /* Add in the query to the URI */
        Uri.Builder builder = baseUri.buildUpon();
        String query = mCurFilter;
        if (TextUtils.isEmpty(query)) {
            builder.appendPath("");
        } else {
            // appendPath encodes the search string so special characters
            // (question mark, ampersand) are interpreted properly.
            builder.appendPath(query);
        }

        Uri uri = builder.build();
        /* the actual search query portion */
        String[] proj = new String[] { ContactsContract.Contacts._ID,
                			  		   ContactsContract.Contacts.DISPLAY_NAME,
                			  		   ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE};


        String op1 = '('+ContactsContract.Contacts.DISPLAY_NAME + " like '%%%s%%' )";
        op1 = String.format(op1, mCurFilter);
        String op2 = '('+ContactsContract.Data.DATA1+" like '%%%s%%' )";

        String qfilter = op1 + " OR " + String.format(op2,mCurFilter);

        qfilter=null;
        Log.d(TAG, "Uri: "+uri);
        Log.d(TAG, "qfilter: "+qfilter);

        String limit=  String.format("%s limit %d", ContactsContract.Contacts.DISPLAY_NAME, 10);

        /* get the contacts provider */
        Cursor cursor = getMyActivity().getContentResolver().query(uri,proj,null,null,null);

        Log.d(TAG, "Search Results Cursor: "+ cursor.getCount());
        /* iterate over the rows */
        cursor.moveToFirst();

        while(!cursor.isAfterLast()) {

            Log.d(TAG, "ROW: "+ DatabaseUtils.dumpCurrentRowToString(cursor));

            cursor.moveToNext();
        }

        Log.d(TAG, "DEBUG CONTACTS -- STOP");
    }
}
