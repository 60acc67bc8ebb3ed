/*
 * Stand-in for the Play Billing client library (com.android.billingclient 2.x), under the
 * obfuscated names GoogleIabService_v2 calls; see d (BillingClient) for the whole stand-in.
 */
package com.android.billingclient.api;

/** AcknowledgePurchaseParams; c() gives its builder (a = token, b = developer payload, a() = build). */
public class a_2 {
    final String token;
    final String payload;

    private a_2(String token, String payload) {
        this.token = token;
        this.payload = payload;
    }

    public static a_3 c() {
        return new a_3();
    }

    public static class a_3 {
        private String mToken;
        private String mPayload = "";

        public a_3 a(String token) {
            mToken = token;
            return this;
        }

        public a_3 b(String payload) {
            mPayload = payload;
            return this;
        }

        public a_2 a() {
            return new a_2(mToken, mPayload);
        }
    }
}
