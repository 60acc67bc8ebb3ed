package com.galvano.platform.billing.model;

import org.json.JSONObject;

/**
 * The items a restore found, as the JSON the game reads.
 */
public class RestoreItemInfo {
    private final JSONObject mInfoJson;

    public RestoreItemInfo(JSONObject infoJson) {
        mInfoJson = infoJson;
    }

    public JSONObject getInfoJson() {
        return mInfoJson;
    }
}
