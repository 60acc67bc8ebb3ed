/*
 * Stand-in for the Facebook SDK's FacebookRequestError (facebook-core), which can't be had here.
 */
package com.facebook;

public final class FacebookRequestError {
    private final String mMessage;

    FacebookRequestError(String message) {
        mMessage = message;
    }

    public String getErrorMessage() {
        return mMessage;
    }

    public FacebookException getException() {
        return new FacebookException(mMessage);
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: " + mMessage + "}";
    }
}
