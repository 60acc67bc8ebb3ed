package com.galvano.platform.account.model;

import org.json.JSONObject;

/**
 * A device the user signed in on.
 */
public class JoypleDevice {
    private final JSONObject mJson;

    public JoypleDevice(JSONObject json) {
        mJson = json;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
