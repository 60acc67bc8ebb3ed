/*
 * Stand-in for the Play Billing client library (com.android.billingclient 2.x), under the
 * obfuscated names GoogleIabService_v2 calls; see d (BillingClient) for the whole stand-in.
 */
package com.android.billingclient.api;

/** ConsumeParams; c() gives its builder (a(token), a() = build). */
public class j {
    final String token;

    private j(String token) {
        this.token = token;
    }

    public static a_2 c() {
        return new a_2();
    }

    public static class a_2 {
        private String mToken;

        public a_2 a(String token) {
            mToken = token;
            return this;
        }

        public j a() {
            return new j(mToken);
        }
    }
}
