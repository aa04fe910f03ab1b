/*
 * Loads a card whose content comes from a separately installed app. loadData first checks that the
 * app's package is installed and, if it is not, renders an install link instead. Otherwise it asks
 * for a template when checkCacheForTemplate reports none, sends an HTML request to the package and
 * sleeps the calling thread for MAX_RESPONSE_TIME. Replies arrive as messages on mHandler, built
 * in the constructor: result code 0 carries a JSON payload whose first card's card_data becomes
 * the template, kept in memory, on the card model and in the user card table, with its refresh
 * time saved in preferences. renderDataToTemplate itself only logs.
 */
package com.lanrodex.terrain.cards.carddataloaders;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.data.card.CardContentProvider;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.torvorio.nativesdk.TerrainBase;
import com.torvorio.nativesdk.TerrainEventData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalNativeCardDataLoader extends AbstractCardDataLoader {

    private static final String TAG = ExternalNativeCardDataLoader.class.getSimpleName();
    /**
     * Length of the fixed sleep in dispatchRequest, in milliseconds.
     */
    private static final int MAX_RESPONSE_TIME = 5000; //ms


    public ExternalNativeCardDataLoader(Context context, UserCardModel card) {
        super(context, card);

        // Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends
        // the message; msg.what is the result code and msg.obj the Bundle.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String cardType = mCard.getType();
                Log.d(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ ExternalNativeCardDataLoader::mHandler::handleMessage() -- ***** START: " + cardType + " *****");

                int resultCode = msg.what;
                Bundle bundle = (Bundle) msg.obj;

                switch (resultCode) {
                    case 0:
                        Log.d(TAG, "ExternalNativeCardDataLoader::mHandler::handleMessage() -- SUCCESS: cardType=" + cardType);

                        String data = bundle.getString("data");
                        // The payload is parsed only when it is non-empty and contains the marker
                        // substring; anything else is dropped without a log line.
                        if (!TextUtils.isEmpty(data) && data.contains("terrain")) {
                            Log.d(TAG, "ExternalNativeCardDataLoader::mHandler::handleMessage() --  OK: valid data, creating card entries for " + mCard);

                            JSONObject json;
                            try {
                                json = new JSONObject(data);
                                JSONArray cardsJsonArray = json.getJSONArray("cards");
                                // Expects a payload shaped like {"cards":[{"card_data":"..."}]}
                                // and uses only the first card; a missing key throws
                                // JSONException, which is logged below and leaves the previous
                                // template in place.
                                mTemplate = cardsJsonArray.getJSONObject(0).getString("card_data");
                                Log.vlongStr(TAG, "ExternalNativeCardDataLoader::mHandler::handleMessage() -- " + cardType + ", *** TEMPLATE:" + mTemplate);

                                // write template to cache
                                mTemplateLastRefreshed = System.currentTimeMillis();
                                // Saves the refresh time under the card's template cache key, in
                                // step with the in-memory field set just above.
                                GlobalPreferences.setLong(getTemplateCacheKey(), mTemplateLastRefreshed);
                                mCard.setTemplate(mTemplate);

                                // context and card here are the constructor's parameters, captured
                                // by the anonymous handler.
                                writeTemplateToDb(context, mTemplate, card);

                            } catch (JSONException e) {
                                Log.e(TAG, "ExternalNativeCardDataLoader::mHandler::handleMessage() --  ERROR: " + e);
                            }
                        }
                        break;
                    // An error status is only logged; the card keeps whatever it showed before.
                    case 1:
                        Log.e(TAG, "ExternalNativeCardDataLoader::mHandler::handleMessage() -- ERROR status: card=" + mCard);
                        break;


                    // Any other code dumps the whole bundle, and its data string when one is
                    // present, to the error log.
                    default:
                        Log.e(TAG, "ExternalNativeCardDataLoader::mHandler::handleMessage() -- ERROR: card="
                                + mCard);
                        Log.e(TAG, bundle.toString());
                        if (bundle.containsKey("data")) {
                            String dataStr = bundle.getString("data");
                            Log.e(TAG, dataStr);
                        }

                        break;
                }
                Log.d(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ ExternalNativeCardDataLoader::mHandler::handleMessage() -- ***** END: "
                        + mCard.getTitle() + " *****");
            }
        };
    }

    /**
     * Updates only existing rows that match both the card id and the type, setting the template
     * and the current time; it never inserts, so a card with no row yields 0 rows updated.
     */
    private void writeTemplateToDb(Context context, String templateStr, UserCardModel card) {
        // DB: update stored template
        Uri uri = CardContentProvider.USER_CARD_URI;
        ContentValues values = new ContentValues();
        values.put("template", templateStr);
        values.put("timestamp", System.currentTimeMillis());
        String where = "card_id = ? AND type = ?";
        String cardId = card.getCard_id();
        String type = card.getType();
        String[] whereArgs = new String[] {cardId, type};
        Log.d(TAG, "ExternalNativeCardDataLoader::writeTemplateToDb() -- DB: where=" + where
                + ", cardId=" + cardId + ", cardType=" + type);
        int rowsUpdated = context.getContentResolver().update(
                uri, values, where, whereArgs);
        Log.d(TAG, "ExternalNativeCardDataLoader::writeTemplateToDb() -- updated " + rowsUpdated + " rows in DB..");
    }

    @Override
    public void loadData() {
        Log.d(TAG, "loadData() -- START");

        String cardId = mCard.getCard_id();
        final String packageName = mCard.getDatasource().packageName;
        final String handlerName = mCard.getDatasource().handler;
        Log.d(TAG, "loadData() -- mCard.Id=" + cardId + ", packageName=" + packageName
                + ", handlerName=" + handlerName);
        try {
            // if you can find the package, then check template
            mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);

            if (!checkCacheForTemplate()) {
                // Passing mHandler routes the fetched template back into handleMessage.
                fetchTemplate(mHandler, true);
            }

            Log.d(TAG, "loadData() -- requesting data from external native card: " + handlerName);
            // Blocks for MAX_RESPONSE_TIME before loadData returns.
            dispatchRequest(packageName, handlerName);

        } catch (PackageManager.NameNotFoundException e) {
            // if it can't be found
            Log.d(TAG, "loadData() -- " + packageName + " NOT FOUND in device, displaying Google Play link");
            // The {{url}} and {{title}} placeholders are filled from the same-named fields of the
            // object passed with the template.
            final String template = "<div id='gplay' style='text-align:center'><a href='{{url}}'>Install {{title}} card from Google Play</a></div>";
            renderTemplate(template, new Object() {
                Object url = "https://play.google.com/store/apps/details?id="+packageName;
                Object title = mCard.getTitle();
            });

        } catch (Exception e) {
            Log.e(TAG, "loadData() -- ERROR: " + e);
        }
    }

    @Override
    protected void onLoadTaskCancelled() {
    }

    /**
     * Draws nothing; the card's content arrives through the template delivered to mHandler.
     */
    @Override
    public void renderDataToTemplate() {
        Log.d(TAG, "renderDataToTemplate() -- START");
    }

    private void dispatchRequest(String packageName, String handlerName) {
        // broadcast data request to external native package
        TerrainEventData eventData = new TerrainEventData(mCard.getCard_id(), mCard.getType(), null);
        TerrainBase.sendHTMLRequest(mContext, packageName, handlerName, eventData);

        try {
            Log.d(TAG, "dispatchRequest() -- waiting for external card to respond..");
            // Sleeps the full time rather than polling; the reply itself is handled by mHandler,
            // not here.
            Thread.sleep(MAX_RESPONSE_TIME);
            Log.d(TAG, "dispatchRequest() -- checking if external card response came back..");
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and is only logged.
            Log.w(TAG, "dispatchRequest() -- ERROR: " + e);
        }
    }
}
