/*
 * Stand-in for the Facebook SDK's AccessToken (facebook-core), which can't be had here: the token
 * of a local account (LocalAccount), the permissions granted with it, and the token the SDK holds
 * as current until log-out.
 */
package com.facebook;

import com.galvano.stub.signin.LocalAccount;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static volatile AccessToken sCurrent;

    private final LocalAccount mAccount;
    private final Set<String> mPermissions;
    private final long mExpires;

    public AccessToken(LocalAccount account, Set<String> permissions) {
        mAccount = account;
        mPermissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
        mExpires = System.currentTimeMillis() + LIFETIME_MS;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    public String getUserId() {
        return mAccount.id;
    }

    public String getToken() {
        return mAccount.token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= mExpires;
    }
}
