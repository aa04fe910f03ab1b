/*
 * The home activity on top of Launcher, which also serves as the Sidebar for the cards drawer.
 * onCreate builds the workspace views and wires the search bar and the drawer button. It registers
 * the receivers that onDestroy removes, and it schedules a repeating inexact alarm that broadcasts
 * the cards-update action every fifteen minutes. Because the alarm reuses the same PendingIntent,
 * a re-created activity replaces the alarm instead of adding one. The drawer's cards load on its
 * first opening, and the Sidebar callbacks switch it among loading, zero-cards, connection-problem
 * and list states. The onboarding overlay covers the window until its preference is set.
 */
package com.torvorio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher2.Launcher;
import com.lanrodex.terrain.DashListView;
import com.lanrodex.terrain.EditCardsActivity;
import com.lanrodex.terrain.OnboardingViewPager;
import com.lanrodex.terrain.OnboardingViewPagerAdapter;
import com.lanrodex.terrain.PageIndicator;
import com.lanrodex.terrain.cards.DashDrawerCursorAdapter;
import com.lanrodex.terrain.cards.FacebookCardJSInterface;
import com.lanrodex.terrain.cards.ToolboxHelper;
import com.lanrodex.terrain.cards.UserCardHelper;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.lanrodex.terrain.receivers.CardsUpdateBroadcastReceiver;
import com.lanrodex.terrain.sidebar.Sidebar;
import com.lanrodex.terrain.store.NativeCardStoreActivity;
import com.lanrodex.terrain.sidebar.SidebarManager;
import com.lanrodex.terrain.utils.ActivityHelper;
import com.lanrodex.terrain.utils.SwipeRefreshLayout;
import com.lanrodex.terrain.utils.TerrainGestureListener;

/**
 * The HOME activity: the launcher's window, with its search bar, page dots, the cards drawer
 * and the all-apps sidebar, and the onboarding on the first run.
 */
public class TerrainLauncher extends Launcher implements Sidebar {

    /** EditCardsActivity's request: the cards were rearranged or removed there. */
    private static final int REQUEST_EDIT_CARDS = 101;

    /**
     * Set in every onCreate and shared through getTheContentResolver. It stays null until the
     * first activity is created.
     */
    private static ContentResolver sContentResolver;

    /**
     * Fed every touch in dispatchTouchEvent; it never consumes events.
     */
    private GestureDetector mGestureDetector;
    private View mCardsDrawer;
    private View mOnboarding;
    private DashListView mCardsList;
    /**
     * The loading, zero-cards and connection-problem views are mutually arranged by hideSpinner,
     * showZeroCards, showConnectionProblem and the observer in setAdapter.
     */
    private View mCardsLoading;
    private View mCardsZero;
    private View mCardsProblem;
    private View mCardsFooter;
    /**
     * Set on the drawer's first opening. Until then, a network reset loads nothing, since the
     * first opening loads the cards anyway.
     */
    private boolean mCardsStarted;

