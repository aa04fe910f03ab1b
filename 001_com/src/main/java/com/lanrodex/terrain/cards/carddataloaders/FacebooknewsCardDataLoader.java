/*
 * Loads the three newest news-feed posts and shows them on a card through a single multi-query FQL
 * request with five named queries: the feed itself, plus actor, target and via profile lookups and
 * attachment photo sources, all keyed off the feed rows. The request goes out through
 * FacebookHelper.makeFQLRequest, and its callback runs on the UI thread. The callback parses feed
 * rows into NewsFeedEntry objects with Gson and fills id-to-value maps from the other result sets.
 * A second pass then joins each entry with those maps before renderDataToTemplate hands the list
 * and session flags to renderTemplate. mListNewsItems is shared between the callback and the
 * render step and stays null until a response with data arrives.
 */
package com.lanrodex.terrain.cards.carddataloaders;

import android.content.Context;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.cards.FacebookHelper;
import com.lanrodex.terrain.data.card.UserCardModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebooknewsCardDataLoader extends FacebookCardDataLoader
{
    private static final String TAG = FacebooknewsCardDataLoader.class.getSimpleName();

    /**
     * getMessage cuts longer text to this many characters and appends "...", so a 300-character
     * message becomes 250 characters plus "..." for 253 in all.
     */
    private static final int MESSAGE_MAX_LENGTH = 250;

    public static final int NEWS_FEED_ITEM_COUNT = 3;

    static final String STREAM_FILTER_TYPE_NEWS_FEED = "newsfeed";
    public static final String FQL_TYPE_FILTER = "";

    public static final String NEWS_FEED_FQL_QUERY_NAME = "news_feed";
    /**
     * Newest posts first, capped at NEWS_FEED_ITEM_COUNT rows. The other queries refer to this one
     * as #news_feed, so they only work when sent in the same multi-query under
     * NEWS_FEED_FQL_QUERY_NAME.
     */
    public static final String FQL_QUERY_NEWS_FEED = "SELECT post_id, actor_id, target_id, via_id, action_links, with_location, with_tags, attachment, message, description, permalink, comment_info, like_info, created_time, type FROM stream WHERE filter_key in (SELECT filter_key FROM stream_filter WHERE type = \'" + STREAM_FILTER_TYPE_NEWS_FEED + "\' AND uid = me())  ORDER BY created_time DESC LIMIT " + NEWS_FEED_ITEM_COUNT;

    public static final String VIA_PROFILE_FQL_QUERY_NAME = "via_profile";
    public static final String FQL_QUERY_VIA_PROFILE = "SELECT id, name FROM profile WHERE id IN (SELECT via_id FROM #" + NEWS_FEED_FQL_QUERY_NAME + ")";

    public static final String TARGET_PROFILE_FQL_QUERY_NAME = "target_profile";
    public static final String FQL_QUERY_TARGET_PROFILE = "SELECT id, name FROM profile WHERE id IN (SELECT target_id FROM #" + NEWS_FEED_FQL_QUERY_NAME + ")";

    public static final String ACTOR_PROFILE_FQL_QUERY_NAME = "actor_profile";
    /**
     * Unlike the target and via lookups, this one also selects pic, which becomes the entry's
     * picture after the join.
     */
    public static final String FQL_QUERY_ACTOR_PROFILE = "SELECT id, name, pic FROM profile WHERE id IN (SELECT actor_id FROM #" + NEWS_FEED_FQL_QUERY_NAME + ")";

    public static final String ATTACHMENT_PHOTO_FQL_QUERY_NAME = "attachment_photo";
    /**
     * Resolves each attachment's fb_object_id to its src_big URL; the callback keys the resulting
     * map by pid.
     */
    public static final String FQL_QUERY_ATTACHMENT_PHOTO = "SELECT pid, src_big FROM photo WHERE pid IN (SELECT attachment.fb_object_id FROM #" + NEWS_FEED_FQL_QUERY_NAME + ")";

    /**
     * An instance field that is replaced with a fresh map on each response with data, then handed
     * whole to every entry's attachment.
     */
    private Map<String, String> sMapPhotoIdToSrcBig = new HashMap<String, String>();

    /**
     * Rebuilt on each response with data and exposed to the template as news; it is null if no
     * such response has arrived.
     */
    private List<NewsFeedEntry> mListNewsItems;

    public FacebooknewsCardDataLoader(Context context, UserCardModel userCardModel)
    {
        super(context, userCardModel);
    }

    @Override
    public void loadFacebookData()
    {
        super.loadFacebookData();
        Log.d(TAG, "loadFacebookData() -- facebook -- for FacebookNewsCard");
        Session session = Session.getActiveSession();
        Log.d(TAG, "loadFacebookData() -- facebook -- Session is not null, show the news feed");
        Bundle params = new Bundle();
        // Same count as the LIMIT in FQL_QUERY_NEWS_FEED.
        params.putInt("limit", NEWS_FEED_ITEM_COUNT);

        JSONObject queries = new JSONObject();
        // A failure here is only logged; the request is still sent with whatever queries were
        // added before the failure.
        try
        {
            queries.put(NEWS_FEED_FQL_QUERY_NAME, FQL_QUERY_NEWS_FEED);
            queries.put(ACTOR_PROFILE_FQL_QUERY_NAME, FQL_QUERY_ACTOR_PROFILE);
            queries.put(ATTACHMENT_PHOTO_FQL_QUERY_NAME, FQL_QUERY_ATTACHMENT_PHOTO);
            queries.put(VIA_PROFILE_FQL_QUERY_NAME, FQL_QUERY_VIA_PROFILE);
            queries.put(TARGET_PROFILE_FQL_QUERY_NAME, FQL_QUERY_TARGET_PROFILE);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception while building FQL query: " + e.getMessage());
        }

        Log.d(TAG, "loadFacebookData() -- facebook -- FQL query '" + queries.toString() + "'");

        FacebookHelper.makeFQLRequest(sActivity, session, params, queries, mNewsFeedReceivedCallback);
    }

    private Request.Callback mNewsFeedReceivedCallback = new Request.Callback()
    {
        @Override
        public void onCompleted(final Response response)
        {
            // Moves the work to the UI thread, where the fields are replaced and the card is
            // rendered.
            sActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Log.d(TAG, "mNewsFeedReceivedCallback::onCompleted() -- response = " + response);
                        GraphObject graphObject = response.getGraphObject();
                        // A response without a graph object leaves the previous list and rendering
                        // untouched.
                        if (graphObject != null)
                        {
                            JSONObject jo = graphObject.getInnerJSONObject();
                            Log.d(TAG, "facebook Completed FB request: jo = " + jo);
                            // getJSONArray throws JSONException when "data" is missing; the catch
                            // below only logs it.
                            JSONArray data = jo.getJSONArray("data");

                            Gson gson = new Gson();

                            if (data != null && data.length() > 0)
                            {
                                // A fresh list and fresh lookup maps per response, so entries from
                                // an earlier load are never merged with new ones.
                                mListNewsItems = new ArrayList<NewsFeedEntry>();
                                Map<String, String> mapActorIdToName = new HashMap<String, String>();
                                Map<String, String> mapTargetIdToName = new HashMap<String, String>();
                                Map<String, String> mapViaIdToName = new HashMap<String, String>();
                                Map<String, String> mapActorIdToProfilePic = new HashMap<String, String>();
                                sMapPhotoIdToSrcBig = new HashMap<String, String>();

                                boolean isFBAppInstalled = FacebookHelper.isFacebookAppInstalled(mContext);

                                // Each element of data is one named result set holding "name" and
                                // "fql_result_set". Sets with unknown names are skipped, and
                                // because joining happens after this loop, their order does not
                                // matter.
                                for (int i = 0; i < data.length(); i++)
                                {
                                    Log.d(TAG, "FACEBOOK FQL RESULT SET:" + data.get(i));
                                    JSONObject fqlResultSet = data.getJSONObject(i);
                                    JSONArray resultSet = fqlResultSet.getJSONArray("fql_result_set");

                                    Log.d(TAG, "************* NAME " + fqlResultSet.get("name"));

                                    if (fqlResultSet.get("name").equals(NEWS_FEED_FQL_QUERY_NAME))
                                    {
                                        for (int j = 0; j < resultSet.length(); j++)
                                        {
                                            JSONObject obj = (JSONObject) resultSet.get(j);
                                            // Gson fills fields whose names match the selected
                                            // columns; type goes to entryType through
                                            // @SerializedName.
                                            NewsFeedEntry newsFeedEntry = gson.fromJson(obj.toString(), NewsFeedEntry.class);
                                            if (isFBAppInstalled)
                                                newsFeedEntry.setLink(newsFeedEntry.getNativeLink());
                                            mListNewsItems.add(newsFeedEntry);
                                        }
                                    }
                                    else if (fqlResultSet.get("name").equals(ACTOR_PROFILE_FQL_QUERY_NAME))
                                    {
                                        final String keyId = "id";
                                        for (int j = 0; j < resultSet.length(); j++)
                                        {
                                            JSONObject obj = (JSONObject) resultSet.get(j);
                                            // If an id appears twice, the later row overwrites
                                            // both its name and its pic.
                                            mapActorIdToName.put(obj.getString(keyId), obj.getString("name"));
                                            mapActorIdToProfilePic.put(obj.getString(keyId), obj.getString("pic"));
                                        }
                                    }
                                    else if (fqlResultSet.get("name").equals(TARGET_PROFILE_FQL_QUERY_NAME))
                                    {
                                        final String keyId = "id";
                                        for (int j = 0; j < resultSet.length(); j++)
                                        {
                                            JSONObject obj = (JSONObject) resultSet.get(j);
                                            mapTargetIdToName.put(obj.getString(keyId), obj.getString("name"));
                                        }
                                    }
                                    else if (fqlResultSet.get("name").equals(VIA_PROFILE_FQL_QUERY_NAME))
                                    {
                                        final String keyId = "id";
                                        for (int j = 0; j < resultSet.length(); j++)
                                        {
                                            JSONObject obj = (JSONObject) resultSet.get(j);
                                            mapViaIdToName.put(obj.getString(keyId), obj.getString("name"));
                                        }
                                    }
                                    else if (fqlResultSet.get("name").equals(ATTACHMENT_PHOTO_FQL_QUERY_NAME))
                                    {
                                        final String keyId = "pid";
                                        for (int j = 0; j < resultSet.length(); j++)
                                        {
                                            JSONObject obj = (JSONObject) resultSet.get(j);
                                            sMapPhotoIdToSrcBig.put(obj.getString(keyId), obj.getString("src_big"));
                                        }
                                    }
                                }

                                // Join pass. It runs only after every result set has been read, so
                                // a lookup set that comes after the feed set is still applied.
                                for (int i = 0; i < mListNewsItems.size(); i++)
                                {
                                    NewsFeedEntry newsFeedEntry = mListNewsItems.get(i);
                                    // Every entry gets the complete photo map; its attachment
                                    // picks what it needs.
                                    newsFeedEntry.setAttachmentPictureSource(sMapPhotoIdToSrcBig);
                                    String actorName = mapActorIdToName.get(newsFeedEntry.getActorId());
                                    String targetName = mapTargetIdToName.get(newsFeedEntry.getTargetId());
                                    String viaName = mapViaIdToName.get(newsFeedEntry.getViaId());
                                    String pic = mapActorIdToProfilePic.get(newsFeedEntry.getActorId());

                                    Log.d(TAG, "FACEBOOK FQL Lookup actor: id = " + newsFeedEntry.getActorId() + ", name = " + actorName + ", pic = " + pic);
                                    Log.d(TAG, "FACEBOOK FQL Lookup target: id = " + newsFeedEntry.getTargetId() + ", name = " + targetName);
                                    Log.d(TAG, "FACEBOOK FQL Lookup via: id = " + newsFeedEntry.getViaId() + ", name = " + viaName);

                                    // When no actor name is found, actor_name keeps its parsed
                                    // value, and the feed query does not select that column.
                                    if (StringUtils.isNotEmpty(actorName))
                                        newsFeedEntry.setActorName(actorName);

                                    // The prefixes let the template append the text directly:
                                    // target "X" becomes " > X" and via "Y" becomes " via Y". A
                                    // missing name gives "" rather than null.
                                    if (StringUtils.isNotEmpty(targetName))
                                        newsFeedEntry.setTargetName(" > " + targetName);
                                    else
                                        newsFeedEntry.setTargetName("");

                                    if (StringUtils.isNotEmpty(viaName))
                                        newsFeedEntry.setViaName(" via " + viaName);
                                    else
                                        newsFeedEntry.setViaName("");

                                    if (StringUtils.isNotEmpty(pic))
                                    {
                                        // For example, ".../abc_n.jpg" becomes ".../abc_s.jpg".
                                        // String.replace swaps every occurrence of the literal,
                                        // and pictures without that ending are kept unchanged.
                                        if (pic.endsWith("_n.jpg"))
                                            pic = pic.replace("_n.jpg", "_s.jpg");

                                        newsFeedEntry.setPicture(pic);
                                    }
                                }

                                // This is the only render in the callback, so the card is redrawn
                                // only when the response has a non-empty data array.
                                renderDataToTemplate();
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        Log.d(TAG, "facebook Exception while parsing JSON " + e.getMessage());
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
            Object news = mListNewsItems;
            Object appVersionOkay = true;
        };

        renderTemplate(data);
    }

    /**
     * Gson target for one feed row, with field names matching the selected FQL columns. The name,
     * picture and link fields are set afterwards by the callback's join pass.
     */
    private class NewsFeedEntry
    {
        public static final String FQL_QUERY_NAME = "news_feed";

        private String post_id;
        private String actor_id;
        private String target_id;
        private String actor_name;
        private String target_name;
        private String via_id;
        private String via_name;
        private String created_time;
        private String message;
        private String description;
        private String name;
        private String picture;
        private String permalink;

        /**
         * Parsed from the attachment column; it also receives the photo map through
         * setAttachmentPictureSource.
         */
        private FacebookAttachmentModel attachment;

        /**
         * Filled from the "type" column of the feed query.
         */
        @SerializedName("type")
        private int entryType;
        private NewsFeedEntryLikeInfo like_info;
        private NewsFeedEntryCommentInfo comment_info;

        public String getId()
        {
            return post_id;
        }

        /**
         * Falls back step by step. If message and description are both empty, the translated
         * stream type is used. If that is also empty, the attachment's description, caption or
         * name (the first non-empty one) is appended after a space, so an empty text with caption
         * "Beach" gives " Beach". This assumes those attachment getters return non-null strings.
         */
        public String getMessage()
        {
            String st = "";

            // Prefer the message, then the description, then the stream type
            if (StringUtils.isNotEmpty(message))
                st = message;
            else if (StringUtils.isNotEmpty(description))
                st = description;
            else
                st = getType();

            if (st == null)
                st = "";

            if (st == null || st.length() == 0)
            {
                if (attachment != null)
                {
                    if (attachment.getDescription().length() > 0)
                        st += " " + attachment.getDescription();
                    else if (attachment.getCaption().length() > 0)
                        st += " " + attachment.getCaption();
                    else if (attachment.getName().length() > 0)
                        st += " " + attachment.getName();
                }
            }

            // Truncation comes last, so text taken from any of the fallbacks is capped too.
            if (st != null && st.length() > MESSAGE_MAX_LENGTH)
                st = st.substring(0, MESSAGE_MAX_LENGTH) + "...";

            return st;
        }

        public String getCreateTime()
        {
            // Turns the raw created_time value into relative text through the helper.
            return FacebookHelper.getTimeAgoFromMillis(created_time);
        }

        public String getType()
        {
            // Turns the numeric type column into display text; getMessage uses it as a fallback.
            return FacebookHelper.translateStreamType(entryType);
        }

        public String getActorId()
        {
            return actor_id;
        }

        public String getActorName()
        {
            return actor_name;
        }

        public String getViaId()
        {
            return via_id;
        }

        public String getViaName()
        {
            return via_name;
        }

        public String getTargetId()
        {
            return target_id;
        }

        public String getTargetName()
        {
            return target_name;
        }

        public FacebookAttachmentModel getAttachment()
        {
            return attachment;
        }

        public void setActorName(String name)
        {
            actor_name = name;
        }

        public void setViaName(String name)
        {
            via_name = name;
        }

        public void setTargetName(String name)
        {
            target_name = name;
        }

        public String getPicture()
        {
            return picture;
        }

        public void setPicture(String url)
        {
            picture = url;
        }

        /**
         * Returns the same value as getActorName.
         */
        public String getFrom()
        {
            return actor_name;
        }

        public String getLink()
        {
            return permalink;
        }

        public void setLink(String url)
        {
            permalink = url;
        }

        public void setAttachmentPictureSource(Map<String, String> mapSrcBig)
        {
            if (attachment != null)
                attachment.setPictureSource(mapSrcBig);
        }

        /**
         * Builds the link from post_id alone and logs each call.
         */
        public String getNativeLink() {
            Log.d(TAG, "FACEBOOK NATIVE LINK: fb://post/" + post_id);
            return "fb://post/" + post_id;
        }

        /**
         * Gives 0 when the like_info column was absent from the row; getComments does the same for
         * comment_info.
         */
        public int getLikes()
        {
            return like_info != null ? like_info.getLikeCount() : 0;
        }

        public int getComments()
        {
            return comment_info != null ? comment_info.getCommentCount() : 0;
        }
    }

    /**
     * Gson target for the nested like_info object; only like_count is read.
     */
    private class NewsFeedEntryLikeInfo
    {
        private int like_count;

        public int getLikeCount()
        {
            return like_count;
        }
    }

    private class NewsFeedEntryCommentInfo
    {
        private int comment_count;

        public int getCommentCount()
        {
            return comment_count;
        }
    }
}
