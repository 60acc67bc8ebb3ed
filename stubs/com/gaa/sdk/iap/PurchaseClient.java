/*
 * Stand-in for the ONE store in-app purchase client (IAP SDK v5), which can't be had here; see
 * com.galvano.stub.store.StandInStore. Prices are in won; purchases carry purchaseId as token.
 */
package com.gaa.sdk.iap;

import android.content.Context;

import com.galvano.stub.store.StandInStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class PurchaseClient extends StandInStore {
    public PurchaseClient(Context context, String licenseKey) {
        this("onestore_v5", context, licenseKey);
    }

    /** The v4 client (com.onestore.iap.api) is the same store under its own name. */
    protected PurchaseClient(String store, Context context, String licenseKey) {
        super(store, licenseKey);
        mPackageName = context.getPackageName();
    }

    private final String mPackageName;

    @Override
    protected List<JSONObject> products() throws JSONException {
        return Arrays.asList(
                json("productId", "gem_100", "title", "100 Gems", "price", 1200),
                json("productId", "gem_500", "title", "500 Gems", "price", 5900));
    }

    @Override
    protected String productId(JSONObject product) {
        return product.optString("productId");
    }

    @Override
    protected JSONObject purchase(String productId, String orderId, String token, String developerPayload) throws JSONException {
        return json("orderId", orderId, "packageName", mPackageName, "productId", productId,
                "purchaseTime", System.currentTimeMillis(), "purchaseId", token, "developerPayload", developerPayload);
    }
}
