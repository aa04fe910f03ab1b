/*
 * Follows an app launch from Analytics.sendAppLaunchToService into the local analytics table,
 * through sendToBigBrother to the test backend, and checks that only rows sent in a batch are
 * purged afterwards. The stored and sent helpers reduce the device rows and a received batch to
 * their activity names so both sides can be compared. Holding the server object's lock keeps the
 * first batch unanswered while another event is logged, so the test can show that a row written
 * during a send waits for the following batch.
 */
package com.lanrodex.terrain.utils;

import android.content.ContentValues;
import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanrodex.dash.sdk.Device;
import com.lanrodex.terrain.data.AnalyticsEventDal;
import com.lanrodex.terrain.data.AnalyticsEventModel;
import com.torvorio.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** The activities of the events stored on the device. */
    private static List<String> stored(Context context) {
        List<String> activities = new ArrayList<String>();
        for (AnalyticsEventModel event : AnalyticsEventDal.getAllAnalyticsEvents(context))
            activities.add(event.getActivity());
        return activities;
    }

    /** The launches of a batch that the backend received. */
    private static List<String> sent(JsonNode batch) {
        List<String> activities = new ArrayList<String>();
        for (JsonNode log : batch.get("logs"))
            activities.add(log.get("activity").asText());
        return activities;
    }

    @Test
    public void appLaunchRowsReachTheBackendAndArePurged() throws Exception {
        BackendServer server = TestSupport.server();
        Context context = RuntimeEnvironment.getApplication();
        // Counting the batches already received lets the test address its own batches as before
        // and before + 1, whatever earlier requests sent.
        int before = server.getAppData().size();

        // As a tap in the app list does it.
        Analytics.sendAppLaunchToService(context, "Notes", "Search", "com.example.notes.Editor", "com.example.notes");
        // The launch is not asserted at once; the test waits until the Notes row is in the table.
        TestSupport.await(() -> stored(context).contains("Notes"));

        // A launch stored while the server holds its answer to the batch stays for the next batch.
        synchronized (server) {
            // The send and the Radio insert both happen while the lock is held, so Radio is
            // written before the first batch can be acknowledged.
            Analytics.sendToBigBrother(context);
            ContentValues radio = new ContentValues();
            radio.put("activity", "Radio");
            radio.put("udid", Device.getDeviceId(context));
            Analytics.logToDB(context, new AnalyticsEventModel(radio));
        }
        TestSupport.await(() -> !stored(context).contains("Notes"));
        assertTrue(stored(context).contains("Radio"));

        // Exactly one new batch arrived, so get(before) is the batch that carried Notes.
        assertEquals(before + 1, server.getAppData().size());
        JsonNode batch = server.getAppData().get(before);
        // The Notes entry is located by its index among the batch's activities rather than assumed
        // to be first.
        JsonNode log = batch.get("logs").get(sent(batch).indexOf("Notes"));
        assertEquals("com.example.notes.Editor", log.get("activity_name").asText());
        assertEquals("com.example.notes", log.get("package_name").asText());
        assertFalse(sent(batch).contains("Radio"));

        // A second send picks up Radio, which becomes batch before + 1 and is then purged from the
        // device.
        Analytics.sendToBigBrother(context);
        TestSupport.await(() -> !stored(context).contains("Radio"));
        assertTrue(sent(server.getAppData().get(before + 1)).contains("Radio"));
    }
}
