/*
 * Stand-in for the Play Billing client library (com.android.billingclient 2.x); see BillingClient
 * for the whole stand-in.
 */
package com.android.billingclient.api;

public class ConsumeParams {
    final String token;

    private ConsumeParams(String token) {
        this.token = token;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String mToken;

        public Builder setPurchaseToken(String token) {
            mToken = token;
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(mToken);
        }
    }
}