    /** The settings changed the grid or the dock: the launcher starts again with the new layout. */
    private final BroadcastReceiver mExitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A repeated broadcast while finishing would otherwise start a second launcher.
            if (!isFinishing()) {
                finish();
                // A fresh instance runs onCreate again and builds the new grid or dock layout.
                startActivity(new Intent(TerrainLauncher.this, TerrainLauncher.class));
            }
        }
    };

    /** The settings changed the number of home screens. */
    private final BroadcastReceiver mScreenCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((PageIndicator) findViewById(R.id.page_indicator)).updateViews(TerrainLauncher.this);
        }
    };

    /**
     * Registered with the context rather than LocalBroadcastManager, so it hears broadcasts sent
     * through sendBroadcast.
     */
    private final BroadcastReceiver mLoadWorkspaceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            bindItems();
        }
    };

    /** The network is back: cards that could not load are loaded again. */
    private final BroadcastReceiver mResetDashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mCardsStarted) {
                UserCardHelper.loadUserCardsFromBackendIfNecessary(TerrainLauncher.this, true);
                UserCardHelper.updateCardData(TerrainLauncher.this);
            }
        }
    };

    /**
     * The same action is the filter of the cards-update receiver and the intent of the repeating
     * alarm.
     */
    private static final String ACTION_UPDATE_CARDS = "com.lanrodex.terrain.dash.UPDATE_CARDS_ACTION";
    private final BroadcastReceiver mCardsUpdateReceiver = new CardsUpdateBroadcastReceiver();

    /** The edit screen's add button asks for the card store. */
    private final BroadcastReceiver mCardStoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The caller's source extra is passed on; it is null when the request carried none.
            startActivity(new Intent(TerrainLauncher.this, NativeCardStoreActivity.class)
                    .putExtra("source", intent.getStringExtra("source")));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any view setup, so code reached from setContentView onward already finds the
        // resolver.
        sContentResolver = getContentResolver();
        setContentView(R.layout.launcher);
        setupViews();
        // The first run may have brought another launcher's pages.
        ((PageIndicator) findViewById(R.id.page_indicator)).updateViews(this);

        mCardsDrawer = findViewById(R.id.left_drawer);
        mGestureDetector = new GestureDetector(this, new TerrainGestureListener(this));
        findViewById(R.id.qsb_search_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.showTerrainSearch(TerrainLauncher.this, "search_bar");
            }
        });
        findViewById(R.id.hotseat_drawer_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer becomes visible before loading starts, so its loading state is on
                // screen while cards arrive.
                mCardsDrawer.setVisibility(View.VISIBLE);
                startCards();
            }
        });
        // Must run before anything shows the drawer, since the state views and footer it looks up
        // are used by the Sidebar callbacks.
        setupCardsDrawer();
        // The cards refresh on their own; CardsUpdateBroadcastReceiver skips a refresh done lately.
        // The launcher registers it, so that the card loaders get the launcher as their context.
        registerReceiver(mCardsUpdateReceiver, new IntentFilter(ACTION_UPDATE_CARDS));
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                PendingIntent.getBroadcast(this, 0, new Intent(ACTION_UPDATE_CARDS).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT));

        // These four receivers hear only broadcasts sent through LocalBroadcastManager in this
        // process; onDestroy unregisters the same four.
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(this);
        local.registerReceiver(mExitReceiver, new IntentFilter("ACTION_EXIT_LAUNCHER"));
        local.registerReceiver(mScreenCountReceiver, new IntentFilter("com.lanrodex.terrain.dash.UPDATED_HOME_SCREEN_COUNT_ACTION"));
        local.registerReceiver(mResetDashReceiver, new IntentFilter("ACTION_RESET_DASH"));
        local.registerReceiver(mCardStoreReceiver, new IntentFilter("com.lanrodex.terrain.dash.TERRAIN_START_CARD_STORE_ACTIVITY_ACTION"));
        registerReceiver(mLoadWorkspaceReceiver, new IntentFilter("com.lanrodex.terrain.dash.LOAD_WORKSPACE_ACTION"));

        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("onboarding_closed", false)) {
            // The drag layer is passed only for layout parameters, with attachToRoot false; the
            // overlay is then added explicitly.
            mOnboarding = getLayoutInflater().inflate(R.layout.terrain_onboarding_viewpager, getDragLayer(), false);
            ((OnboardingViewPager) mOnboarding.findViewById(R.id.onboarding_viewpager))
                    .setAdapter(new OnboardingViewPagerAdapter(this));
            // Added last, so it lies over everything already in the drag layer.
            getDragLayer().addView(mOnboarding);
        }
    }

    /** The onboarding goes once it is closed (its last page brings the launcher back). */
    @Override
    protected void onResume() {
        super.onResume();
        // The preference is checked on every resume, so the overlay is removed the first time the
        // user comes back after closing it.
        if (mOnboarding != null && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("onboarding_closed", false)) {
            ((ViewGroup) mOnboarding.getParent()).removeView(mOnboarding);
            // Cleared so the removal happens once, and later resumes skip the lookup.
            mOnboarding = null;
        }
    }

    /** HOME again closes the side panels. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Both close without animation, so the home screen is bare as soon as the activity shows.
        closeSidebar();
        CloseCardsDrawerOk(false);
    }

    @Override
    public void onBackPressed() {
        // The sidebar closes before the cards drawer. Since super is never called, Back does
        // nothing else on the home screen.
        if (isAllAppsVisible()) {
            closeSidebar();
        } else if (mCardsDrawer.getVisibility() == View.VISIBLE) {
            CloseCardsDrawerOk(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors onCreate. Each receiver was registered there exactly once, and the
        // context-registered ones would throw if removed twice.
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(this);
        local.unregisterReceiver(mExitReceiver);
        local.unregisterReceiver(mScreenCountReceiver);
        local.unregisterReceiver(mResetDashReceiver);
        local.unregisterReceiver(mCardStoreReceiver);
        unregisterReceiver(mLoadWorkspaceReceiver);
        unregisterReceiver(mCardsUpdateReceiver);
        // Called last, so the receivers are gone before the base class tears the activity down.
        super.onDestroy();
    }

    /** The cards' list in its pull-to-refresh container, with its footer and its states. */
    private void setupCardsDrawer() {
        mCardsList = (DashListView) findViewById(R.id.dash_list_view);
        mCardsLoading = findViewById(R.id.dash_loading);
        mCardsZero = findViewById(R.id.dash_zero_cards);
        mCardsProblem = findViewById(R.id.dash_connection_problem);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mCardsList.setRefreshLayout(swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A completed pull asks the list to reload; the swipe layout has already shown its
                // bar.
                mCardsList.refreshListView();
            }
        });
        // The list is passed only for layout parameters. The footer stays hidden until
        // setFooterVisibile shows it.
        mCardsFooter = getLayoutInflater().inflate(R.layout.dash_footer, mCardsList, false);
        mCardsFooter.setVisibility(View.GONE);
        mCardsFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code brings the result back to onActivityResult, which reloads the
                // list.
                startActivityForResult(new Intent(TerrainLauncher.this, EditCardsActivity.class).putExtra("source", "footer"), REQUEST_EDIT_CARDS);
            }
        });
        // Not selectable and without data, so taps reach only its own click listener.
        mCardsList.addFooterView(mCardsFooter, null, false);
        SidebarManager.initialize(this, null, mCardsList);
    }

    /**
     * The first time the drawer shows, the cards are loaded (from the backend on the first run);
     * later the list is loaded again, as refreshes while it was closed leave it paused, unless the
     * first load still runs (its end loads the list).
     */
    private void startCards() {
        // Marks the drawer open; CloseCardsDrawerOk is the matching close.
        ToolboxHelper.setSidebarOpen(true);
        if (!mCardsStarted) {
            mCardsStarted = true;
            // The first opening fetches the user's cards and starts the list loader.
            UserCardHelper.loadUserCardsFromBackendIfNecessary(this, true);
            SidebarManager.startLoader(SidebarManager.LOADER_ID, false);
        } else if (!isSpinnerDisplayed()) {
            // A loader restart is skipped while the spinner still shows, as the first load's end
            // fills the list.
            SidebarManager.startLoader(SidebarManager.LOADER_ID, false, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT_CARDS) {
            // The edited order and removals are read again.
            SidebarManager.startLoader(SidebarManager.LOADER_ID, true, true);
        } else if (requestCode == FacebookCardJSInterface.REQUEST_CODE) {
            // Back from the Facebook login: the Facebook cards load again.
            for (UserCardModel card : UserCardHelper.getUserCards(this)) {
                // Matches every card type beginning with "facebook", so "facebook" and
                // "facebook_events" both reload.
                if (card.getType().startsWith("facebook")) {
                    UserCardHelper.updateCardData(this, card);
                }
            }
        }
    }

    @Override
    public boolean isSpinnerDisplayed() {
        // The loading view's visibility is the only record of whether the first load is still
        // running.
        return mCardsLoading.getVisibility() == View.VISIBLE;
    }

    @Override
    public void hideSpinner() {
        mCardsLoading.setVisibility(View.GONE);
        // The problem view is hidden with the spinner, so a retry that succeeds leaves neither
        // showing.
        mCardsProblem.setVisibility(View.GONE);
    }

    /**
     * The list has its cursor: the no-cards state follows it from now on, except that an empty list
     * keeps the loading state until the first load ends (showZeroCards, showConnectionProblem).
     */
    @Override
    public void setAdapter(final DashDrawerCursorAdapter adapter) {
        // With 3 rows, the spinner goes and the zero view hides. With 0 rows while loading,
        // nothing changes, so the empty cursor does not flash the zero view. With 0 rows after
        // loading, the zero view shows.
        DataSetObserver zeroCards = new DataSetObserver() {
            @Override
            public void onChanged() {
                if (adapter.getCount() > 0 || !isSpinnerDisplayed()) {
                    hideSpinner();
                    mCardsZero.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                }
            }
        };
        // Run once at once for the adapter's current rows, then on every later change.
        zeroCards.onChanged();
        adapter.registerDataSetObserver(zeroCards);
    }

    @Override
    public void setFooterVisibile(boolean visible) {
        mCardsFooter.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showConnectionProblem() {
        // The problem state replaces both loading and zero-cards.
        mCardsLoading.setVisibility(View.GONE);
        mCardsZero.setVisibility(View.GONE);
        mCardsProblem.setVisibility(View.VISIBLE);
    }

    @Override
    public void showZeroCards() {
        // The problem view is left as it is; hideSpinner clears it.
        mCardsLoading.setVisibility(View.GONE);
        mCardsZero.setVisibility(View.VISIBLE);
    }

    /** Slides the all-apps sidebar away; it counts as shown until it is gone. */
    public void closeSidebar() {
        final View panel = findViewById(R.id.right_drawer);
        // Nothing animates if the sidebar is already hidden. While it slides, isAllAppsVisible
        // stays true until hideAllApps runs.
        if (isAllAppsVisible()) {
            // Slides right by its own width, off the right edge.
            panel.animate().translationX(panel.getWidth()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    hideAllApps();
                    // Reset after hiding, so the next time the panel shows it appears in place.
                    panel.setTranslationX(0);
                }
            });
        }
    }

    /** Closes the cards drawer, sliding it away when animate is set. */
    public void CloseCardsDrawerOk(boolean animate) {
        ToolboxHelper.setSidebarOpen(false);
        if (animate) {
            // Slides left by its own width, off the left edge, and is hidden once it is out of
            // view.
            mCardsDrawer.animate().translationX(-mCardsDrawer.getWidth()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mCardsDrawer.setVisibility(View.GONE);
                    // Reset so the next opening shows the drawer where it belongs.
                    mCardsDrawer.setTranslationX(0);
                }
            });
        } else {
            // Only hidden; a drawer already at translation 0 needs no reset.
            mCardsDrawer.setVisibility(View.GONE);
        }
    }

    /**
     * Every touch also goes to the gesture listener: a fling up opens search, a fling down the
     * status bar.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector's result is ignored, so a fling is seen by both the listener and the views
        // beneath.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public static ContentResolver getTheContentResolver() {
        return sContentResolver;
    }
}
