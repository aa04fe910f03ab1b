/*
 * A CardWebView for card types that start with "facebook". It keeps the base link and long-press
 * handling, enables JavaScript and automatic window opening, swaps in its own console logger, and
 * exposes FacebookCardJSInterface to page scripts.
 */
package com.lanrodex.terrain.cards;

import android.content.Context;
import android.webkit.WebChromeClient;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.data.card.UserCardModel;

public class FacebookCardWebView extends CardWebView {
	private static final String TAG = FacebookCardWebView.class.getSimpleName();
	private FacebookCardJSInterface mJsInterface;
	
	public FacebookCardWebView(final Context context, UserCardModel card) {
		super(context, card);
		Log.d(TAG, "FacebookCardWebView() -- START");
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		// Replaces the chrome client that the base constructor set, since a WebView holds only
		// one.
		this.setWebChromeClient(new WebChromeClient() {
			@Override
			// Easy catch-all for online JS scripts to print to the dash log for debugging.
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			  Log.v(TAG, "facebook Terrain Console Message -- " + sourceID + ":" + lineNumber + ": " + message);
			}
		});
		mJsInterface = new FacebookCardJSInterface(context);
		this.addJavascriptInterface(mJsInterface, mJsInterface.getInterfaceName());
	}

}
