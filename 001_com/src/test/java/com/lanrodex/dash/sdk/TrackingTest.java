/*
 * Checks that tracked App Open events are held in a queue and posted together once it reaches its
 * size, and that the backend then ranks the visitor's apps by how often they were opened.
 */
package com.lanrodex.dash.sdk;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.melroro.api.MelroRoAPI;
import com.torvorio.TestSupport;
import com.torvorio.TestSupport.Result;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import stubs.server.BackendServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * Keeps only events whose properties._vid equals the visitor, so other events on the stub
     * don't count.
     */
    private static List<JsonNode> opensOf(BackendServer server, String visitor) {
        return server.getTrackedEvents().stream()
                .filter(e -> visitor.equals(e.path("properties").path("_vid").asText()))
                .collect(Collectors.toList());
    }

    @Test
    public void eventsArePostedAtTheThresholdAndRankTheVisitorsApps() throws Exception {
        BackendServer server = TestSupport.server();
        Context context = RuntimeEnvironment.getApplication();
        String visitor = Device.getDeviceId(context);

        MelroRoAPI api = MelroRoAPI.getInstance(context, "tracking-test");
        // With a queue size of 3 the first two events stay queued; the 200 ms pauses give a
        // premature post time to show up before asserting none arrived.
        api.setQueueSize(3);
        String[][] opens = {{"com.example.maps", "Map"}, {"com.example.mail", "Inbox"}, {"com.example.mail", "Inbox"}};
        for (int i = 0; i < opens.length; i++) {
            api.track("App Open", new JSONObject().put("_vid", visitor)
                    .put("packageName", opens[i][0]).put("activityName", opens[i][1]));
            if (i < 2) {
                Thread.sleep(200);
                assertEquals(0, opensOf(server, visitor).size());
            }
        }
        TestSupport.await(() -> opensOf(server, visitor).size() == 3);
        // Events arrive in tracking order, so the maps open comes first.
        assertEquals("com.example.maps", opensOf(server, visitor).get(0).path("properties").path("packageName").asText());

        Result used = new Result();
        MelroRoManager manager = MelroRoManager.getInstance(context);
        try {
            manager.getMostUsedApps(used, visitor);
            assertEquals(0, (int) used.await().code);
        } finally {
            manager.close();
        }
        JSONArray results = new JSONObject(used.data).getJSONArray("results");
        // Three opens of two apps give two ranked results, with mail, opened twice, ahead of maps.
        assertEquals(2, results.length());
        assertEquals("com.example.mail", results.getJSONObject(0).getString("packageName_s"));
        assertEquals("Inbox", results.getJSONObject(0).getString("activityName_s"));
    }
}
