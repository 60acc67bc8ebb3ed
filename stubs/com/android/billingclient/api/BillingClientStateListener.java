/*
 * Stand-in for the Play Billing client library (com.android.billingclient 2.x); see BillingClient
 * for the whole stand-in.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
