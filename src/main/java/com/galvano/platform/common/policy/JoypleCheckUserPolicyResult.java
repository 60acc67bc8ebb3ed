package com.galvano.platform.common.policy;

import org.json.JSONObject;

/**
 * The user's policy states as the content server sends them.
 */
public class JoypleCheckUserPolicyResult {
    private final JSONObject mRawData;

    public JoypleCheckUserPolicyResult(JSONObject response) {
        mRawData = response;
    }

    public JSONObject getRawData() {
        return mRawData;
    }
}
