package com.torvorio;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher2.Launcher;
import com.lanrodex.terrain.OnboardingViewPager;
import com.lanrodex.terrain.OnboardingViewPagerAdapter;
import com.lanrodex.terrain.PageIndicator;
import com.lanrodex.terrain.utils.ActivityHelper;
import com.lanrodex.terrain.utils.TerrainGestureListener;

/**
 * The HOME activity: the launcher's window, with its search bar, page dots, the cards drawer
 * and the all-apps sidebar, and the onboarding on the first run.
 */
public class TerrainLauncher extends Launcher {

    private static ContentResolver sContentResolver;

    private GestureDetector mGestureDetector;
    private View mCardsDrawer;
    private View mOnboarding;

    /** The settings changed the grid or the dock: the launcher starts again with the new layout. */
    private final BroadcastReceiver mExitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing()) {
                finish();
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

    private final BroadcastReceiver mLoadWorkspaceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            bindItems();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
                mCardsDrawer.setVisibility(View.VISIBLE);
            }
        });

        LocalBroadcastManager local = LocalBroadcastManager.getInstance(this);
        local.registerReceiver(mExitReceiver, new IntentFilter("ACTION_EXIT_LAUNCHER"));
        local.registerReceiver(mScreenCountReceiver, new IntentFilter("com.lanrodex.terrain.dash.UPDATED_HOME_SCREEN_COUNT_ACTION"));
        registerReceiver(mLoadWorkspaceReceiver, new IntentFilter("com.lanrodex.terrain.dash.LOAD_WORKSPACE_ACTION"));

        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("onboarding_closed", false)) {
            mOnboarding = getLayoutInflater().inflate(R.layout.terrain_onboarding_viewpager, getDragLayer(), false);
            ((OnboardingViewPager) mOnboarding.findViewById(R.id.onboarding_viewpager))
                    .setAdapter(new OnboardingViewPagerAdapter(this));
            getDragLayer().addView(mOnboarding);
        }
    }

    /** The onboarding goes once it is closed (its last page brings the launcher back). */
    @Override
    protected void onResume() {
        super.onResume();
        if (mOnboarding != null && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("onboarding_closed", false)) {
            ((ViewGroup) mOnboarding.getParent()).removeView(mOnboarding);
            mOnboarding = null;
        }
    }

    /** HOME again closes the side panels. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        closeSidebar();
        CloseCardsDrawerOk(false);
    }

    @Override
    public void onBackPressed() {
        if (isAllAppsVisible()) {
            closeSidebar();
        } else if (mCardsDrawer.getVisibility() == View.VISIBLE) {
            CloseCardsDrawerOk(true);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(this);
        local.unregisterReceiver(mExitReceiver);
        local.unregisterReceiver(mScreenCountReceiver);
        unregisterReceiver(mLoadWorkspaceReceiver);
        super.onDestroy();
    }

    /** Closes the all-apps sidebar. */
    public void closeSidebar() {
        hideAllApps();
    }

    /** Closes the cards drawer, sliding it away when animate is set. */
    public void CloseCardsDrawerOk(boolean animate) {
        if (animate) {
            mCardsDrawer.animate().translationX(-mCardsDrawer.getWidth()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mCardsDrawer.setVisibility(View.GONE);
                    mCardsDrawer.setTranslationX(0);
                }
            });
        } else {
            mCardsDrawer.setVisibility(View.GONE);
        }
    }

    /**
     * Every touch also goes to the gesture listener: a fling up opens search, a fling down the
     * status bar.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public static ContentResolver getTheContentResolver() {
        return sContentResolver;
    }
}
