/*
 * Reads the code and type once; absent fields become 0 and an empty string.
 */
package com.galvano.platform.account.model.common;

import org.json.JSONObject;

/**
 * The server's error object: {"errorCode": int, "errorType": String}.
 */
public class JoypleAPIError {
    private final int mErrorCode;
    private final String mErrorType;

    /**
     * error must not be null; JoypleObject builds this only when "error" is an object.
     */
    public JoypleAPIError(JSONObject error) {
        mErrorCode = error.optInt("errorCode");
        mErrorType = error.optString("errorType");
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorType() {
        return mErrorType;
    }
}
