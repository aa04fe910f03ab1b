package com.lanrodex.terrain.utils;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanrodex.terrain.data.AnalyticsEventDal;
import com.torvorio.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BackendServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void appLaunchRowsReachTheBackendAndArePurged() throws Exception {
        BackendServer server = TestSupport.server();
        Context context = RuntimeEnvironment.getApplication();
        int before = server.getAppData().size();

        // As a tap in the app list does it.
        Analytics.sendAppLaunchToService(context, "Mail", "Search", "com.example.mail.Inbox", "com.example.mail");
        TestSupport.await(() -> AnalyticsEventDal.getAnalyticsEventCount(context, true) == 1);

        // A launch stored while the server holds its answer to the batch stays for the next batch.
        synchronized (server) {
            Analytics.sendToBigBrother(context);
            Analytics.sendAppLaunchToService(context, "Maps", "Search", "com.example.maps.Map", "com.example.maps");
            TestSupport.await(() -> AnalyticsEventDal.getAnalyticsEventCount(context, true) == 2);
        }
        TestSupport.await(() -> AnalyticsEventDal.getAnalyticsEventCount(context, true) < 2);
        assertEquals(1, AnalyticsEventDal.getAnalyticsEventCount(context, true));

        assertEquals(before + 1, server.getAppData().size());
        JsonNode log = server.getAppData().get(before).get("logs").get(0);
        assertEquals("Mail", log.get("activity").asText());
        assertEquals("com.example.mail.Inbox", log.get("activity_name").asText());
        assertEquals("com.example.mail", log.get("package_name").asText());

        Analytics.sendToBigBrother(context);
        TestSupport.await(() -> AnalyticsEventDal.getAnalyticsEventCount(context, true) == 0);
        assertEquals("Maps", server.getAppData().get(before + 1).get("logs").get(0).get("activity").asText());
    }
}
