/*
 * Stand-in for the Amazon Appstore in-app purchasing client, which can't be had here; see
 * com.galvano.stub.store.StandInStore. Products are keyed by sku with a formatted price.
 */
package com.amazon.device.iap;

import android.content.Context;

import com.galvano.stub.store.StandInStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class PurchasingService extends StandInStore {
    public PurchasingService(Context context) {
        super("amazon", context.getPackageName());
    }

    @Override
    protected List<JSONObject> products() throws JSONException {
        // Two fixed products with dollar prices, whereas the Amazon client gets product data from
        // the Appstore.
        return Arrays.asList(
                json("sku", "gem_100", "title", "100 Gems", "description", "100 Gems", "price", "$0.99", "smallIconUrl", ""),
                json("sku", "gem_500", "title", "500 Gems", "description", "500 Gems", "price", "$4.99", "smallIconUrl", ""));
    }

    @Override
    protected String productId(JSONObject product) {
        return product.optString("sku");
    }

    @Override
    protected JSONObject purchase(String productId, String orderId, String token, String developerPayload) throws JSONException {
        return json("orderId", orderId, "productId", productId, "purchaseTime", System.currentTimeMillis(),
                "token", token, "developerPayload", developerPayload);
    }
}
