/*
 * Handles taps on user cards and the per-card options menu. onClick sends a card's link either to
 * an installed card app as an event or to ActivityHelper, then closes the cards drawer and records
 * analytics. showOptionsDialog builds a menu of Refresh, Rearrange and Remove, plus Configure for
 * cards with settings. Each item dispatches to a private helper that refreshes through
 * UserCardHelper, opens EditCardsActivity, asks before removing, or starts ConfigureCardActivity.
 */
package com.lanrodex.terrain.cards;

import android.app.AlertDialog;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import com.lanrodex.dash.sdk.GlobalPreferences;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.ConfigureCardActivity;
import com.lanrodex.terrain.EditCardsActivity;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.lanrodex.terrain.search.AppsCursorAdapter;
import com.lanrodex.terrain.utils.ActivityHelper;
import com.lanrodex.terrain.utils.Analytics;
import com.torvorio.R;
import com.torvorio.TerrainLauncher;
import com.torvorio.nativesdk.TerrainBase;
import com.torvorio.nativesdk.TerrainEventData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserCardClickHelper {

    private static final String TAG = UserCardClickHelper.class.getSimpleName();

    /**
     * context must be a TerrainLauncher, since it is cast to close the cards drawer after the
     * launch; the click is tracked after both steps.
     */
    public static void onClick(Context context, UserCardModel usercard, String url) {

        Log.d (TAG, "onClick() -- url: " + url);

        launchURLOrIntent(context, usercard, url);

        ((TerrainLauncher)context).CloseCardsDrawerOk(false);

        // Track the card click
        Analytics.trackCardClick(context, usercard, url);
    }

    private static void launchURLOrIntent(Context context, UserCardModel usercard, String url) {

        Log.d (TAG, "launchURLOrIntent() -- url=" + url);

        if (usercard != null) {
            Log.d (TAG, "launchURLOrIntent() -- usercard is NOT NULL, packageName=" + usercard.getDatasource().packageName + ", handler=" + usercard.getDatasource().handler);
        } else {
            Log.w (TAG, "launchURLOrIntent() -- usercard is NULL");
        }

        // A link in an installed card app's card goes to the card's handler as a click event.
        UserCardModel.Datasource ds = usercard == null ? null : usercard.getDatasource();
        // All three checks must hold: a non-empty handler, a non-empty package name, and that
        // package installed. Otherwise, including when the card is null, the link falls through to
        // ActivityHelper.
        if (ds != null && !TextUtils.isEmpty(ds.handler) && !TextUtils.isEmpty(ds.packageName)
                && AppsCursorAdapter.isAppInstalled(context, ds.packageName)) {
            // The event carries the card id and type plus a map holding only the clicked url under
            // "url"; returning here skips the ActivityHelper launch.
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("url", url);
            TerrainBase.sendEvent(context, ds.packageName, ds.handler, new TerrainEventData(usercard.getCard_id(), usercard.getType(), data));
            return;
        }

        // launch the url or intent as appropriate
        ActivityHelper.launchURLOrIntent(context, url, usercard);
    }

    public static void showOptionsDialog(final Context context, final UserCardModel card, final boolean vibrate) {
        // A null card shows no dialog and gives no vibration.
        if (card != null) {

            Log.d(TAG, "showOptionsDialog() -- showing options for card: " + card);


            if (vibrate){
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // A 50 ms vibration, given only when the caller asks for it.
                v.vibrate(50);
            }
            // create the array of items
            List<String> listItems = new ArrayList<String>();
            listItems.add("Refresh");
            listItems.add("Rearrange");
            listItems.add("Remove");
            // Configure is appended last, so it always sits at index 3, and it appears only when
            // the card has at least one setting.
            if (card.getSettings() != null && card.getSettings().getCount() > 0) {
                listItems.add("Configure");
            }

            // convert list into a char array
            CharSequence[] charSequenceItems = listItems.toArray(new CharSequence[listItems.size()]);

            // create the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme));
            // The menu is themed with AppTheme through a wrapper; the remove confirmation uses the
            // raw context instead.
            builder.setTitle(card.getTitle())
                    .setItems(charSequenceItems, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The settings test is repeated at click time to match the list built
                            // above. Both branches map 0 to Refresh, 1 to Rearrange and 2 to
                            // Remove; only this one maps 3 to Configure. For example, a card with
                            // two settings and which = 3 opens configureCard.
                            if (card.getSettings() != null && card.getSettings().getCount() > 0) {
                                switch (which) {
                                    case 0:
                                        refreshCard(context, card);
                                        break;
                                    case 1:
                                        moveCard(context, card);
                                        break;
                                    case 2:
                                        confirmRemoveCard(context, card);
                                        break;
                                    case 3:
                                        configureCard(context, card);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                switch (which) {
                                    case 0:
                                        refreshCard(context, card);
                                        break;
                                    case 1:
                                        moveCard(context, card);
                                        break;
                                    case 2:
                                        confirmRemoveCard(context, card);
                                        break;
                                    default:
                                        break;
                                }
                            }

                        }
                    })
                    .show();
        }
    }

    private static void moveCard(Context context, UserCardModel card) {
        Log.d(TAG, "moveCard() -- START");
        Intent intent = new Intent(context, EditCardsActivity.class);
        // The request is marked with source "card_menu", and its result returns to the
        // TerrainLauncher under request code 101.
        intent.putExtra("source", "card_menu");
        ((TerrainLauncher)context).startActivityForResult(intent, 101, null);
    }

    private static void refreshCard(Context context, UserCardModel card) {
        Log.d(TAG, "refreshCard() -- START");
        // Refreshes only this card, handing the card itself to UserCardHelper.
        UserCardHelper.updateCardData(context, card);
    }

    private static void confirmRemoveCard(final Context context, final UserCardModel card) {

        // Removal happens only on "Yes"; "No" has an empty handler, and the dialog closes either
        // way.
        new AlertDialog.Builder(context)
                .setMessage("Are you sure you would like to remove this card?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        removeCard(context, card);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .show();

    }

    private static void removeCard(Context context, UserCardModel card) {
        Log.d(TAG, "removeCard() -- START");
        // The card is removed before the analytics event, which records the card type with the
        // "card_menu" source.
        UserCardHelper.removeUserCardFromDevice(context, card);

        Analytics.trackEvent(context, "card", "delete", card.getType(), "card_menu");
    }

    private static void configureCard(Context context, UserCardModel card) {
        Log.d(TAG, "configureCard() -- START");
        Intent intent = new Intent(context, ConfigureCardActivity.class);
        Bundle b = new Bundle();
        b.putString("cardtype", card.getType());
        b.putString("card_id", card.getCard_id());
        b.putString("title", card.getTitle());
        // The theme passed is the default theme's hex color from global preferences, with
        // DEFAULT_THEME as the fallback.
        b.putString("theme", GlobalPreferences.getHexColor(GlobalPreferences.KEY_DEFAULT_THEME, GlobalPreferences.DEFAULT_THEME));
        b.putString("source", "card_menu");
        intent.putExtras(b);

        // addNextIntentWithParentStack places the parent activities declared for
        // ConfigureCardActivity in the manifest beneath it, then starts them all together.
        TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(intent)
                .startActivities();
    }

}
