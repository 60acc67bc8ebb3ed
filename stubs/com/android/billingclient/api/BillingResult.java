/*
 * Stand-in for the Play Billing client library (com.android.billingclient 2.x); see BillingClient
 * for the whole stand-in.
 */
package com.android.billingclient.api;

/** The response code: 0 OK, 1 user cancelled, 4 unavailable, 7 owned, 8 not owned. */
public class BillingResult {
    private final int mCode;

    BillingResult(int code) {
        mCode = code;
    }

    public int getResponseCode() {
        return mCode;
    }
}
