/*
 * Typed reads of one service entry; missing keys read as 0 or an empty string through org.json's
 * opt getters.
 */
package com.galvano.platform.account.model;

import org.json.JSONObject;

/**
 * A sign-in service of the user: {"service_code" (AuthType code), "connected" (1 = linked), "service_id"}.
 */
public class JoypleService {
    private final JSONObject mJson;

    public JoypleService(JSONObject json) {
        mJson = json;
    }

    public int getServiceCode() {
        return mJson.optInt("service_code");
    }

    /**
     * This is an int, not a boolean: compare it with 1. An absent key reads as 0, that is, not
     * linked.
     */
    public int isConnected() {
        return mJson.optInt("connected");
    }

    public String getServiceId() {
        return mJson.optString("service_id");
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
