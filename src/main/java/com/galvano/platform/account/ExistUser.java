package com.galvano.platform.account;

import org.json.JSONObject;

/**
 * What the common server knows of this device's user for the game (/user/services); null data
 * when there is none.
 */
public class ExistUser {
    private final JSONObject mData;

    public ExistUser(JSONObject data) {
        mData = data;
    }

    public JSONObject GetData() {
        return mData;
    }

    @Override
    public String toString() {
        return String.valueOf(mData);
    }
}
