/*
 * Stand-in for the Play Billing client library (com.android.billingclient 2.x); see BillingClient
 * for the whole stand-in.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A purchase, read from its JSON: the order id is "" for a promotion; the state is 1 purchased,
 * 2 pending.
 */
public class Purchase {
    private final String mJson;
    final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        mJson = originalJson;
        json = new JSONObject(originalJson);
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public String getOriginalJson() {
        return mJson;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + mJson;
    }

    public static class PurchasesResult {
        private final int mCode;
        private final List<Purchase> mPurchases;

        PurchasesResult(int code, List<Purchase> purchases) {
            mCode = code;
            mPurchases = purchases;
        }

        public int getResponseCode() {
            return mCode;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchases;
        }
    }
}
