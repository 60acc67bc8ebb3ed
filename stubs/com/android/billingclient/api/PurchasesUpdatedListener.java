/*
 * Stand-in for the Play Billing client library (com.android.billingclient 2.x); see BillingClient
 * for the whole stand-in.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
