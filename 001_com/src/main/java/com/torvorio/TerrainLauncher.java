package com.torvorio;

import android.content.ContentResolver;
import android.os.Bundle;

import com.android.launcher2.Launcher;

/**
 * The HOME activity: the launcher's window.
 */
public class TerrainLauncher extends Launcher {

    private static ContentResolver sContentResolver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContentResolver = getContentResolver();
        setContentView(R.layout.launcher);
    }

    public static ContentResolver getTheContentResolver() {
        return sContentResolver;
    }
}
