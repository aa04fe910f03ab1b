/*
 * JavaScript on a card page calls this bridge to start FacebookLoginActivity. The result comes
 * back to the hosting activity's onActivityResult under REQUEST_CODE.
 */
package com.lanrodex.terrain.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.lanrodex.dash.sdk.Log;
import com.torvorio.TerrainLauncher;

public class FacebookCardJSInterface {
	private static final String TAG = FacebookCardJSInterface.class
			.getSimpleName();
	protected Activity mActivity;
	
	public static final int REQUEST_CODE = 2000;

	public FacebookCardJSInterface(Context context) {
		// The context must be a TerrainLauncher, or this cast throws.
		this.mActivity = (TerrainLauncher) context;
	}

	public String getInterfaceName() {
		// Gives "FacebookCardJSInterface", the object name that page scripts use.
		return this.getClass().getSimpleName();
	}

	@JavascriptInterface
	public void facebook_login(String cardType) {
		// JavaScript calls arrive on a WebView thread, so starting the activity is posted to the
		// UI thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "facebook_login() -- START");
				// start the Facebook login screen

				Intent i = new Intent(mActivity, FacebookLoginActivity.class);
				mActivity.startActivityForResult(i, REQUEST_CODE);
			}
		});
	}

}
