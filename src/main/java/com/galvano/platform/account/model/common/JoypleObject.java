package com.galvano.platform.account.model.common;

import org.json.JSONObject;

/**
 * One server envelope: {status, result} or {status, error}.
 */
public class JoypleObject {
    private final JSONObject mJson;
    private final JoypleAPIError mAPIError;

    private JoypleObject(JSONObject json) {
        mJson = json;
        JSONObject error = json.optJSONObject("error");
        mAPIError = error == null ? null : new JoypleAPIError(error);
    }

    /** Null when the envelope carries no error. */
    public JoypleAPIError getAPIError() {
        return mAPIError;
    }

    public boolean isSuccess() {
        return mJson.optInt("status") == 1;
    }

    /** The "result" object, empty when absent. */
    public JSONObject getResult() {
        JSONObject result = mJson.optJSONObject("result");
        return result == null ? new JSONObject() : result;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }

    public static class Factory {
        public static JoypleObject create(JSONObject json) {
            return new JoypleObject(json == null ? new JSONObject() : json);
        }
    }
}
