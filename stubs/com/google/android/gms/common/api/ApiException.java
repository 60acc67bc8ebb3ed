/*
 * Stand-in for Google Play services' ApiException (play-services-base), which can't be had here:
 * a failure with a status code.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int mStatusCode;

    public ApiException(int statusCode) {
        super(statusCode + ": ");
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
