/*
 * Wraps a JSON string as a Response, passing null to the parent, whose graph object always returns
 * the one JSONObject parsed here.
 */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

/** A Graph API answer that a test gives the Facebook loaders. */
public class GraphAnswer extends Response {
    private final JSONObject mJson;

    public GraphAnswer(String json) throws Exception {
        super(null);
        // Parsing here makes malformed JSON fail at construction.
        mJson = new JSONObject(json);
    }

    @Override
    public GraphObject getGraphObject() {
        return new GraphObject() {
            @Override
            public JSONObject getInnerJSONObject() {
                return mJson;
            }
        };
    }
}
