/*
 * Copies both tokens out of the JSON once, at construction.
 */
package com.galvano.platform.account.model;

import org.json.JSONObject;

/**
 * Tokens the server issues: {"access_token", "refresh_token"}.
 */
public class JoypleToken {
    private final String mAccessToken;
    private final String mRefreshToken;

    public JoypleToken(JSONObject json) {
        // optString turns an absent key into an empty string, so neither getter returns null.
        mAccessToken = json.optString("access_token");
        mRefreshToken = json.optString("refresh_token");
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }
}
