/*
 * Stand-in for the ONE store in-app purchase client (IAP SDK v4), which can't be had here: the v5
 * stand-in (com.gaa.sdk.iap.PurchaseClient) under the v4 package and store name.
 */
package com.onestore.iap.api;

import android.content.Context;

public class PurchaseClient extends com.gaa.sdk.iap.PurchaseClient {
    public PurchaseClient(Context context, String licenseKey) {
        super("onestore_v4", context, licenseKey);
    }
}
