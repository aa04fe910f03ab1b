/*
 * Static helpers that keep the user's cards in step between the local store (UserCardDal), the
 * Dash backend and the sidebar UI. Add, remove and update calls change the local store first and
 * then ask UserCardSyncHelper for a delayed sync. Backend calls build org.json payloads and get
 * their answers through ResultReceiver callbacks. Fetching the full card list retries up to three
 * times, with growing delays tracked by a static counter. Refreshing card data wraps a card list
 * in a BatchUpdateTransaction, which registers itself in a static map keyed by its start time,
 * hands each card to a loader from CardDataLoaderFactory, and completes when step() has been
 * called once per card or when a two-minute timer fires. Default shared preferences hold the last
 * refresh time, which updateCardDataIfNeccessary checks against a ten-minute threshold, and the
 * onboarding keys sent with a card fetch.
 */
package com.lanrodex.terrain.cards;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrodex.dash.sdk.DashManager;
import com.lanrodex.dash.sdk.Device;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.cards.carddataloaders.CardDataLoaderFactory;
import com.lanrodex.terrain.data.card.UserCardDal;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.lanrodex.terrain.sidebar.SidebarManager;
import com.lanrodex.terrain.store.NativeCardStoreActivity;
import com.lanrodex.terrain.utils.Constants;
import com.torvorio.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCardHelper {

    /**
     * Transactions that have started and not yet completed, keyed by their start time in
     * milliseconds. The map is created lazily in BatchUpdateTransaction.start() and entries are
     * removed in transactionComplete(). A second transaction started in the same millisecond
     * replaces the first under that key.
     */
    private static ConcurrentHashMap<Long, BatchUpdateTransaction> sUpdateTransactions;

    public static final String ALL_CARDS = "all";

    public static final String CARD_TYPE = "card_query";

    public static final String TAG = UserCardHelper.class.getSimpleName();
    private static final String PREF_LAST_UPDATE = "pref_last_update";
    /**
     * 10 * 60 * 1000 = 600000 ms, which is ten minutes between automatic card data refreshes.
     */
    private static final long UPDATE_THRESHOLD = 10 * 60 * 1000;

    public static final String CARD_ID = "card_id";

    // JSON key names
    public static final String DATA = "data";
    // sub objects
    public static final String CARDS = "cards";
    // sub sub objects
    public static final String CARD_DATA = "card_data";

    /**
     * Reads go straight to UserCardDal; this class adds no caching of its own.
     */
    public static List<UserCardModel> getUserCards(Context context){
        return UserCardDal.getAllUserCards(context);
    }

    public static int getUserCardsCount(Context context){
        return UserCardDal.getUserCardCount(context);
    }

    public static List<UserCardModel> getUserCards(Context context, String type) {
        return UserCardDal.getUserCards(context, type);
    }

    public static UserCardModel getUserCard(Context context, String cardId){
        return UserCardDal.getUserCard(context, cardId);
    }

    /**
     * Only the local row is deleted here; the backend learns of the removal through the delayed
     * sync scheduled afterwards.
     */
    public static void removeUserCardFromDevice(Context context, final UserCardModel card) {
        Log.d(TAG, "removeUserCardFromDevice() -- START");
        UserCardDal.deleteCard(context, card, true);
        delayedSyncUserCardsToBackend(context);
    }


    /**
     * Sends a direct remove request for one card, identified by card id and type together with
     * this device's id.
     */
    public static void removeUserCardFromBackend(final Context context, final UserCardModel usercard) {
        Log.d(TAG, "removeUserCardFromBackend() -- START");

        try {
            DashManager mgr = DashManager.getInstance(context,
                    Constants.ENV,
                    "YOUR_DASH_PROJECT_KEY",
                    "YOUR_DASH_PROJECT_SECRET");

            JSONObject params = new JSONObject();
            String udid = Device.getDeviceId(context);
            // The payload has the shape {"udid": ..., "cards": [{"card_id": ..., "type": ...}]};
            // CARDS supplies the array key.
            params.put("udid", udid);

            JSONArray cardsArray = new JSONArray();
            JSONObject cardJson = new JSONObject();
            cardJson.put("card_id", usercard.getCard_id());
            cardJson.put("type", usercard.getType());
            cardsArray.put(cardJson);
            params.put(CARDS, cardsArray);
            // The callback only logs the result. With a null Handler, the ResultReceiver runs
            // onReceiveResult on the thread that delivers the result instead of posting it to a
            // looper.
            mgr.removeCard(params, new ResultReceiver(null) {

                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    Log.d(TAG,
                            "removeUserCardFromBackend::onReceiveResult() -- Finishing with resultCode="
                                    + resultCode + ", resultData=" + resultData);
                }
            });
            // The toast shows as soon as the request is issued, before any result arrives, and
            // whatever the outcome. It is skipped only if something earlier in the try block
            // throws.
            Toast.makeText(context, "\"" + usercard.getTitle() + "\" Removed", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.w(TAG, "removeUserCardFromBackend() -- ERROR: couldn't add cards cardTypes=" + usercard.getType(), e);
        }
    }

    /**
     * serverData is the raw backend response string, which UserCardDal parses into entries. When
     * loadData is true, every stored card is then refreshed, not only the new ones.
     */
    public static void addNewUserCardsToDevice(Context context, String serverData,
            boolean loadData) {
        Log.d(TAG, "addNewUserCardsToDevice() -- START");
        UserCardDal.createUserCardEntries(context, serverData, true);
        if (loadData) {
            updateCardData(context, true);
        }

        delayedSyncUserCardsToBackend(context);
    }

    /**
     * Stores one card and starts loading its data right away through a one-card batch transaction.
     */
    public static void addNewUserCardToDevice(Context context, UserCardModel userCard,
            boolean loadData) {

        Log.d(TAG, "+++ LOADER_DEBUG: addNewUserCardToDevice() -- START");
        UserCardDal.createCardEntry(context, userCard, true);

        // Wrapping the card in a list sends it through the list overload, which forces the update,
        // resets the refresh timer and turns on the sidebar animation.
        List<UserCardModel> usercards = new ArrayList<>();
        usercards.add(userCard);
        updateCardData(context, usercards);

        Log.d(TAG, "+++ LOADER_DEBUG: addNewUserCardToDevice() -- END");
    }

    /**
     * Adds a card on the backend first; only the card returned by the backend is stored on the
     * device, so no local entry exists until the callback succeeds.
     */
    public static void addNewUserCardToBackend(final Context context, UserCardModel usercard) {
        Log.d(TAG, "=====>>> LOADER_DEBUG: addNewUserCardToBackend() -- START: " + usercard.getTitle());
        try {
            DashManager mgr = DashManager.getInstance(context,
                    Constants.ENV,
                    "YOUR_DASH_PROJECT_KEY",
                    "YOUR_DASH_PROJECT_SECRET");

            JSONObject params = new JSONObject();

            JSONArray cardsArray = new JSONArray();
            // The card's own JSON from getJson() is sent as the single element of the "cards"
            // array.
            cardsArray.put(usercard.getJson());
            params.put(CARDS, cardsArray);

            mgr.addUserCard(params, new ResultReceiver(null) {

                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    Log.d(TAG,
                            "=====>>> LOADER_DEBUG: addNewUserCardToBackend()::onReceiveResult() -- Finishing with resultCode="
                                    + resultCode + ", resultData=" + resultData);
                    // Result code 0 means success and 1 means error. Any other code only produces
                    // the log line above.
                    switch (resultCode) {
                        case 0:
                            String jsonResponse = resultData.getString(DATA);
                            UserCardModel goodCard = null;
                            try {
                                JSONObject respJson = new JSONObject(jsonResponse);
                                // Only the first element of "cards_added" is used. An empty array
                                // makes get(0) throw a JSONException, which is handled below like
                                // a parse failure.
                                JSONArray json = respJson.getJSONArray("cards_added");
                                String s = json.get(0).toString();
                                Log.d(TAG, "=====>>> LOADER_DEBUG: addNewUserCardToBackend()::onReceiveResult() -- json: " + s);
                                ObjectMapper mapper = new ObjectMapper();
                                mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                                // The anonymous TypeReference subclass captures UserCardModel as
                                // the target type for Jackson.
                                TypeReference<UserCardModel> typeRef = new TypeReference<UserCardModel>() {};
                                goodCard = mapper.readValue(s, typeRef);
                                // Stores the card returned by the backend, which now carries the
                                // fields the server filled in, and loads its data.
                                addNewUserCardToDevice(context, goodCard, true);
                            } catch (JsonParseException e) {
                                Log.w(TAG, "=====>>> LOADER_DEBUG: addNewUserCardToBackend()::onReceiveResult() -- ERROR: " + e);
                                Toast.makeText(context, R.string.card_store_add_error_message, Toast.LENGTH_SHORT).show();
                            } catch (JsonMappingException e) {
                                Log.w(TAG, "=====>>> LOADER_DEBUG: addNewUserCardToBackend()::onReceiveResult() -- ERROR: " + e);
                                Toast.makeText(context, R.string.card_store_add_error_message, Toast.LENGTH_SHORT).show();
                            } catch (IOException e) {
                                Log.w(TAG, "=====>>> LOADER_DEBUG: addNewUserCardToBackend()::onReceiveResult() -- ERROR: " + e);
                                Toast.makeText(context, R.string.card_store_add_error_message, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                Log.w(TAG, "=====>>> LOADER_DEBUG: addNewUserCardToBackend()::onReceiveResult() -- ERROR: " + e);
                                Toast.makeText(context, R.string.card_store_add_error_message, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Log.w(TAG, "=====>>> LOADER_DEBUG: addNewUserCardToBackend()::onReceiveResult() -- ERROR: " + e);
                                Toast.makeText(context, R.string.card_store_add_error_message, Toast.LENGTH_SHORT).show();
                            }
                            Log.d(TAG, "=====>>> LOADER_DEBUG: addNewUserCardToBackend()::onReceiveResult() -- successfully added usercard to backend: " + goodCard);
                            break;
                        case 1:
                            Toast.makeText(context, R.string.card_store_add_error_message, Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "=====>>> LOADER_DEBUG: addNewUserCardToBackend()::onReceiveResult() -- error adding usercard to backend -- resultCode: " + resultCode);
                            break;
                    }
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
            Toast.makeText(context, R.string.card_store_add_error_message, Toast.LENGTH_SHORT).show();
            Log.w(TAG, "=====>>> LOADER_DEBUG: addNewUserCardToBackend() -- ERROR: couldn't add cards cardTypes=" + usercard.getType(), e);
        }
        // This END line is usually logged before the callback runs, because the request completes
        // asynchronously.
        Log.d(TAG, "=====>>> LOADER_DEBUG: addNewUserCardToBackend() -- END: " + usercard.getTitle());
    }

    /**
     * Stores user cards received from the backend on the device, then
     * schedules a delayed sync back to the backend
     * 
     * @param context
     * @param userCards
     */
    public static void syncUserCardsToDevice(Context context, List<UserCardModel> userCards) {
        // Defaults to notify=false, which is passed to UserCardDal when the entries are created.
        syncUserCardsToDevice(context, userCards, false);
    }

    /**
     * Stores user cards received from the backend on the device, then
     * schedules a delayed sync back to the backend
     * 
     * @param context
     * @param usercards
     * @param notify
     */
    public static void syncUserCardsToDevice(Context context, List<UserCardModel> usercards, boolean notify) {
        Log.d(TAG, "syncUserCardsToDevice() -- START: LOADER_DEBUG");
        UserCardDal.createUserCardEntries(context, usercards, notify);

        delayedSyncUserCardsToBackend(context);
        Log.d(TAG, "syncUserCardsToDevice() -- END: LOADER_DEBUG");
    }

    /**
     * Every local change in this class passes through here. UserCardSyncHelper is a per-process
     * singleton, so any delaying or merging of syncs happens there.
     */
    public static void delayedSyncUserCardsToBackend(Context context) {
        Log.d(TAG, "delayedSyncUserCardsToBackend() -- START: LOADER_DEBUG");
        UserCardSyncHelper.getInstance(context).delayedSyncUserCardsToBackend();
        Log.d(TAG, "delayedSyncUserCardsToBackend() -- END: LOADER_DEBUG");
    }

    public static void updateCard(Context context, UserCardModel usercard) {
        // Defaults to syncing the change to the backend.
        updateCard(context, usercard, true);
    }

    public static void updateCard(Context context, UserCardModel usercard, boolean syncToBackend) {
        Log.d(TAG, "updateCard() -- START: " + usercard.getTitle());
        // The local update always passes true as the DAL's third flag; syncToBackend only decides
        // whether a delayed sync is scheduled.
        UserCardDal.updateCard(context, usercard, true);

        if (syncToBackend) {
            delayedSyncUserCardsToBackend(context);
        }
    }

    /**
     * Fetches from the backend only when the local store has no cards. With one or more cards it
     * does nothing, even if they are stale.
     */
    public static void loadUserCardsFromBackendIfNecessary(Context context, boolean loadData) {
        Log.d(TAG, "loadUserCardsFromBackendIfNecessary() -- START");

        // check to see if there user cards in the database
        int numUserCards = UserCardDal.getUserCardCount(context);

        Log.v(TAG, "loadUserCardsFromBackendIfNecessary() -- cards in db: " + numUserCards);

        if (numUserCards <= 0) {

            /*
             * there are no user cards on the device, first thing to do is to
             * get cards from backend server
             */
            Log.d(TAG, "loadUserCardsFromBackendIfNecessary() -- zero cards, loading from backend");
            loadUserCardsFromBackend(context, loadData);
        }
    }

    /**
     * Fetches the user's full card list. An empty response or an error code schedules a retry
     * through retryLoadUserCards. An exception while building the request is only logged and is
     * not retried.
     */
    public static void loadUserCardsFromBackend(final Context context, final boolean loadData) {
        Log.d(TAG, "loadUserCardsFromBackend() -- START");

        try {
            DashManager mgr = DashManager.getInstance(context,
                    Constants.ENV,
                    "YOUR_DASH_PROJECT_KEY",
                    "YOUR_DASH_PROJECT_SECRET");

            final SharedPreferences onBoardingPref = PreferenceManager.getDefaultSharedPreferences(context);
            // The onboarding keys default to an empty string and are sent along with the request.
            String checkedKeys = onBoardingPref.getString("onboarding_checked_keys", "");

			Log.d(TAG, "loadUserCardsFromBackend() -- checkedKeys: " + checkedKeys);

			Log.d(TAG, "loadUserCardsFromBackend() -- USERCARDS: Fetching user cards..");

            mgr.getUserCards(new ResultReceiver(null) {

                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    switch (resultCode) {

                        case 0:
                            final String data = resultData.getString(DATA);
                            Log.v(TAG,
                                    "loadUserCardsFromBackend::onResultReceived() -- USERCARDS: data="
                                            + data);
                            
                            // Only a non-empty response counts as success; an empty string or null
                            // takes the retry path below.
                            if (!TextUtils.isEmpty(data)) {
                                addNewUserCardsToDevice(context, data, loadData);
                                // If the response parsed into no cards, the sidebar shows its
                                // zero-cards state instead of staying empty.
                                if (getUserCardsCount(context) <= 0) {
                                    SidebarManager.setZeroCards();
                                }
                                Log.d(TAG,
                                        "loadUserCardsFromBackend::onResultReceived -- Successfully received cards from backend and added to device, removing checkedKeys from prefs.");
                                
                                // remove checkedKeys from Prefs
                                SharedPreferences.Editor editor = onBoardingPref.edit();
                                editor.remove("onboarding_checked_keys");
                                editor.commit();
                            }
                            else {
                                Log.e(TAG, "loadUserCardsFromBackend::onResultReceived() -- USERCARDS: getUserCards: result is empty");
                                retryLoadUserCards(context, loadData);
                            }
                            break;
                        default:
                            String errorData = resultData.getString(DATA);
                            Log.e(TAG,
                                    "loadUserCardsFromBackend::onResultReceived() -- USERCARDS: errorData="
                                            + errorData);
                            retryLoadUserCards(context, loadData);
                            break;
                    }
                }
            }, true, checkedKeys);

        } catch (Exception e) {
            Log.e(TAG, "loadUserCardsFromBackend() -- USERCARDS: ERROR: " + e);
        }
    }

    /**
     * Number of retries already scheduled and run. It is private and only ever incremented in this
     * class, so the three retries are shared by every list load for the life of the process.
     */
    private static int mCardListRetryCount = 0;

    private static final int MAX_RETRIES_LIST_CARDS = 3;
    private static final int RETRY_WAIT_MSECS = 15000;

    /**
     * Schedules one retry of the list fetch. Once MAX_RETRIES_LIST_CARDS is reached, it shows a
     * connection problem in the sidebar, but only when no cards are stored at all.
     */
    private static void retryLoadUserCards(final Context context,
            final boolean loadData) {

        Log.d(TAG, "retryLoadUserCards() -- START");
        // new Handler() binds to the looper of the calling thread, so this method has to be called
        // on a thread that has one or the constructor throws.
        Handler handler = new Handler();
        Runnable r = new Runnable() {

            public void run() {

                try {

                    if (mCardListRetryCount < MAX_RETRIES_LIST_CARDS) {
                        Log.d(TAG, "retryInitialize() -- USERCARDS: retryCount="
                                + mCardListRetryCount
                                + ", will try again..");
                        mCardListRetryCount++;
                        loadUserCardsFromBackend(context, loadData);
                    }
                    else {
                        Log.e(TAG, "retryInitialize() -- USERCARDS: retryCount="
                                + mCardListRetryCount
                                + ", exhausted, will NOT TRY AGAIN.");
                        // only show connection problem in sidebar if there
                        // are no cards in db
                        if (getUserCardsCount(context) <= 0) {
                            SidebarManager.setConnectionProblem();
                        }
                    }

                }
                catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
        };
        // The delay grows with each retry. For example, after the first failure the count is 0, so
        // the wait is 15 s; later waits are 30 s and 45 s. After a fourth failure the count is 3,
        // so the Runnable waits 60 s and then gives up instead of loading.
        handler.postDelayed(r, (mCardListRetryCount + 1) * RETRY_WAIT_MSECS);
    }

    /**
     * Refreshes every stored card through the boolean overload below.
     */
    public static void updateCardData(Context context) {
        updateCardData(context, false);
    }

    /**
     * Loads all stored cards and passes them to the list overload, which forces the update, resets
     * the timer and animates.
     */
    public static void updateCardData(Context context, boolean forceUpdate) {
        List<UserCardModel> usercards = UserCardDal.getAllUserCards(context);
        updateCardData(context, usercards);
    }

    /**
     * A single-card refresh does not reset the last-update timer, so it does not hold back the
     * next periodic full refresh.
     */
    public static void updateCardData(Context context, UserCardModel usercard) {
        Log.d(TAG, "updateCardData() -- updating data for: " + usercard.getTitle());

        List<UserCardModel> usercards = new ArrayList<>();
        usercards.add(usercard);
        updateCardData(context, usercards, false, true);
    }

    public static void updateCardData(Context context, List<UserCardModel> usercards) {
        updateCardData(context, usercards, true, true);
    }

    /**
     * This overload always forces the update by passing true as forceUpdate.
     */
    public static void updateCardData(Context context, List<UserCardModel> usercards, boolean resetTimer, boolean animate) {
        updateCardData(context, usercards, true, resetTimer, animate);
    }

    /**
     * The list must be non-null, because the BatchUpdateTransaction constructor calls size() on
     * it. An empty list is accepted, and start() then only turns the refresh animation off.
     */
    public static void updateCardData(Context context, List<UserCardModel> usercards, boolean forceUpdate, final boolean resetTimer, final boolean animate) {
        BatchUpdateTransaction transaction = new BatchUpdateTransaction(context, usercards, forceUpdate, resetTimer, animate);
        transaction.start();
    }

    /**
     * Updates/Reloads every card of the given transaction.
     * 
     * @param context
     * @param transaction
     * @param forceUpdate
     * @param resetTimer
     * @param animate
     */
    private static void updateCardData(Context context, BatchUpdateTransaction transaction, boolean forceUpdate, final boolean resetTimer, final boolean animate) {

        Log.d(TAG, "%%%%%%%% LOADER_DEBUG: updateCardData() -- START: forceUpdate=" + forceUpdate
                + ", resetTimer=" + resetTimer
                + ", animate=" + animate);

        if (context == null || transaction == null) {
            Log.e(TAG, "%%%%%%%% LOADER_DEBUG: updateCardData() -- END: null parameters, can't update");
            Crashlytics.logException(new IllegalArgumentException("null parameters for updateCardData()"));
            return;
        }

        List<UserCardModel> usercards = transaction.getUserCards();

        if (usercards == null) {
            Log.w(TAG, "%%%%%%%% LOADER_DEBUG: updateCardData() -- END: no usercards");
            return;
        }

        // The animation flag is applied once before the loop, so it covers the whole batch.
        SidebarManager.setRefreshingAnimation(animate);

        for (UserCardModel usercard : usercards) {
            Log.v(TAG, "%%%% LOADER_DEBUG: updateCardData() -- usercard: " + usercard);

            if (forceUpdate) {
                // bump timestamp to force the card to be updated
                Log.v(TAG, "%%%% LOADER_DEBUG: updateCardData() -- forced update for card: "
                        + usercard);
                // Example: a card with timestamp 1000 is passed to its loader with timestamp 1001.
                usercard.setTimestamp(usercard.getTimestamp() + 1);
            }
            updateCardData(context, transaction, usercard);

            // The time is written once for each card, and the last write wins. It records when
            // loading was started, not when it finished, and updateCardDataIfNeccessary reads it.
            if (resetTimer) {
                // Record last update time in order to trigger refresh if necessary
                SharedPreferences onBoardingPref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = onBoardingPref.edit();
                editor.putLong(PREF_LAST_UPDATE, System.currentTimeMillis());
                editor.commit();
            }
        }

        Log.d(TAG, "%%%%%%%% LOADER_DEBUG: updateCardData() -- END: forceUpdate=" + forceUpdate
                + ", resetTimer=" + resetTimer
                + ", animate=" + animate);
    }

    /**
     * Adds one to the timestamp of each model returned by getAllUserCards. It starts no loader and
     * calls no save itself.
     */
    public static void queueCardDataRefresh(Context context) {
        Log.d(TAG, "queueCardDataRefresh() -- START");
        final List<UserCardModel> usercards = UserCardDal.getAllUserCards(context);
        for (UserCardModel usercard : usercards) {
            usercard.setTimestamp(usercard.getTimestamp() + 1);
        }
    }

    /**
     * Updates/Reloads the following card.
     *
     * @param context
     * @param transaction
     * @param usercard
     */
    public static void updateCardData(final Context context, final BatchUpdateTransaction transaction, final UserCardModel usercard) {

        Log.d(TAG, "=== LOADER_DEBUG: updateCardData(usercard) -- START: " + usercard.getTitle());

        try {
            // The loader receives the transaction so it can report progress back to it through
            // step().
            CardDataLoaderFactory.makeNewDataLoader(
                    context,
                    usercard).loadCardData(transaction);
        } catch (NullPointerException e) {
            Log.w(TAG, "LOADER_DEBUG: updateCardData(usercard) -- no card data loader for card:"
                    + usercard);
        }

        Log.d(TAG, "=== LOADER_DEBUG: updateCardData(usercard) -- START: " + usercard.getTitle());

    }

    /**
     * Refreshes only cards of one type, without resetting the refresh timer or animating. It
     * returns true when any card matched, before their data has loaded.
     */
    public static boolean updateCardData(Context context, String type, boolean forceUpdate) {
        Log.d(TAG, "updateCardData(type) -- START: type=" + type);
        final List<UserCardModel> usercards = getUserCards(context, type);
        updateCardData(context, usercards, forceUpdate, false, false);
        return usercards != null && usercards.size() > 0;
    }

    public static boolean updateCardData(Context context, String type) {
        // Defaults to a forced update.
        return updateCardData(context, type, true);
    }

    public static boolean hasStoreCard(Context context, final NativeCardStoreActivity.StoreCard storeCard) {
        return UserCardDal.hasStoreCard(context, storeCard);
    }

    public static boolean updateCardDataIfNeccessary(Context context) {
        Log.d(TAG, "updateCardDataIfNeccessary() -- START");
        final SharedPreferences onBoardingPref = PreferenceManager.getDefaultSharedPreferences(context);
        // When no update has been recorded, the default is twice the threshold in the past, so the
        // first call always refreshes.
        long lastUpdate = onBoardingPref.getLong(PREF_LAST_UPDATE, System.currentTimeMillis()
                - UPDATE_THRESHOLD * 2);
        Log.d(TAG, "updateCardDataIfNeccessary() -- last update: "
                + ((System.currentTimeMillis() - lastUpdate) / 1000) + " seconds ago");

        // if more than UPDATE_THRESHOLD milliseconds since last update, then
        // update card data
        if (System.currentTimeMillis() - lastUpdate > UPDATE_THRESHOLD) {
            Log.d(TAG, "updateCardDataIfNeccessary() -- last update more than "
                    + (UPDATE_THRESHOLD / 1000) + " seconds so updating data");
            updateCardData(context);
            return true;
        }
        else {
            Log.d(TAG, "updateCardDataIfNeccessary() -- last update less than "
                    + (UPDATE_THRESHOLD / 1000) + " seconds so not updating data");
            return false;
        }
    }

    /**
     * Tracks one batch of card loads: count is fixed from the list size, finishedCount grows with
     * each step(), and completion happens once, either when the two counts meet or when the
     * timeout fires.
     */
    public static class BatchUpdateTransaction {

        public static final String TAG = BatchUpdateTransaction.class.getSimpleName();
        /**
         * 2 * 60 * 1000 = 120000 ms, after which the transaction is completed even if some cards
         * never reported back.
         */
        private static final int TIMEOUT_TIME = 2 * 60 * 1000;

        private Context context;
        private List<UserCardModel> usercards;
        private int count;
        private long starttime;
        private int finishedCount;
        private boolean force;
        private boolean resetTimer;
        private boolean animate;
        private Timer mTimeoutTimer;
        /**
         * Set by transactionComplete() and checked only in start(), so a finished transaction
         * cannot be started again.
         */
        private boolean done;

        BatchUpdateTransaction(Context context, List<UserCardModel> usercards, boolean force, boolean resetTimer, boolean animate) {
            finishedCount = 0;
            Log.d(TAG, "::::::::: LOADER_DEBUG: BatchUpdateTransaction() CTOR");
            this.context = context;
            // A null list throws a NullPointerException here, before start() can check for null.
            count = usercards.size();
            this.usercards = usercards;
            this.force = force;
            this.resetTimer = resetTimer;
            this.animate = animate;
        }

        protected List<UserCardModel> getUserCards() {
            return usercards;
        }

        protected long getStarttime() {
            return this.starttime;
        }

        /**
         * Returns true only when loading actually began. It returns false for an empty list and
         * for a transaction that is already done, and in both cases nothing is registered.
         */
        public boolean start() {
            Log.d(TAG, "::::::::: LOADER_DEBUG: BatchUpdateTransaction::start() -- START");
            boolean success = false;
            if (usercards == null || usercards.size() <= 0) {
                Log.d(TAG, "::::::::: LOADER_DEBUG: BatchUpdateTransaction::start() -- END: empty card set, no cards to update");
                SidebarManager.setRefreshingAnimation(false);
            }
            else if (done) {
                Log.d(TAG, "::::::::: LOADER_DEBUG: BatchUpdateTransaction::start() -- END: transaction already completed");
            }
            else {
                Log.v(TAG, "::::: LOADER_DEBUG: BatchUpdateTransaction::start() -- card count: " + usercards.size());
                success = true;
                Log.d(TAG, "::::: LOADER_DEBUG: BatchUpdateTransaction::start() -- transaction starting");
                starttime = System.currentTimeMillis();

                // get global list if not already
                synchronized (BatchUpdateTransaction.this) {
                    if (sUpdateTransactions == null) {
                        sUpdateTransactions = new ConcurrentHashMap<>();
                    }
                }

                // starttime is taken again just before registration; this second value is the map
                // key that transactionComplete() later removes.
                starttime = System.currentTimeMillis();
                sUpdateTransactions.put(starttime, this);
                startTimeoutTimer();

                // Pauses the sidebar loader while cards refresh. transactionComplete() starts it
                // again, but only for forced transactions.
                SidebarManager.pauseLoader(0);
                // Loading begins only after the transaction is in the map and the timeout is
                // running, so a loader that finishes synchronously can call step() safely.
                updateCardData(context, this, force, resetTimer, animate);
                Log.d(TAG, "::::::::: LOADER_DEBUG: BatchUpdateTransaction::start() -- END");
            }

            return success;
        }

        /**
         * Records one finished card. For example, with count 3, calls 1 and 2 return true, call 3
         * completes the transaction and returns true, and call 4 or later returns false without
         * side effects.
         */
        public boolean step() {
            Log.d(TAG, "step() -- START");

            boolean complete = false;
            synchronized (BatchUpdateTransaction.this) {
                finishedCount++;

                // The equality check makes completion fire exactly once through step(), even if
                // extra calls come in.
                if (finishedCount == count) {
                    complete = true;
                }
                else if (finishedCount >= count) {
                    return false;
                }

                Log.v(TAG, "step() -- finishedCount: " + finishedCount);
            }

            // transactionComplete() runs outside the lock, so slow completion work does not block
            // other threads calling step().
            if (complete) {
                transactionComplete();
            }
            return true;
        }

        /**
         * This can run twice, once from the last step() and once from the timeout. The second
         * time, remove() returns null and the error branch only logs.
         */
        private void transactionComplete() {
            Log.d(TAG, "transactionComplete() -- START");

            final long endtime = System.currentTimeMillis() - starttime;
            Log.d(TAG, "transactionComplete() -- total time: " + endtime + " ms");

            final BatchUpdateTransaction transaction = sUpdateTransactions.remove(starttime);

            if (transaction == null) {
                Log.e(TAG, "transactionComplete() -- error removing transaction from list");
                Log.e(TAG, "transactionComplete() -- list size: " + getTransactionCount());
            }
            else {
                Log.v(TAG, "transactionComplete() -- removed transaction successfully");
            }

            Log.v(TAG, "transactionComplete() -- force: " + force);
            if (force) {
                Log.v(TAG, "transactionComplete() -- starting loader");
                SidebarManager.startLoader(0, false);
            }

            // Cancelling and clearing the timer stops a pending timeout from completing the
            // transaction again after a normal finish.
            done = true;
            if (mTimeoutTimer != null) {
                mTimeoutTimer.cancel();
                mTimeoutTimer = null;
            }
        }

        /**
         * The task runs on the Timer's own background thread, not on the caller's thread.
         */
        private void startTimeoutTimer() {
            Log.d(TAG, "startTimeoutTimer() -- START");
            mTimeoutTimer = new Timer();
            mTimeoutTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    Log.d(TAG, "TimerTask::run() -- START");
                    // Completes the transaction whether or not every card has reported back.
                    // Because transactionComplete() sets mTimeoutTimer to null, the cancel below
                    // is skipped on this path.
                    transactionComplete();
                    if (mTimeoutTimer != null) {
                        mTimeoutTimer.cancel();
                    }
                }
            }, TIMEOUT_TIME, TIMEOUT_TIME);
        }
    }

    /**
     * Synchronized on the UserCardHelper class; it reports how many transactions are registered
     * and not yet completed, or 0 if the map was never created.
     */
    public static synchronized int getTransactionCount() {
        Log.d(TAG, "getTransactionCount() -- START");
        int count = 0;

        if (sUpdateTransactions != null) {
            count = sUpdateTransactions.size();
        }

        Log.d(TAG, "getTransactionCount() -- count: " + count);
        return count;
    }

}
