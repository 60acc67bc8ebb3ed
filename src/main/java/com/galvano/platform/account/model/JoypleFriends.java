/*
 * Wraps the friends JSON as received, without parsing it.
 */
package com.galvano.platform.account.model;

import org.json.JSONObject;

/**
 * The user's friends: {"friends": [{user fields..., "status"}]}.
 */
public class JoypleFriends {
    private final JSONObject mJson;

    public JoypleFriends(JSONObject json) {
        mJson = json;
    }

    /**
     * Returns the wrapped object itself, so a caller's changes show in toString.
     */
    public JSONObject getInnerJSONObject() {
        return mJson;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
