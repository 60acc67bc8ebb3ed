/*
 * Stand-in for the Play Billing client library (com.android.billingclient 2.x), under the
 * obfuscated names GoogleIabService_v2 calls; see d (BillingClient) for the whole stand-in.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** SkuDetailsParams; c() gives its builder (a(list) = skus, a(type) = "inapp"/"subs", a() = build). */
public class p {
    final List<String> skus;
    final String type;

    private p(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static a_2 c() {
        return new a_2();
    }

    public static class a_2 {
        private List<String> mSkus = new ArrayList<>();
        private String mType = "inapp";

        public a_2 a(List<String> skus) {
            mSkus = new ArrayList<>(skus);
            return this;
        }

        public a_2 a(String type) {
            mType = type;
            return this;
        }

        public p a() {
            return new p(mSkus, mType);
        }
    }
}
