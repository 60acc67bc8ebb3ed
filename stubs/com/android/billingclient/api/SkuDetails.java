/*
 * Stand-in for the Play Billing client library (com.android.billingclient 2.x); see BillingClient
 * for the whole stand-in.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String mJson;

    SkuDetails(String json) {
        mJson = json;
    }

    public String getOriginalJson() {
        return mJson;
    }
}
