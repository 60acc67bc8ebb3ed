/*
 * Stand-in for the Play Billing client library (com.android.billingclient 2.x); see BillingClient
 * for the whole stand-in.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    final String token;
    final String payload;

    private AcknowledgePurchaseParams(String token, String payload) {
        this.token = token;
        this.payload = payload;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String mToken;
        private String mPayload = "";

        public Builder setPurchaseToken(String token) {
            mToken = token;
            return this;
        }

        public Builder setDeveloperPayload(String payload) {
            mPayload = payload;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(mToken, mPayload);
        }
    }
}
