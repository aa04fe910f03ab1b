/*
 * Shows a card's settings page from the backend in a WebView. Once the activity finishes, it
 * fetches the saved settings into the stored card and asks for the card's data again. onCreate
 * keeps the card type and id from the intent extras; onPause, only when finishing, hands them to
 * fetchSettings with the application context, whose callback outlives the activity.
 */
package com.lanrodex.terrain;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrodex.dash.sdk.DashManager;
import com.lanrodex.dash.sdk.Device;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.cards.UserCardHelper;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.lanrodex.terrain.utils.Constants;

/**
 * A card's settings page, served by the backend for the card named in the extras ("cardtype",
 * "card_id", "title", "theme"); once the page is left, the settings it saved come to the card,
 * which is loaded again.
 */
public class ConfigureCardActivity extends Activity {
    private static final String TAG = ConfigureCardActivity.class.getSimpleName();

    private String mCardType;
    private String mCardId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras, because every value is read from them.
        Bundle extras = getIntent().getExtras();
        mCardType = extras.getString("cardtype");
        mCardId = extras.getString("card_id");
        setTitle(extras.getString("title"));

        WebView webView = new WebView(this);
        // JavaScript is on for the served page, and the plain WebViewClient keeps its links inside
        // this WebView instead of handing them to a browser.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        try {
            DashManager manager = DashManager.getInstance(this, Constants.ENV, "YOUR_DASH_PROJECT_KEY", "YOUR_DASH_PROJECT_SECRET");
            // The endpoint gets the card type, card id, theme and device id as encoded query
            // parameters.
            webView.loadUrl(Uri.parse(manager.getConfigureCardEndPoint()).buildUpon()
                    .appendQueryParameter("card_type", mCardType)
                    .appendQueryParameter("card_id", mCardId)
                    .appendQueryParameter("theme", extras.getString("theme"))
                    .appendQueryParameter("udid", Device.getDeviceId(this))
                    .build().toString());
        } catch (Exception e) {
            // Any failure is logged and leaves the WebView empty.
            Log.e(TAG, "onCreate() -- " + e);
        }
    }

    /** The settings the page saved come to the card on the device, which is then loaded again. */
    private void fetchSettings(final Context context) {
        try {
            DashManager.getInstance(context, Constants.ENV, "YOUR_DASH_PROJECT_KEY", "YOUR_DASH_PROJECT_SECRET")
                    .getCardSettings(new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            UserCardModel card = UserCardHelper.getUserCard(context, mCardId);
                            // Settings are applied only for result code 0 and only when the card
                            // is still stored.
                            if (resultCode == 0 && card != null) {
                                try {
                                    // The result's data string is parsed as JSON, and its settings
                                    // object is bound to UserCardModel.Settings.
                                    JsonNode settings = new ObjectMapper().readTree(resultData.getString("data")).path("settings");
                                    card.setSettings(new ObjectMapper().treeToValue(settings, UserCardModel.Settings.class));
                                    UserCardHelper.updateCard(context, card, false);
                                } catch (Exception e) {
                                    Log.e(TAG, "fetchSettings() -- " + e);
                                }
                            }
                            // The card data is asked for again whether or not the settings arrived
                            // and parsed.
                            UserCardHelper.updateCardData(context, mCardType);
                        }
                    }, mCardType, mCardId);
        } catch (Exception e) {
            Log.e(TAG, "fetchSettings() -- " + e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Settings are fetched only when the activity is really finishing, not on every pause; the
        // application context is passed because the activity is going away.
        if (isFinishing()) {
            fetchSettings(getApplicationContext());
        }
    }
}
