package com.torvorio;

import android.content.ContentResolver;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.android.launcher2.Launcher;
import com.lanrodex.terrain.utils.ActivityHelper;
import com.lanrodex.terrain.utils.TerrainGestureListener;

/**
 * The HOME activity: the launcher's window.
 */
public class TerrainLauncher extends Launcher {

    private static ContentResolver sContentResolver;

    private GestureDetector mGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContentResolver = getContentResolver();
        setContentView(R.layout.launcher);

        mGestureDetector = new GestureDetector(this, new TerrainGestureListener(this));
        findViewById(R.id.qsb_search_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.showTerrainSearch(TerrainLauncher.this, "search_bar");
            }
        });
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
