/*
 * Bridges a web page's JavaScript calls to card management on the device: the page can open an
 * options dialog for the card its view shows, add one card, or add several cards from a
 * comma-separated list. Calls arrive on the web view's bridge thread, so the dialog is posted to
 * the activity's UI thread. The options dialog hands off to move, configure or remove helpers,
 * which start activities or change stored cards through UserCardHelper. Each call answers the page
 * with STATUS_SUCCESS or STATUS_FAILURE, and a result receiver built at construction dismisses the
 * progress dialog and passes on any result it receives to the hosting activity.
 */
package com.lanrodex.terrain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.Vibrator;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.crashlytics.android.Crashlytics;
import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.cards.CardWebView;
import com.lanrodex.terrain.cards.UserCardHelper;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.lanrodex.terrain.utils.Analytics;
import com.torvorio.R;
import com.torvorio.TerrainLauncher;

import java.util.ArrayList;
import java.util.List;

/**
 * Exposes JS callbacks to a web view.
 */
public class DashWebViewJSInterface {
    private static final String TAG = DashWebViewJSInterface.class.getSimpleName();

    /**
     * Strings returned to the page so that JavaScript can compare the outcome directly.
     */
    public static final String STATUS_SUCCESS = "1";
    public static final String STATUS_FAILURE = "-1";

    // reference to result receiver used to notify requesting activities when a card be added
    protected ResultReceiver mCardAddedResultReceiver;
    // reference to result receiver used to notify requesting activities when a card be removed
    protected ResultReceiver mCardRemovedResultReceiver;
    protected Intent mIntent;
    protected Activity mActivity;
    protected Context mContext;
    /**
     * Card the options dialog acts on; showCardOptions replaces it with the card of a CardWebView
     * row before each dialog.
     */
    protected UserCardModel mCard;
    /**
     * Row view the page runs in; only a CardWebView supplies the current card.
     */
    protected View mView;
    private ProgressDialog mProgressDialog;


    /**
     * Constructor
     * @param context context
     */
    public DashWebViewJSInterface(Context context, Intent i, Activity activity) {
        mContext = context;
        mIntent = i;
        mActivity = activity;
        // The add methods dismiss this dialog after they finish, whether or not they succeed, if
        // it is showing.
        mProgressDialog = new ProgressDialog(mContext);
        setupReceivers();
    }


    public DashWebViewJSInterface(Context context, Intent i, Activity activity, View view, UserCardModel card) {
        mContext = context;
        mIntent = i;
        mActivity = activity;
        mProgressDialog = new ProgressDialog(mContext);
        mView = view;
        mCard = card;
        setupReceivers();
    }

