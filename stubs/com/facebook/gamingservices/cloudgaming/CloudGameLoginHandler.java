/*
 * Stand-in for the Facebook SDK's CloudGameLoginHandler (facebook-gamingservices), which can't be
 * had here. On cloud gaming the player is signed in by the cloud's own Facebook session; here
 * that is the SDK's current token, or null when nobody is signed in.
 */
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;

import com.facebook.AccessToken;

public final class CloudGameLoginHandler {
    private CloudGameLoginHandler() {
    }

    public static AccessToken init(Context context) {
        return AccessToken.getCurrentAccessToken();
    }
}
