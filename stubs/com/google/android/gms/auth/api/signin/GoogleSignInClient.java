/*
 * Stand-in for Google Sign-In's client (play-services-auth), which can't be had here.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.galvano.stub.signin.LocalAccount;
import com.galvano.stub.signin.StandInScreen;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Unlike Google's client, sign-in opens a plain screen prefilled with a fixed name, and silent
 * sign-in returns the last local account whatever the options.
 */
public class GoogleSignInClient {
    private final Context mContext;
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        mContext = context;
        mOptions = options;
    }

    public Intent getSignInIntent() {
        String title = mOptions.games ? "Play Games sign-in (stand-in)" : "Google sign-in (stand-in)";
        return StandInScreen.intent(mContext, title, "Choose an account", "player@example.com")
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, mOptions.idTokenClientId != null);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        LocalAccount account = GoogleSignIn.sSignedIn;
        if (account == null) {
            return Tasks.forException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_REQUIRED));
        }
        return Tasks.forResult(new GoogleSignInAccount(account, mOptions.idTokenClientId != null));
    }

    public Task<Void> signOut() {
        GoogleSignIn.sSignedIn = null;
        return Tasks.forResult(null);
    }
}
