/*
 * Checks that StoreCard.addCard, on a card read from store JSON, records the card both locally and
 * on the backend under this device's id.
 */
package com.lanrodex.terrain.cards;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrodex.dash.sdk.Device;
import com.lanrodex.terrain.data.card.UserCardDal;
import com.lanrodex.terrain.store.NativeCardStoreActivity;
import com.torvorio.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserCardsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess(mContext);
    }

    @Test
    public void aStoreCardIsAddedToTheBackendAndTheDevice() throws Exception {
        BackendServer server = TestSupport.server();
        NativeCardStoreActivity.StoreCard reddit = new ObjectMapper()
                .readValue("{\"type\":\"reddit\",\"title\":\"Reddit\",\"installs\":1800}", NativeCardStoreActivity.StoreCard.class);

        reddit.addCard(mContext);
        // addCard finishes later, so the test polls until UserCardHelper finds the card before
        // reading it back.
        TestSupport.await(() -> UserCardHelper.hasStoreCard(mContext, reddit));
        // Lookup by type reddit returns a list; its first entry carries the title from the store
        // JSON.
        assertEquals("Reddit", UserCardDal.getUserCards(mContext, "reddit").get(0).getTitle());
        // The backend's list for the device must include a card of type reddit, whatever else it
        // holds.
        assertTrue(server.getUserCards(Device.getDeviceId(mContext)).stream().anyMatch(c -> "reddit".equals(c.path("type").asText())));
    }
}
