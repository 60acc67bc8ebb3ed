/*
 * Stand-in for the Facebook SDK's GraphResponse (facebook-core), which can't be had here.
 */
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    private final JSONObject mObject;
    private final FacebookRequestError mError;

    GraphResponse(JSONObject object, FacebookRequestError error) {
        mObject = object;
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }

    public JSONObject getJSONObject() {
        return mObject;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + mObject + ", error: " + mError + "}";
    }
}
