/*
 * Stand-in for the Facebook cloud-play in-app purchase library (facebook-gamingservices), which
 * can't be had here; see com.galvano.stub.store.StandInStore. Products and purchases use
 * Facebook's field names (productID, paymentID, purchaseToken, signedRequest).
 */
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;

import com.galvano.stub.store.StandInStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class InAppPurchaseLibrary extends StandInStore {
    public InAppPurchaseLibrary(Context context) {
        super("facebook", context.getPackageName());
    }

    @Override
    protected List<JSONObject> products() throws JSONException {
        return Arrays.asList(
                json("productID", "gem_100", "title", "100 Gems", "description", "100 Gems", "price", "$0.99",
                        "priceCurrencyCode", "USD", "imageURI", ""),
                json("productID", "gem_500", "title", "500 Gems", "description", "500 Gems", "price", "$4.99",
                        "priceCurrencyCode", "USD", "imageURI", ""));
    }

    @Override
    protected String productId(JSONObject product) {
        return product.optString("productID");
    }

    @Override
    protected JSONObject purchase(String productId, String orderId, String token, String developerPayload) throws JSONException {
        return json("paymentID", orderId, "productID", productId, "purchaseTime", String.valueOf(System.currentTimeMillis()),
                "purchaseToken", token, "signedRequest", "signed." + token, "developerPayload", developerPayload);
    }
}
