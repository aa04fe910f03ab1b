/*
 * Reacts to connectivity broadcasts. When Hardware.isNetworkAvailable reports a network, it sends
 * a local "ACTION_RESET_DASH" broadcast so in-app listeners reload the dashboard. Losing the
 * network is only logged.
 */
package com.lanrodex.terrain.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.utils.Hardware;

public class NetworkChangeReceiver extends BroadcastReceiver {
	
	private static final String TAG = NetworkChangeReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Hardware.isNetworkAvailable(context)) {
			Log.d(TAG, "onReceive() -- network is now available, will refresh dashboard");
			Intent i = new Intent("ACTION_RESET_DASH");
			// LocalBroadcastManager delivers only to receivers registered inside this app's
			// process.
			LocalBroadcastManager.getInstance(context).sendBroadcast(i);
		}
		else {
			Log.d(TAG, "onReceive() -- lost network connectivity");
		}
	}

}
