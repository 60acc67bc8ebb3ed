/*
 * Stand-in for the Play Billing client library (com.android.billingclient 2.x), under the
 * obfuscated names GoogleIabService_v2 calls; see d (BillingClient) for the whole stand-in.
 */
package com.android.billingclient.api;

/** BillingResult: a() is the response code (0 OK, 1 user cancelled, 4 unavailable, 7 owned, 8 not owned). */
public class h {
    private final int mCode;

    h(int code) {
        mCode = code;
    }

    public int a() {
        return mCode;
    }
}
