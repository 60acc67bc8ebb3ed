package com.galvano.platform.account.model;

import org.json.JSONObject;

/**
 * A user as the server describes one: {"userkey", "user_no", "nickname", "email", "login_type", ...}.
 */
public class JoypleUser {
    private final JSONObject mJson;

    public JoypleUser(JSONObject json) {
        mJson = json == null ? new JSONObject() : json;
    }

    public String getUserKey() {
        return mJson.optString("userkey");
    }

    public JSONObject getInnerJSONObject() {
        return mJson;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
