/*
 * Stand-in for Google Sign-In's account (play-services-auth), which can't be had here: a local
 * account (LocalAccount) with the ID token only when the options asked for one.
 */
package com.google.android.gms.auth.api.signin;

import com.galvano.stub.signin.LocalAccount;

public class GoogleSignInAccount {
    final LocalAccount account;
    private final boolean mWithIdToken;

    GoogleSignInAccount(LocalAccount account, boolean withIdToken) {
        this.account = account;
        mWithIdToken = withIdToken;
    }

    public String getId() {
        return account.id;
    }

    public String getIdToken() {
        return mWithIdToken ? account.token : null;
    }

    public String getDisplayName() {
        return account.name;
    }
}
