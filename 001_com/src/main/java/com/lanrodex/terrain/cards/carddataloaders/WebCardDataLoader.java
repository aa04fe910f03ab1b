/*
 * Loads a server-rendered HTML card. loadData sends a card-data request through DashManager with
 * the card's type, id, multiplier and last saved location. On success the callback pulls the first
 * card's "card_data" HTML from the JSON and passes it to updateCardData. Both renderTemplate
 * overrides do nothing, so that update is the only way content reaches the card. Every outcome
 * except a client cancel ends with finishedLoading.
 */
package com.lanrodex.terrain.cards.carddataloaders;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.lanrodex.dash.sdk.DashException;
import com.lanrodex.dash.sdk.DashManager;
import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.HttpTask;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.dash.sdk.location.LocationUtils;
import com.lanrodex.dash.sdk.location.SavedLocation;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.lanrodex.terrain.utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebCardDataLoader extends AbstractCardDataLoader {
    private static final String TAG = WebCardDataLoader.class.getSimpleName();

    /**
     * Kept so that onLoadTaskCancelled can cancel the request still in flight.
     */
    private HttpTask mHttpTask;

    public WebCardDataLoader(Context context, UserCardModel card) {
        super(context, card);
        // Set to true on the inherited flag; the callbacks below then call finishedLoading
        // themselves once the outcome is known.
        mDelayedFinishedLoadingCall = true;
    }

    @Override
    public void loadData() {
        // Its latitude and longitude are sent with the request.
        SavedLocation savedLoc = LocationUtils.getLastSavedLocation(getContext());
        try {

            Log.d(TAG, "loadData() -- loading data for card " + mCard);

            DashManager mgr = DashManager.getInstance(getContext(),
                Constants.ENV,
                "YOUR_ACCOUNT_ID",
                "YOUR_APP_ID");
            mHttpTask = mgr.getCardData(new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {

                    switch (resultCode) {
                        case 0:
                            Log.d(TAG, "mCardResultReceiver::onReceiveResult() -- SUCCESS: mCardType=" + mCard);

                            String data = resultData.getString("data");
                            Log.v(TAG, "mCardResultReceiver::result: " + data);

                            // This first check only needs the doctype string somewhere in the raw
                            // JSON text. The stricter check below requires card_data of the first
                            // element of "cards" to start with it.
                            if (!TextUtils.isEmpty(data) && data.contains("<!DOCTYPE html>")) {
                                Log.d(TAG, "mCardResultReceiver::onReceiveResult() --  OK: valid data, " +
                                    "creating card entries for " + mCard);
                                try {
                                    JSONObject cardJson = new JSONObject(data);
                                    JSONArray jsonArray = cardJson.getJSONArray("cards");

                                    JSONObject jsonHtml = jsonArray.getJSONObject(0);
                                    String cardData = jsonHtml.getString("card_data");

                                    if (cardData.startsWith("<!DOCTYPE html>")) {
                                        // The HTML is handed over here, because rendering is
                                        // overridden to do nothing.
                                        updateCardData(cardData);
                                    } else {
                                        Log.d(TAG, "mCardResultReceiver::onReceiveResult() -- data doesn't " +
                                            "contain proper format");
                                    }
                                } catch (Exception e) {
                                    Log.w(TAG, "onReceiveResult() -- json parsing error: " + data, e);
                                }
                            } else {
                                setErrorView("Server returned response without any data.");
                            }

                            // Reports success for every code-0 response, including the empty-data
                            // case that shows the error view.
                            finishedLoading(true);

                            break;
                        case 1:
                            Log.e(TAG, "mCardResultReceiver::onReceiveResult() -- ERROR status: mCardType=" +
                                mCard);

                            // Debug builds show the error. Otherwise a debug toast appears and the
                            // card shows its empty view.
                            if (GlobalPreferences.NETWORK_DEBUG) {
                                setErrorView("HTTP Server Error.");
                            } else {
                                Log.debugToast(getContext(), "Error loading card: " + mCard.getTitle());
                                setEmptyView();
                            }

                            finishedLoading(false);

                            break;
                        // A client-side cancel neither changes the view nor calls finishedLoading;
                        // onLoadTaskCancelled has already set the empty view.
                        case 5:
                            Log.w(TAG, "mCardResultReceiver::onReceiveResult() -- client side cancelled " +
                                "load data task for card:" + mCard.getTitle());

                            break;
                        default:
                            Log.e(TAG, "mCardResultReceiver::onReceiveResult() -- ERROR: mCardType=" +
                                mCard);
                            Log.e(TAG, resultData.toString());

                            if (GlobalPreferences.NETWORK_DEBUG) {
                                setErrorView(resultData.toString());
                            }
                            if (resultData.containsKey("data")) {
                                Log.e(TAG, resultData.getString("data"));
                            }

                            // Any code other than 0, 1 or 5 ends loading as failed. It shows the
                            // error view only in network-debug builds.
                            finishedLoading(false);

                            break;
                    }
                }
            }, mCard.getType(), mCard.getCard_id(), getMultiplier(), savedLoc.getLatitude(), savedLoc.getLongitude());

        } catch (DashException e) {
            Crashlytics.logException(e);

            Log.w(TAG, "loadData() -- ERROR: couldn't load card data (card=" + mCard + "): " + e);
            setErrorView(e.toString());

            finishedLoading(false);
        }

        Log.d(TAG, "loadData() -- END for " + mCard);
    }

    @Override
    protected void onLoadTaskCancelled() {
        Log.d(TAG, "onLoadTaskCancelled() -- START");
        if (mHttpTask != null) {
            mHttpTask.cancel(true);
        }
        // The empty view replaces whatever partial content was shown before the cancel.
        setEmptyView();
    }

    /**
     * Left empty so that any inherited render call leaves the HTML set through updateCardData in
     * place.
     */
    @Override
    protected synchronized void renderTemplate(Object templateParams) {
        // ignore we don't want to render anything
    }

    /**
     * Also a no-op, for the same reason as the override above.
     */
    @Override
    public void renderTemplate(String template, Object templateParams) {
        // ignore we don't want to render anything
    }
}
