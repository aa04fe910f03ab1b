package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Facebook SDK's Graph API request. Without Facebook's service and without an
 * open session, each request completes, on the main thread, with a response that carries an
 * error and no graph object.
 */
public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Callback mCallback;

    /**
     * Keeps only the callback; the SDK would send path, parameters and method to the Graph API.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mCallback = callback;
    }

    public static void executeBatchAsync(Request... requests) {
        for (final Request request : requests) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (request.mCallback != null) {
                        request.mCallback.onCompleted(new Response("no Facebook session"));
                    }
                }
            });
        }
    }
}