    /**
     * Built with a null handler, so onReceiveResult runs on whatever thread calls send.
     */
    private void setupReceivers() {

        mCardAddedResultReceiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (mProgressDialog != null &&
                    mProgressDialog.isShowing()) {
                    try {
                        mProgressDialog.dismiss();
                    } catch (Exception e) {
                        Log.w(TAG, "Ignoring exception while trying to dismiss progress dialog after adding card. " + e.getMessage());
                    }
                }

                if (mActivity != null) {
                    Log.d(TAG, "Finishing with resultCode=" + resultCode + ", resultData=" + resultData);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result",resultData);
                    // For an activity nested in a parent, the result is set on the parent, which
                    // is the activity its caller started.
                    if (mActivity.getParent() == null) {
                        mActivity.setResult(resultCode,returnIntent);
                    } else {
                        mActivity.getParent().setResult(resultCode, returnIntent);
                    }
                }

            }
        };
    }

    public String getInterfaceName() {
        return getClass().getSimpleName();
    }


    /**
     * Callback invoked by webview to show the options for a card
     * @param  cardId card id
     * @param  cardTitle card title
     * @return result using established JS interface semantics
     */
    @JavascriptInterface
    public String showCardOptions(String cardId, String cardTitle) {
        Log.d(TAG, "DashWebViewJSInterface showCardOptions() -- START cardTitle=" + cardTitle + ", cardId='" + cardId + "'");
        Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
// Vibrate for 50 milliseconds
        v.vibrate(50);

        // The row's web view may show another card since the rows moved.
        if (mView instanceof CardWebView) {
            mCard = ((CardWebView) mView).getUserCard();
        }
        // Does nothing when no card was supplied; the three-argument constructor leaves mCard
        // null. The page calls from its bridge thread, and the dialog needs the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                showOptionsDialog();
            }
        });
        Log.d(TAG, "DashWebViewJSInterface showCardOptions() -- END");
        // Success is returned as soon as the dialog is posted, before the user picks anything.
        return STATUS_SUCCESS;
    }

    /**
     * Builds the list Move, then Configure only when the card has at least one setting, then
     * Remove; with no card set, it shows nothing.
     */
    private void showOptionsDialog() {
        if (mCard != null) {
            Log.d(TAG, "showOptionsDialog() -- showing options for card: " + mCard);
            List<String> listItems = new ArrayList();
            listItems.add("Move");
            if (mCard.getSettings() != null && mCard.getSettings().getCount() > 0) {
                listItems.add("Configure");
            }
            listItems.add("Remove");

            CharSequence items[] = listItems.toArray(new CharSequence[listItems.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AppTheme));
            builder.setTitle(mCard.getTitle()).setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    if (mCard.getSettings() != null && mCard.getSettings().getCount() > 0) {
                        switch (which) {
                            case 0:
                                moveCard(mCard);
                                break;
                            case 1:
                                configureCard(mCard);
                                break;
                            case 2:
                                confirmRemoveCard(mCard);
                                break;
                        }
                    } else {
                        switch (which) {
                            case 0:
                                moveCard(mCard);
                                break;
                            case 1:
                                confirmRemoveCard(mCard);
                                break;
                        }
                    }
                }
            }).show();
        }
    }

    /**
     * Opens the card editor for a result with request code 101; mContext must be a
     * TerrainLauncher, or the cast throws ClassCastException.
     */
    private void moveCard(UserCardModel card) {
        Log.d(TAG, "moveCard() -- START");
        Intent intent = new Intent(mContext, EditCardsActivity.class);
        intent.putExtra("source", "card_menu");
        ((TerrainLauncher) mContext).startActivityForResult(intent, 101, null);
    }

    /**
     * Only Yes removes the card; No closes the dialog without any change.
     */
    private void confirmRemoveCard(final UserCardModel card) {
        new AlertDialog.Builder(mContext)
            .setMessage("Are you sure you would like to remove this card?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    removeCard(card);
                }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog - NO-OP
                }
            })
            .show();
    }

    /**
     * Records the delete event first, then removes the card from the device's stored cards.
     */
    private void removeCard(UserCardModel card) {
        Log.d(TAG, "removeCard() -- START");
        Analytics.trackEvent(mContext, "card", "delete", card.getType());
        UserCardHelper.removeUserCardFromDevice(mContext, card);
    }

    /**
     * Passes the card's type, id and title, plus the default theme colour as hex, to the configure
     * screen.
     */
    private void configureCard(UserCardModel card) {
        Log.d(TAG, "configureCard() -- START");
        Analytics.trackEvent(mContext, "card", "configure", card.getType());
        Intent i = new Intent(mContext, ConfigureCardActivity.class);
        Bundle b = new Bundle();
        b.putString("cardtype", card.getType());
        b.putString("card_id", card.getCard_id());
        b.putString("title", card.getTitle());
        b.putString("theme", GlobalPreferences.getHexColor(GlobalPreferences.KEY_DEFAULT_THEME, GlobalPreferences.DEFAULT_THEME));
        i.putExtras(b);

        // TaskStackBuilder places the configure activity's declared parents beneath it, so Back
        // returns through that stack.
        TaskStackBuilder.create(mContext)
                .addNextIntentWithParentStack(i)
                .startActivities();
    }


    /**
     * Callback invoked by webview to add card to dashboard
     * @param  cardTypes comma-delimited list of card types, e.g.
     *                   -- "card1,card2,card3"
     * @return result using established JS interface semantics
     */
    @JavascriptInterface
    public String addSelectedCards(String cardTypes) {
        if (mProgressDialog != null) {
            mProgressDialog.setMessage("Adding card...");
        }

        Log.d(TAG, "addSelectedCards() -- START card='" + cardTypes + "'");

        // "a,b,c" gives three types, each stored on the device and then sent to the backend; an
        // empty string gives one empty type.
        String[] aCardTypes = cardTypes.split(",");

        try {
            Log.d(TAG, "addSelectedCards() -- request fetch.. " + cardTypes);
            if (aCardTypes != null && aCardTypes.length > 0) {
                for (int i = 0; i < aCardTypes.length; i++) {
                    // Each new card starts with the placeholder title "title" and the requested
                    // type.
                    UserCardModel usercard = new UserCardModel("title", aCardTypes[i]);
                    UserCardHelper.addNewUserCardToDevice(mContext, usercard, true);
                    UserCardHelper.addNewUserCardToBackend(mContext, usercard);
                }
            }
        } catch (Exception e) {
            // An exception stops the loop, so cards added before it stay added; the finally block
            // dismisses the dialog before STATUS_FAILURE reaches the page.
            Crashlytics.logException(e);
            Log.w(TAG, "addCard() -- ERROR: couldn't add cards (cardTypes=" + cardTypes + "): " + e);
            return STATUS_FAILURE;
        } finally {
            if (mProgressDialog != null &&
                    mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    Log.w(TAG, "Ignoring exception while dismissing dialog. " + e.getMessage());
                }
            }
        }
        Log.d(TAG, "addCard() -- END");

        return STATUS_SUCCESS;
    }

    /**
     * Callback invoked by webview to add card to dashboard
     * @param  cardType card type
     * @return result using established JS interface semantics
     */
    @JavascriptInterface
    public String addCard(String cardType) {
        if (mProgressDialog != null) {
            mProgressDialog.setMessage("Adding card...");
        }

        Log.d(TAG, "addCard() -- START card='" + cardType + "'");

        try {
            Log.d(TAG, "addCard() -- request fetch.. " + cardType);
            UserCardModel usercard = new UserCardModel("title", cardType);
            // Unlike addSelectedCards, this stores the card on the device only and makes no
            // backend call.
            UserCardHelper.addNewUserCardToDevice(mContext, usercard, true);
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.w(TAG, "addCard() -- ERROR: couldn't add card (cardType=" + cardType + "): " + e);
            return STATUS_FAILURE;
        } finally {
            if (mProgressDialog != null &&
                mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    Log.w(TAG, "Ignoring exception while dismissing dialog. " + e.getMessage());
                }
            }
        }
        Log.d(TAG, "addCard() -- END");

        return STATUS_SUCCESS;
    }


}
