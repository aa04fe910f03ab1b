package com.lanrodex.terrain.store;

import android.app.Activity;
import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanrodex.terrain.cards.UserCardHelper;
import com.lanrodex.terrain.data.card.UserCardModel;
import com.lanrodex.terrain.utils.DownloadImageTask;

/**
 * The card store.
 */
public class NativeCardStoreActivity extends Activity {

    /**
     * A card of the store, in the Jackson form of the backend's store listing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StoreCard {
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
         * Loads the card's picture into the holder's image view.
         */
        public void getImage(Context context, DownloadImageTask.Holder holder) {
            new DownloadImageTask(context, null, holder).execute(mImage);
        }

        /**
         * Adds the card to the backend, which hands it back to be stored on the device.
         */
        public void addCard(Context context) {
            UserCardHelper.addNewUserCardToBackend(context, new UserCardModel(mTitle, mType));
        }
    }
}
