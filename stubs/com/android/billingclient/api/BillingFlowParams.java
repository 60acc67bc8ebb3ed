/*
 * Stand-in for the Play Billing client library (com.android.billingclient 2.x); see BillingClient
 * for the whole stand-in.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    final SkuDetails sku;

    private BillingFlowParams(SkuDetails sku) {
        this.sku = sku;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails mSku;

        public Builder setSkuDetails(SkuDetails sku) {
            mSku = sku;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(mSku);
        }
    }
}
