/*
 * Hosts the search screen. It inflates search_layout, logs each lifecycle step, and records a
 * search-open analytics event labeled with the launching intent's source extra. On finish it
 * replaces the exit animation with a fast slide-down.
 */
package com.lanrodex.terrain.search;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.utils.Analytics;
import com.torvorio.R;

public class SearchActivity extends FragmentActivity {
    static final String TAG = SearchActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() -- START");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);
        // If the launching intent has no source extra, getStringExtra returns null and the event
        // is sent with a null label.
        Analytics.trackEvent(this, "search", "open", getIntent().getStringExtra("source"));
    }

    @Override
    protected void onResume(){
        super.onResume();
        Log.d(TAG, "onResume() -- START");
    }

    @Override
    protected void onPause(){
        super.onPause();
        Log.d(TAG, "onPause() -- START");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart() -- START");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop() -- START");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() -- START");
    }

    @Override
    public void finish() {
        Log.d(TAG, "finish() -- START");
        super.finish();
        // Must come right after super.finish() to replace that exit transition; 0 means the
        // activity underneath gets no enter animation.
        overridePendingTransition(0, R.anim.slide_down_fast);
    }
}
