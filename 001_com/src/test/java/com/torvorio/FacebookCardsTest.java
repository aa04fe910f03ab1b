/*
 * Checks how three Facebook card loaders turn a Graph response into card HTML, without any network
 * call. Each test stores a card and builds its loader with a running launcher. It then pulls the
 * loader's private response callback by reflection and completes it with a GraphAnswer made from
 * literal JSON. Last, it waits until the stored card data holds the expected markup.
 */
package com.torvorio;

import android.app.Application;
import android.content.Intent;

import com.facebook.GraphAnswer;
import com.facebook.Request;
import com.lanrodex.terrain.cards.carddataloaders.FacebookbirthdaysCardDataLoader;
import com.lanrodex.terrain.cards.carddataloaders.FacebooknewsCardDataLoader;
import com.lanrodex.terrain.cards.carddataloaders.FacebookphotosCardDataLoader;
import com.lanrodex.terrain.data.card.UserCardDal;
import com.lanrodex.terrain.data.card.UserCardModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;

/** What the Facebook loaders make of a Graph answer. */
@RunWith(RobolectricTestRunner.class)
public class FacebookCardsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private TerrainLauncher mLauncher;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess(mApp);
        TestSupport.server();
        // The loaders take a launcher activity, so a full one is started from a MAIN intent.
        mLauncher = Robolectric.buildActivity(TerrainLauncher.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /**
     * The card is written and read back, so the loader gets the model as the data layer stores it,
     * with the id "id-" plus the type.
     */
    private UserCardModel card(String type) {
        UserCardModel card = new UserCardModel(type, type);
        card.setCard_id("id-" + type);
        UserCardDal.createCardEntry(mApp, card);
        return UserCardDal.getUserCard(mApp, "id-" + type);
    }

    private String html(String type) {
        // String.valueOf turns data not yet written into "null", so contains() inside await fails
        // quietly instead of throwing.
        return String.valueOf(UserCardDal.getUserCard(mApp, "id-" + type).getData());
    }

    /**
     * Completes the named callback field with the JSON, the same path a finished Graph request
     * would take.
     */
    private static void answer(Object loader, String callback, String json) throws Exception {
        ((Request.Callback) ReflectionHelpers.getField(loader, callback)).onCompleted(new GraphAnswer(json));
    }

    @Test
    public void birthdaysListEveryFriendOfEachQueryResult() throws Exception {
        FacebookbirthdaysCardDataLoader loader = new FacebookbirthdaysCardDataLoader(mLauncher, card("facebookbirthdays"));
        // One birthday without a year and one with, in one query result; both friends must be
        // listed, each picture placed before the name.
        answer(loader, "mBirthdaysReceivedCallback", "{\"data\":[{\"name\":\"user_birthdays\",\"fql_result_set\":["
                + "{\"uid\":\"1\",\"name\":\"Ann Lee\",\"birthday_date\":\"12/14\",\"pic_big\":\"http://pic/ann\"},"
                + "{\"uid\":\"2\",\"name\":\"Bob Ray\",\"birthday_date\":\"12/14/1990\",\"pic_big\":\"http://pic/bob\"}]}]}");
        TestSupport.await(() -> html("facebookbirthdays").contains("Bob Ray"));
        assertTrue(html("facebookbirthdays").contains("<img src=\"http://pic/ann\">Ann Lee"));
    }

    @Test
    public void newsNameTheirActorTargetAndViaAndShowTheirAttachmentsLargePhoto() throws Exception {
        FacebooknewsCardDataLoader loader = new FacebooknewsCardDataLoader(mLauncher, card("facebooknews"));
        // The feed row refers to actor, target and via ids, each resolved from its own named
        // result set.
        answer(loader, "mNewsFeedReceivedCallback", "{\"data\":["
                + "{\"name\":\"news_feed\",\"fql_result_set\":[{\"post_id\":\"p1\",\"actor_id\":\"a1\",\"target_id\":\"t1\",\"via_id\":\"v1\","
                + "\"message\":\"Lunch!\",\"attachment\":{\"fb_object_id\":\"ph1\",\"media\":[{\"type\":\"photo\",\"src\":\"http://small\","
                + "\"photo\":{\"images\":[{\"width\":130,\"src\":\"http://small\"},{\"width\":720,\"src\":\"http://large\"}]}}]}}]},"
                + "{\"name\":\"actor_profile\",\"fql_result_set\":[{\"id\":\"a1\",\"name\":\"Ann Lee\",\"pic\":\"http://pic/ann_n.jpg\"}]},"
                + "{\"name\":\"target_profile\",\"fql_result_set\":[{\"id\":\"t1\",\"name\":\"Bob Ray\"}]},"
                + "{\"name\":\"via_profile\",\"fql_result_set\":[{\"id\":\"v1\",\"name\":\"Maps\"}]}]}");
        TestSupport.await(() -> html("facebooknews").contains("Lunch!"));
        String page = html("facebooknews");
        // The picture name's "_n" suffix becomes "_s", the ">" between actor and target is
        // HTML-escaped, and a photo attachment adds "[photo]".
        assertTrue(page, page.contains("<img src=\"http://pic/ann_s.jpg\">Ann Lee &gt; Bob Ray via Maps: Lunch! [photo]"));
        // Of the two image widths, 130 and 720, the larger one is shown.
        assertTrue(page, page.contains("<img src=\"http://large\">"));
    }

    @Test
    public void photosFeatureTheFirstWithItsLargeSourceAndListTheNextThree() throws Exception {
        FacebookphotosCardDataLoader loader = new FacebookphotosCardDataLoader(mLauncher, card("facebookphotos"));
        StringBuilder feed = new StringBuilder();
        // Five feed posts with small thumbnails; only the first has a large source in the
        // photo_src set.
        for (int i = 1; i <= 5; i++)
            feed.append(i > 1 ? "," : "").append("{\"post_id\":\"p").append(i).append("\",\"link\":\"http://photo/").append(i)
                    .append("\",\"attachment\":{\"fb_object_id\":\"ph").append(i).append("\",\"media\":[{\"type\":\"photo\",\"src\":\"http://thumb/")
                    .append(i).append("\",\"photo\":{\"images\":[{\"width\":100,\"src\":\"http://thumb/").append(i).append("\"}]}}]}}");
        answer(loader, "mPhotosReceivedCallback", "{\"data\":[{\"name\":\"photo_feed\",\"fql_result_set\":[" + feed + "]},"
                + "{\"name\":\"photo_src\",\"fql_result_set\":[{\"pid\":\"ph1\",\"src_big\":\"http://big/1\"}]}]}");
        // Waits for the fourth post's link, the last one expected on the card.
        TestSupport.await(() -> html("facebookphotos").contains("http://photo/4"));
        String page = html("facebookphotos");
        // The first post is featured with its large source from photo_src rather than its
        // thumbnail.
        assertTrue(page, page.contains("<img class=\"featured\" src=\"http://big/1\">"));
        // Posts 2 to 4 are listed and the fifth is dropped. The closing quote limits the first
        // post's check to an attribute value that ends there.
        assertTrue(page, page.contains("http://photo/2") && !page.contains("http://photo/1\"") && !page.contains("http://photo/5"));
    }
}
