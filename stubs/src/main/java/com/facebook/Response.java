package com.facebook;

import com.facebook.model.GraphObject;

/**
 * Stand-in for the Facebook SDK's Graph API response: here always an error without data.
 */
public class Response {
    private final String mError;

    Response(String error) {
        mError = error;
    }

    public GraphObject getGraphObject() {
        return null;
    }

    @Override
    public String toString() {
        return "Response(error=" + mError + ")";
    }
}
