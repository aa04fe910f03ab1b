/*
 * Loads recent photo posts for a card through one multi-query FQL request: up to PHOTOS_COUNT
 * posts from the 'Photos' stream filter, plus the src_big URL for each attachment's object id. The
 * callback runs on the UI thread. It makes the first returned post the featured photo and collects
 * up to three more in mListPhotos. It then gives the photo map to the featured photo only and
 * renders. renderDataToTemplate exposes the featured photo, the list and session flags to
 * renderTemplate.
 */
package com.lanrodex.terrain.cards.carddataloaders;

import android.content.Context;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.google.gson.Gson;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.cards.FacebookHelper;
import com.lanrodex.terrain.data.card.UserCardModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookphotosCardDataLoader extends FacebookCardDataLoader
{
    private static final String TAG = FacebookphotosCardDataLoader.class.getSimpleName();

    public static final int PHOTOS_COUNT = 4;

    public static final String PHOTO_FEED_FQL_QUERY_NAME = "photo_feed";
    /**
     * There is no ORDER BY, so "first" later means first as returned by the server.
     */
    static final String FQL_QUERY_PHOTO_FEED = "SELECT post_id, attachment, like_info FROM stream WHERE filter_key in (SELECT filter_key FROM stream_filter WHERE name = 'Photos' AND uid = me()) LIMIT " + PHOTOS_COUNT;

    public static final String PHOTO_SRC_FQL_QUERY_NAME = "photo_src";
    /**
     * Refers to the feed query as #photo_feed, so both queries must be sent together in one
     * multi-query.
     */
    static final String FQL_QUERY_PHOTO_SRC = "SELECT pid, src_big FROM photo WHERE pid IN (SELECT attachment.fb_object_id FROM #" + PHOTO_FEED_FQL_QUERY_NAME + ")";

    /**
     * Excludes the featured photo, so it holds at most three entries.
     */
    private List<PhotoFeedEntry> mListPhotos;
    /**
     * Never reset to null, so if a later response has no feed rows, the earlier featured photo is
     * still shown.
     */
    private PhotoFeedEntry mFeaturedPhoto;

    private Map<String, String> mapPhotoIdToSrcBig;

    public FacebookphotosCardDataLoader(Context context, UserCardModel userCardModel)
    {
        super(context, userCardModel);
    }

    @Override
    public void loadFacebookData()
    {
        super.loadFacebookData();
        Log.d(TAG, "facebook loadFacebookData() for FacebookPhotosCard");
        Log.d(TAG, "facebook Session is not null, show the photos");
        Session session = Session.getActiveSession();

        Bundle params = new Bundle();
        // Literal value equal to PHOTOS_COUNT.
        params.putInt("limit", 4);

        JSONObject queries = new JSONObject();
        try
        {
            queries.put(PHOTO_FEED_FQL_QUERY_NAME, FQL_QUERY_PHOTO_FEED);
            queries.put(PHOTO_SRC_FQL_QUERY_NAME, FQL_QUERY_PHOTO_SRC);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception while building FQL query: " + e.getMessage());
        }

        Log.d(TAG, "facebook FQL query '" + queries.toString() + "'");

        // Returns immediately; the results arrive later in mPhotosReceivedCallback.
        FacebookHelper.makeFQLRequest(sActivity, session, params, queries, mPhotosReceivedCallback);
    }

    private Request.Callback mPhotosReceivedCallback = new Request.Callback()
    {
        @Override
        public void onCompleted(final Response response)
        {
            sActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Log.d(TAG, "mPhotosReceivedCallback::onCompleted() -- response = " + response);
                        GraphObject graphObject = response.getGraphObject();
                        // A response without a graph object, or with an empty data array, leaves
                        // the previous state and skips rendering.
                        if (graphObject != null)
                        {
                            JSONObject jo = graphObject.getInnerJSONObject();
                            Log.d(TAG, "facebook Completed FB request: jo = " + jo);
                            JSONArray data = jo.getJSONArray("data");

                            Gson gson = new Gson();

                            if (data != null && data.length() > 0)
                            {
                                // Fresh list and map per response; entries from an earlier load
                                // are dropped.
                                mListPhotos = new ArrayList<PhotoFeedEntry>();
                                mapPhotoIdToSrcBig = new HashMap<String, String>();

                                for (int i = 0; i < data.length(); i++)
                                {
                                    Log.d(TAG, "FACEBOOK FQL RESULT SET:" + data.get(i));
                                    JSONObject fqlResultSet = data.getJSONObject(i);
                                    JSONArray resultSet = fqlResultSet.getJSONArray("fql_result_set");

                                    Log.d(TAG, "FACEBOOK FQL RESULT SET NAME:" + fqlResultSet.get("name"));

                                    if (fqlResultSet.get("name").equals(PHOTO_FEED_FQL_QUERY_NAME))
                                    {
                                        // Loop through the photos and pick the first four in the list
                                        for (int j = 0; j < resultSet.length() && j <= 3; j++)
                                        {
                                            JSONObject obj = (JSONObject) resultSet.get(j);
                                            Log.d(TAG, "FACEBOOK FQL RESULT SET object:" + obj.toString());
                                            PhotoFeedEntry photoFeedEntry = gson.fromJson(obj.toString(), PhotoFeedEntry.class);
                                            // Index 0 becomes the featured photo and indices 1 to
                                            // 3 go to the list, so four rows give one featured
                                            // photo and three list entries.
                                            if (j == 0)
                                                mFeaturedPhoto = photoFeedEntry;
                                            else
                                                mListPhotos.add(photoFeedEntry);
                                        }
                                    }
                                    else if (fqlResultSet.get("name").equals(PHOTO_SRC_FQL_QUERY_NAME))
                                    {
                                        final String keyId = "pid";
                                        for (int j = 0; j < resultSet.length(); j++)
                                        {
                                            JSONObject obj = (JSONObject) resultSet.get(j);
                                            // If a pid repeats, the later src_big wins.
                                            mapPhotoIdToSrcBig.put(obj.getString(keyId), obj.getString("src_big"));
                                        }
                                    }
                                }

                                // Only the featured photo receives the source map; list entries
                                // keep their attachments as parsed.
                                if (mFeaturedPhoto != null)
                                    mFeaturedPhoto.setPictureSource(mapPhotoIdToSrcBig);

                                renderDataToTemplate();
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        Log.d(TAG, "facebook Exception while parsing JSON ", e);
                    }
                }
            });
        }

    };

    @Override
    public void renderDataToTemplate()
    {
        final Object data = new Object()
        {
            final Session session = Session.getActiveSession();
            Object loggedIn = session != null && session.isOpened();
            Object firstTime = session == null;
            Object empty = mListPhotos == null || mListPhotos.size() == 0;
            Object photos = mListPhotos;
            Object featured = mFeaturedPhoto;
            Object appVersionOkay = true;
        };

        renderTemplate(data);
    }

    /**
     * Gson target for one photo-feed row. link and source are not selected by the query, so link
     * stays null unless setLink is called.
     */
    protected class PhotoFeedEntry
    {
        private String post_id;
        private String link;
        private PhotoFeedEntryLikeInfo like_info;
        private FacebookAttachmentModel attachment;
        private String source;

        private void setPictureSource(Map<String, String> mapSrcBig)
        {
            if (attachment != null)
                attachment.setPictureSource(mapSrcBig);
        }

        public String getCaption()
        {
            return attachment != null ? attachment.getCaption() : "";
        }

        /**
         * Uses integer division before rounding, so 999 gives "999", 1999 gives "1K" and 2,500,000
         * gives "2M". Without like_info it gives "0".
         */
        public String getLikes()
        {
            String st = "0";

            if (like_info != null)
            {
                int likes = like_info.getLikeCount();

                if (likes >= 1000 && likes < 1000000)
                    st = Math.round(likes / 1000) + "K";
                else if (likes >= 1000000)
                    st = Math.round(likes / 1000000) + "M";
                else st = "" + likes;
            }

            return st;
        }

        public String getSource()
        {
            // Takes the first media item of the attachment. An attachment with no media gives an
            // empty source.
            return attachment != null && attachment.getMedia().length > 0 ? attachment.getMedia()[0].getSrc() : "";
        }

        public String getLink()
        {
            return (link != null) ? link : (getNativeLink());
        }

        public void setLink(String url)
        {
            link = url;
        }

        public String getNativeLink() {
            return "fb://post/" + post_id;
        }

    }

    private class PhotoFeedEntryLikeInfo
    {
        private int like_count;

        public int getLikeCount()
        {
            return like_count;
        }
    }
}
