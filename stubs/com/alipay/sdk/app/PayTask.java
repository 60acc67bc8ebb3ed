/*
 * Stand-in for the Alipay payment SDK, which can't be had here; see
 * com.galvano.stub.store.StandInStore. Alipay sells what the bill server lists in the market
 * info, so it holds no products of its own; it needs the app id from that market info.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import com.galvano.stub.store.StandInStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class PayTask extends StandInStore {
    public PayTask(Activity activity, String appId) {
        super("alipay", appId);
    }

    @Override
    protected List<JSONObject> products() {
        return Collections.emptyList();
    }

    @Override
    protected String productId(JSONObject product) {
        return product.optString("productId");
    }

    @Override
    protected JSONObject purchase(String productId, String orderId, String token, String developerPayload) throws JSONException {
        return json("orderId", orderId, "productId", productId, "purchaseTime", System.currentTimeMillis(),
                "token", token, "developerPayload", developerPayload);
    }
}
