package com.galvano.platform.account.core.china;

import org.json.JSONObject;

/**
 * The user's Chinese real-name registration as the server returns it.
 */
public class JoypleChineseRealNameInfo {
    private final JSONObject mJsonRawData;

    public JoypleChineseRealNameInfo(JSONObject jsonRawData) {
        mJsonRawData = jsonRawData;
    }

    public JSONObject getJsonRawData() {
        return mJsonRawData;
    }

    @Override
    public String toString() {
        return String.valueOf(mJsonRawData);
    }
}
