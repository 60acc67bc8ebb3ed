/*
 * Stand-in for the Play Billing client library (com.android.billingclient 2.x), under the
 * obfuscated names GoogleIabService_v2 calls; see d (BillingClient) for the whole stand-in.
 */
package com.android.billingclient.api;

/** BillingFlowParams; j() gives its builder (a(sku details), a() = build). */
public class g {
    final o sku;

    private g(o sku) {
        this.sku = sku;
    }

    public static a j() {
        return new a();
    }

    public static class a {
        private o mSku;

        public a a(o sku) {
            mSku = sku;
            return this;
        }

        public g a() {
            return new g(mSku);
        }
    }
}
