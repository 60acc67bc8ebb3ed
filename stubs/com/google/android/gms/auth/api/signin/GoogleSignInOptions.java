/*
 * Stand-in for Google Sign-In's options (play-services-auth), which can't be had here: whether an
 * ID token (for which web client id) and the e-mail are asked for, and whether it is the Play Games
 * sign-in.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null, false);
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(true, null, false);

    final boolean games;
    final String idTokenClientId;
    final boolean email;

    private GoogleSignInOptions(boolean games, String idTokenClientId, boolean email) {
        this.games = games;
        this.idTokenClientId = idTokenClientId;
        this.email = email;
    }

    public static final class Builder {
        private final boolean mGames;
        private String mIdTokenClientId;
        private boolean mEmail;

        public Builder(GoogleSignInOptions options) {
            mGames = options.games;
            mIdTokenClientId = options.idTokenClientId;
            mEmail = options.email;
        }

        public Builder requestIdToken(String serverClientId) {
            mIdTokenClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            mEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mGames, mIdTokenClientId, mEmail);
        }
    }
}
