/*
 * Handles the install broadcast, logging its extras. When they contain a "referrer" key, it copies
 * that string into the global preferences under the same name and commits it.
 */
package com.torvorio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.Log;

public class InstallRefererTrackingReceiver extends BroadcastReceiver {
   private final static String TAG = InstallRefererTrackingReceiver.class.getSimpleName();

   @Override
   public void onReceive(Context context, Intent intent) {
      Bundle    extras = intent.getExtras();
      Log.d(TAG, "Received play store install intent.");
      Log.d(TAG, "Bundle: " + Log.getBundleString(extras));
      // A broadcast with no extras, or without the key, writes nothing.
      if( extras != null && extras.containsKey("referrer") )
      {
         // Preferences are initialized with the receiver's context before the set and commit calls
         // below use them.
         GlobalPreferences.initialize(context);
         String referrerString = extras.getString("referrer");
         GlobalPreferences.setString( "referrer", referrerString);
         GlobalPreferences.commitPreferences();
         Log.d( TAG, "Set referrer in config: " + referrerString );
      }
   }
}
