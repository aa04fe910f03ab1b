/*
 * Shows store cards from the Dash backend in one list: tab clicks and search submissions each send
 * a request with a new Listing receiver, and whichever answer arrives replaces the list's
 * contents. Listing parses the JSON answer with Jackson into StoreCard objects for
 * CardListViewAdapter; a StoreCard then loads its picture and adds itself to the user's cards. The
 * featured tab is requested as soon as the screen opens.
 */
package com.lanrodex.terrain.store;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrodex.dash.sdk.DashManager;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.cards.UserCardHelper;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.lanrodex.terrain.utils.Constants;
import com.lanrodex.terrain.utils.DownloadImageTask;
import com.torvorio.R;

/**
 * The card store: the featured, popular or new cards of the Dash backend, or those a search
 * finds, each with its add button.
 */
public class NativeCardStoreActivity extends Activity {
    private static final String TAG = NativeCardStoreActivity.class.getSimpleName();

    private CardListViewAdapter mAdapter;
    private DashManager mManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store);
        // The adapter exists before any request goes out, so every answer has a list to fill.
        mAdapter = new CardListViewAdapter(this);
        ((ListView) findViewById(R.id.store_list)).setAdapter(mAdapter);
        try {
            // If the manager cannot be got the screen stops here: no tab or search listeners are
            // set and the list stays empty.
            mManager = DashManager.getInstance(this, Constants.ENV, "YOUR_DASH_PROJECT_KEY", "YOUR_DASH_PROJECT_SECRET");
        } catch (Exception e) {
            Log.e(TAG, "onCreate() -- " + e);
            return;
        }
        // One listener serves all three tabs; show picks the request by the clicked view's id.
        View.OnClickListener tabs = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(v.getId());
            }
        };
        findViewById(R.id.store_featured).setOnClickListener(tabs);
        findViewById(R.id.store_popular).setOnClickListener(tabs);
        findViewById(R.id.store_new).setOnClickListener(tabs);
        ((TextView) findViewById(R.id.store_search)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    mManager.searchStoreCards(new Listing(), v.getText().toString(), 2);
                } catch (Exception e) {
                    Log.e(TAG, "search -- " + e);
                }
                // Returning true marks the editor action handled, even when the request failed to
                // start.
                return true;
            }
        });
        // Opening the screen loads the featured cards.
        show(R.id.store_featured);
    }

    private void show(int tab) {
        try {
            // Any id other than popular or new falls back to featured.
            if (tab == R.id.store_popular) {
                mManager.getPopularStoreCards(new Listing());
            } else if (tab == R.id.store_new) {
                mManager.getNewStoreCards(new Listing());
            } else {
                mManager.getFeaturedStoreCards(new Listing());
            }
        } catch (Exception e) {
            Log.e(TAG, "show() -- " + e);
        }
    }

    /** Puts the cards of a store answer in the list. */
    private class Listing extends ResultReceiver {
        Listing() {
            // new Handler() binds to the creating thread's looper; receivers are made in onCreate
            // and in click and editor callbacks, all on the main thread, so answers arrive there
            // and may touch the adapter.
            super(new Handler());
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Non-zero codes and answers arriving after the activity began finishing are dropped,
            // leaving the list as it was.
            if (resultCode != 0 || isFinishing()) {
                return;
            }
            try {
                ObjectMapper mapper = new ObjectMapper();
                // Cleared before parsing, so cards parsed before a failure stay and the rest are
                // lost.
                mAdapter.clear();
                // path returns a missing node when there is no cards field, which iterates as
                // empty, so such an answer just empties the list.
                for (JsonNode card : mapper.readTree(resultData.getString("data")).path("cards")) {
                    mAdapter.add(mapper.treeToValue(card, StoreCard.class));
                }
            } catch (Exception e) {
                Log.e(TAG, "onReceiveResult() -- " + e);
            }
        }
    }

    /**
     * A card of the store, in the Jackson form of the backend's store listing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StoreCard {
        /**
         * Fields the backend sends beyond these are skipped instead of failing the mapping;
         * Jackson fills the private fields by reflection after the default constructor, and an
         * absent installs stays 0.
         */
        @JsonProperty("type")
        private String mType;
        @JsonProperty("title")
        private String mTitle;
        @JsonProperty("description")
        private String mDescription;
        @JsonProperty("installs")
        private int mInstalls;
        @JsonProperty("image")
        private String mImage;

        public String getType() {
            return mType;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getDescription() {
            return mDescription;
        }

        public int getInstalls() {
            return mInstalls;
        }

        /**
         * Loads the card's picture into the holder's image view; nothing else waits for it.
         */
        public void getImage(Context context, DownloadImageTask.Holder holder) {
            // The image address from the listing is the task's only input.
            new DownloadImageTask(context, new DownloadImageTask.OnTaskCompleted() {
                @Override
                public void onTaskCompleted(Bitmap bitmap) {
                }
            }, holder).execute(mImage);
        }

        /**
         * Adds the card to the backend, which hands it back to be stored on the device.
         */
        public void addCard(Context context) {
            // The store card's title and type are all the new model carries.
            UserCardHelper.addNewUserCardToBackend(context, new UserCardModel(mTitle, mType));
        }
    }
}
