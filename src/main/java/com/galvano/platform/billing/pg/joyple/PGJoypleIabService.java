/*
 * Plugs the platform's own PgClient into StoreIabService; it needs no activity or market info to
 * build. Each store operation is forwarded to the client, and answer relays its result code and
 * data list to the base class's StoreCallback as they are. Items are parsed into ItemInfoJoyple
 * from a JSONObject and purchases are built through BillingUtils, the same models the Alipay and
 * MyCard services use.
 */
package com.galvano.platform.billing.pg.joyple;

import android.app.Activity;

import com.galvano.platform.billing.internal.BillingUtils;
import com.galvano.platform.billing.model.item.info.ItemInfoJoyple;
import com.galvano.stub.store.PgClient;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.billing.pg.StoreIabService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform's own payment gateway.
 */
public class PGJoypleIabService extends StoreIabService {
    private final PgClient mClient;

    public PGJoypleIabService() {
        super("PG");
        mClient = new PgClient();
    }

    /**
     * Adapter between the two callback types, created afresh for each request.
     */
    private static PgClient.Callback answer(final StoreCallback callback) {
        return new PgClient.Callback() {
            @Override
            public void onResult(int code, List<String> data) {
                callback.onResult(code, data);
            }
        };
    }

    @Override
    protected void connect(StoreCallback callback) {
        mClient.connect(answer(callback));
    }

    @Override
    protected void disconnect() {
        mClient.disconnect();
    }

    @Override
    protected void queryProducts(List<String> productIds, StoreCallback callback) {
        mClient.queryProducts(productIds, answer(callback));
    }

    @Override
    protected void queryPurchases(StoreCallback callback) {
        mClient.queryPurchases(answer(callback));
    }

    @Override
    protected void launchPurchase(Activity activity, String productId, String developerPayload, StoreCallback callback) {
        mClient.launchPurchase(activity, productId, developerPayload, answer(callback));
    }

    @Override
    protected void consume(String token, StoreCallback callback) {
        mClient.consume(token, answer(callback));
    }

    @Override
    protected AItemInfo createItemInfo(String json) throws JSONException {
        // A malformed string throws JSONException from the parse, before ItemInfoJoyple is built.
        return new ItemInfoJoyple(new JSONObject(json));
    }

    @Override
    protected APurchase createPurchase(ARequestItem requestItem, String json) throws JSONException {
        return BillingUtils.CreateStorePurchase(requestItem, json);
    }
}
