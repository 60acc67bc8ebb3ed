/*
 * Stand-in for the platform's own payment gateway client, which can't be had here; see
 * StandInStore. Its products carry a default name, currency and a price per publication.
 */
package com.galvano.stub.store;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class PgClient extends StandInStore {
    public PgClient() {
        super("pg", "pg");
    }

    @Override
    protected List<JSONObject> products() throws JSONException {
        return Arrays.asList(product("gem_100", "100 Gems", "1100"), product("gem_500", "500 Gems", "5500"));
    }

    private static JSONObject product(String id, String name, String price) throws JSONException {
        return json("productId", id, "defaultProductName", name, "defaultProductDescription", name,
                "defaultCurrency", "KRW", "publications", new JSONArray().put(json("productPrice", price)));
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
