/*
 * Keeps the access and refresh tokens in one shared in-memory instance. Every accessor is
 * synchronized, so threads see whole, current values.
 */
package com.galvano.platform.account.core;

/**
 * The session's tokens in memory, for request credentials.
 */
public class TokenManager {
    /**
     * Never null: the setters store "" for null input, and expiresTokens resets both fields to "".
     */
    private String mAccessToken = "";
    private String mRefreshToken = "";

    private static final class TokenManagerHolder {
        static final TokenManager INSTANCE = new TokenManager();
    }

    public static TokenManager getInstance() {
        return TokenManagerHolder.INSTANCE;
    }

    public synchronized void setAccessToken(String accessToken) {
        mAccessToken = accessToken == null ? "" : accessToken;
    }

    public synchronized void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken == null ? "" : refreshToken;
    }

    public synchronized String getAccessToken() {
        return mAccessToken;
    }

    public synchronized String getRefreshToken() {
        return mRefreshToken;
    }

    /**
     * Clears both tokens in one synchronized call, so no reader sees one cleared and the other
     * not.
     */
    public synchronized void expiresTokens() {
        mAccessToken = "";
        mRefreshToken = "";
    }
}
