/*
 * Loads photo entries through GalleryCardHelper and renders them, with the first photo split from
 * the rest. loadData fetches the photos, stores them in mPhotos, then renders at once, so
 * rendering always shows the latest fetch.
 */
package com.lanrodex.terrain.cards.carddataloaders;

import android.content.Context;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.cards.GalleryCardHelper;
import com.lanrodex.terrain.data.card.UserCardModel;

import java.util.List;

public class GalleryCardDataLoader extends AbstractCardDataLoader {
    private static final String TAG = GalleryCardDataLoader.class.getSimpleName();
    /**
     * Created on the first loadData and reused by later reloads on this loader.
     */
    private GalleryCardHelper mGalleryHelper = null;
    private List<GalleryCardHelper.PhotoEntry> mPhotos;

    public GalleryCardDataLoader(Context context, UserCardModel card) {
        super(context, card);
    }

    @Override
    public void loadData() {
        Log.d(TAG, "loadData() for Gallery");

        if (null == mGalleryHelper) {
            mGalleryHelper = new GalleryCardHelper(getContext());
        }

        mPhotos = mGalleryHelper.getGalleryData();

        renderDataToTemplate();
    }

    @Override
    public void renderDataToTemplate() {
        // A null or empty photo list shows the empty view instead of the template.
        if ((mPhotos != null) && (mPhotos.size() > 0)) {
            renderTemplate(new Object() {
                // Both values are subList views of mPhotos, not single entries: with 5 photos,
                // firstPhoto is a one-element list and photoEntries holds the other four.
                Object firstPhoto = mPhotos.subList(0, 1);
                Object photoEntries = mPhotos.subList(1, mPhotos.size());
            });
        }
        else {
            setEmptyView();
        }
    }

    @Override
    protected void onLoadTaskCancelled() { }
}
