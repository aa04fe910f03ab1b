package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph API data, the JSON object a response carries.
 */
public interface GraphObject {
    JSONObject getInnerJSONObject();
}
