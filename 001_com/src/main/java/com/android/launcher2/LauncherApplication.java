/*
 * Sets up process-wide state when the app starts: the global preferences, one icon cache that the
 * launcher and the model reach through getApplicationContext, and the analytics client with a
 * messenger whose handler records app launches.
 */
package com.android.launcher2;

import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.terrain.utils.Analytics;
import com.melroro.api.MelroRoAPI;

import java.util.List;

public class LauncherApplication extends Application {

    private static final String MELRORO_KEY = "YOUR_MELRORO_KEY";

    private IconCache mIconCache;

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalPreferences.initialize(this);
        mIconCache = new IconCache(this);

        Analytics.sMelroRoAPI = MelroRoAPI.getInstance(this, MELRORO_KEY);
        // App launches reach Analytics.trackAppLaunch through this messenger, in the order
        // sendAppLaunchToService puts them: title, launch class, activity name, package name.
        Analytics.setMessenger(new Messenger(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Returning false for other message kinds leaves them to the Handler's own
                // handleMessage.
                if (msg.what != Analytics.MSG_TRACK_APP)
                    return false;
                @SuppressWarnings("unchecked")
                List<String> launch = (List<String>) msg.obj;
                Analytics.trackAppLaunch(LauncherApplication.this, launch.get(0), launch.get(1), launch.get(2), launch.get(3));
                return true;
            }
        })));
    }

    public IconCache getIconCache() {
        return mIconCache;
    }
}
