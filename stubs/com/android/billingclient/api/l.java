/*
 * Stand-in for the Play Billing client library (com.android.billingclient 2.x), under the
 * obfuscated names GoogleIabService_v2 calls; see d (BillingClient) for the whole stand-in.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Purchase, read from its JSON: a() orderId ("" for a promotion), b() productId, c() purchaseToken,
 * d() state (1 purchased, 2 pending), e() developerPayload, f() acknowledged, g() the JSON.
 */
public class l {
    private final String mJson;
    final JSONObject json;

    public l(String originalJson, String signature) throws JSONException {
        mJson = originalJson;
        json = new JSONObject(originalJson);
    }

    public String a() {
        return json.optString("orderId");
    }

    public String b() {
        return json.optString("productId");
    }

    public String c() {
        return json.optString("purchaseToken");
    }

    public int d() {
        return json.optInt("purchaseState");
    }

    public String e() {
        return json.optString("developerPayload");
    }

    public boolean f() {
        return json.optBoolean("acknowledged");
    }

    public String g() {
        return mJson;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + mJson;
    }

    /** PurchasesResult: b() response code, c() the purchases. */
    public static class a_2 {
        private final int mCode;
        private final List<l> mPurchases;

        a_2(int code, List<l> purchases) {
            mCode = code;
            mPurchases = purchases;
        }

        public int b() {
            return mCode;
        }

        public List<l> c() {
            return mPurchases;
        }
    }
}
