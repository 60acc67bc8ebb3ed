/*
 * Stand-in for the MyCard payment SDK, which can't be had here; see
 * com.galvano.stub.store.StandInStore. MyCard sells what the bill server lists in the market
 * info, so it holds no products of its own; it needs the service id from that market info.
 */
package tw.com.mycard.sdk;

import com.galvano.stub.store.StandInStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class MyCardSDK extends StandInStore {
    public MyCardSDK(String facServiceId) {
        super("mycard", facServiceId);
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
