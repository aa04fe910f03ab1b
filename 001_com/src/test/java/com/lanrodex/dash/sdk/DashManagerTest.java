/*
 * Drives DashManager against the backend stub to check card add, remove, replace and list, the
 * numeric result code each kind of answer yields, and the response cache. Every call reports
 * through a TestSupport Result whose await blocks until the callback fires and then exposes code
 * and data. The base URL system property decides which server a request reaches, so a test that
 * redirects it relies on tearDown to point it back at the stub.
 */
package com.lanrodex.dash.sdk;

import android.content.Context;

import com.lanrodex.terrain.utils.Constants;
import com.sun.net.httpserver.HttpServer;
import com.torvorio.TestSupport;
import com.torvorio.TestSupport.Result;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import stubs.server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DashManagerTest {

    private BackendServer mServer;
    private Context mContext;
    private DashManager mManager;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.server();
        mContext = RuntimeEnvironment.getApplication();
        mManager = DashManager.getInstance(mContext, Constants.ENV, "YOUR_DASH_PROJECT_KEY", "YOUR_DASH_PROJECT_SECRET");
    }

    @After
    public void tearDown() {
        mManager.close();
        // Restores the base URL to the stub after resultCodesFollowTheAnswer has aimed it at a 503
        // server and then a closed port; without this, later tests would not reach the stub.
        System.setProperty(SDKHelper.BASE_URL_PROPERTY, mServer.getUrl());
    }

    private static JSONObject cards(JSONObject... cards) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject card : cards)
            array.put(card);
        return new JSONObject().put("cards", array);
    }

    /**
     * Title and type both take the type; card_id is set only when an id is given, so an add
     * request leaves the id for the backend to assign.
     */
    private static JSONObject card(String id, String type) throws Exception {
        JSONObject card = new JSONObject().put("title", type).put("type", type);
        return id == null ? card : card.put("card_id", id);
    }

    @Test
    public void addsRemovesReplacesAndGetsTheDevicesCards() throws Exception {
        String device = Device.getDeviceId(mContext);

        Result added = new Result();
        mManager.addUserCard(cards(card(null, "clock")), added);
        assertEquals(0, (int) added.await().code);
        // The backend-assigned id comes back in cards_added and is what removal must name.
        String id = new JSONObject(added.data).getJSONArray("cards_added").getJSONObject(0).getString("card_id");
        assertEquals(1, mServer.getUserCards(device).size());

        Result removed = new Result();
        mManager.removeCard(cards(card(id, "clock")).put("udid", device), removed);
        assertEquals(0, (int) removed.await().code);
        assertTrue(mServer.getUserCards(device).isEmpty());

        Result replaced = new Result();
        // After removal the device has no cards, so the listing below holds exactly these two, in
        // the order sent.
        mManager.updateCards(cards(card("7", "gallery"), card("8", "toolbox")), replaced);
        assertEquals(0, (int) replaced.await().code);

        Result listed = new Result();
        mManager.getUserCards(listed, true);
        assertEquals(0, (int) listed.await().code);
        JSONArray list = new JSONObject(listed.data).getJSONObject("data").getJSONArray("cards");
        assertEquals(2, list.length());
        assertEquals("gallery", list.getJSONObject(0).getString("type"));
        assertEquals("8", list.getJSONObject(1).getString("card_id"));
    }

    @Test
    public void resultCodesFollowTheAnswer() throws Exception {
        // 3: the backend refuses a request without cards.
        Result refused = new Result();
        mManager.addUserCard(new JSONObject(), refused);
        assertEquals(3, (int) refused.await().code);

        // 4: a backend that is down answers 503.
        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers 503 with no body, since a length of -1 tells HttpServer none follows;
        // both add and list must map that to 4.
        down.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        try {
            System.setProperty(SDKHelper.BASE_URL_PROPERTY, "http://127.0.0.1:" + down.getAddress().getPort());
            Result unavailable = new Result();
            mManager.addUserCard(cards(card(null, "clock")), unavailable);
            assertEquals(4, (int) unavailable.await().code);
            Result unavailableList = new Result();
            mManager.getUserCards(unavailableList, true);
            assertEquals(4, (int) unavailableList.await().code);
        } finally {
            down.stop(0);
        }

        // 1: nothing listens.
        int closedPort;
        // Binding port 0 picks a free loopback port; closing the socket at once leaves that port
        // with no listener, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(SDKHelper.BASE_URL_PROPERTY, "http://127.0.0.1:" + closedPort);
        Result unreachable = new Result();
        mManager.getUserCards(unreachable, true);
        assertEquals(1, (int) unreachable.await().code);
    }

    @Test
    public void aRepeatedGetIsServedFromTheCache() throws Exception {
        Result first = new Result();
        mManager.getFeaturedStoreCards(first);
        assertEquals(0, (int) first.await().code);
        // The cache key is the full request URL, query included.
        String key = mServer.getUrl() + "/v2/api/storecards?featured=1&limit=5";
        assertEquals(first.data.trim(), CacheDal.get(mContext, key).trim());

        // Overwriting the cached entry with a body the stub never sends shows that the second call
        // is answered from the cache, not the network.
        CacheDal.put(mContext, key, "{\"cards\":[]}");
        Result second = new Result();
        mManager.getFeaturedStoreCards(second);
        assertEquals("{\"cards\":[]}", second.await().data.trim());
    }
}
