/*
 * Client-side failure kinds, each with a fixed negative code and a name.
 */
package com.galvano.platform.account.exception.type;

/**
 * Errors raised on the client side of a request.
 */
public enum JoypleExceptionType {
    /**
     * Response.failed picks INVALID_RESPONSE for a body that was not JSON and NETWORK_UNSTABLE for
     * every other failure.
     */
    NETWORK_UNSTABLE(-400, "NETWORK_UNSTABLE"),
    INVALID_RESPONSE(-500, "INVALID_RESPONSE");

    private final int mErrorCode;
    private final String mErrorMessage;

    JoypleExceptionType(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
