package com.torvorio;

import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: the backend replacement on loopback, with the settings that
 * point the app at it, and waiting for background work while the main looper runs.
 */
public class TestSupport {

    private static BackendServer sServer;

    public static synchronized BackendServer server() throws IOException {
        if (sServer == null) {
            sServer = BackendServer.start(0);
            System.setProperty("dash.base.url", sServer.getUrl());
            System.setProperty("melroro.usage.url", sServer.getUrl() + "/");
            System.setProperty("melroro.track.url", sServer.getUrl() + BackendServer.TRACK_PATH);
        }
        return sServer;
    }

    /**
     * Runs the main looper, its clock going on with the real one, until the condition holds, for
     * at most 15 seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** A receiver that keeps the result code and the "data" it was sent. */
    public static class Result extends ResultReceiver {
        public volatile Integer code;
        public volatile String data;

        public Result() {
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            data = resultData == null ? null : resultData.getString("data");
            code = resultCode;
        }

        public Result await() throws InterruptedException {
            TestSupport.await(() -> code != null);
            return this;
        }
    }
}
