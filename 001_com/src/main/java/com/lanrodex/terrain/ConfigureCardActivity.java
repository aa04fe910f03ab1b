package com.lanrodex.terrain;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanrodex.dash.sdk.DashManager;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.cards.UserCardHelper;
import com.lanrodex.terrain.utils.Constants;

/**
 * A card's settings page, served by the backend for the card named in the extras ("cardtype",
 * "card_id", "title", "theme"); the card is loaded again once the page is left.
 */
public class ConfigureCardActivity extends Activity {
    private static final String TAG = ConfigureCardActivity.class.getSimpleName();

    private String mCardType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        mCardType = extras.getString("cardtype");
        setTitle(extras.getString("title"));

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        try {
            DashManager manager = DashManager.getInstance(this, Constants.ENV, "YOUR_DASH_PROJECT_KEY", "YOUR_DASH_PROJECT_SECRET");
            webView.loadUrl(Uri.parse(manager.getConfigureCardEndPoint()).buildUpon()
                    .appendQueryParameter("card_type", mCardType)
                    .appendQueryParameter("card_id", extras.getString("card_id"))
                    .appendQueryParameter("theme", extras.getString("theme"))
                    .build().toString());
        } catch (Exception e) {
            Log.e(TAG, "onCreate() -- " + e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            UserCardHelper.updateCardData(this, mCardType);
        }
    }
}
