/*
 * Stand-in for the Facebook SDK's LoginResult (facebook-login), which can't be had here.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {
    private final AccessToken mAccessToken;

    LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
