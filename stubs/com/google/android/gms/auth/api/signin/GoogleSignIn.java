/*
 * Stand-in for Google Sign-In (play-services-auth), which can't be had here. The sign-in intent
 * opens the stand-in screen where the person confirms an account (or cancels); the account last
 * signed in on this device is remembered for silent sign-in until signOut.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.galvano.stub.signin.LocalAccount;
import com.galvano.stub.signin.StandInScreen;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String EXTRA_ID_TOKEN = "google_sign_in_id_token";

    /** The account signed in on this device, or null. */
    static volatile LocalAccount sSignedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity.getApplicationContext(), options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(StandInScreen.EXTRA_ACCOUNT);
        if (name == null) {
            return Tasks.forException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        if (name.isEmpty()) {
            return Tasks.forException(new ApiException(12500));
        }
        LocalAccount account = LocalAccount.of(LocalAccount.GOOGLE, name);
        sSignedIn = account;
        return Tasks.forResult(new GoogleSignInAccount(account, data.getBooleanExtra(EXTRA_ID_TOKEN, false)));
    }
}
