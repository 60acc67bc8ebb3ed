/*
 * Stand-in for the Play Billing client library (com.android.billingclient 2.x), under the
 * obfuscated names GoogleIabService_v2 calls; see d (BillingClient) for the whole stand-in.
 */
package com.android.billingclient.api;

import java.util.List;

/** PurchasesUpdatedListener. */
public interface n {
    void onPurchasesUpdated(h result, List<l> purchases);
}
