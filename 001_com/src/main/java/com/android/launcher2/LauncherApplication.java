package com.android.launcher2;

import android.app.Application;

import com.lanrodex.dash.sdk.GlobalPreferences;

public class LauncherApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalPreferences.initialize(this);
    }
}
