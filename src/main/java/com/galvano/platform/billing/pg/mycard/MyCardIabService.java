/*
 * Adapts the MyCard SDK to StoreIabService. The SDK is built from the market info's
 * "fac_service_id", and connection, purchase queries, purchases and consumption go through it with
 * results relayed by answer. Product lookups never reach the SDK: they are answered from the same
 * market info through the base class's queryMarketInfoProducts. Items and purchases use the
 * ItemInfoJoyple and BillingUtils models shared with the Alipay and PG services.
 */
package com.galvano.platform.billing.pg.mycard;

import android.app.Activity;

import com.galvano.platform.billing.internal.BillingUtils;
import com.galvano.platform.billing.model.item.info.ItemInfoJoyple;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.billing.pg.StoreIabService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.sdk.MyCardSDK;

/**
 * MyCard; the market info gives the service id and the products.
 */
public class MyCardIabService extends StoreIabService {
    private final MyCardSDK mClient;
    /**
     * Kept after construction because queryProducts reads it on each call; a null argument becomes
     * an empty object, so lookups never meet null.
     */
    private final JSONObject mPayInfo;

    public MyCardIabService(JSONObject payInfo) {
        super("MyCard");
        mPayInfo = payInfo == null ? new JSONObject() : payInfo;
        // A missing "fac_service_id" gives optString's empty string, so the SDK is still
        // constructed.
        mClient = new MyCardSDK(mPayInfo.optString("fac_service_id"));
    }

    /**
     * Turns a StoreCallback into the SDK's callback, passing code and data on unchanged.
     */
    private static MyCardSDK.Callback answer(final StoreCallback callback) {
        return new MyCardSDK.Callback() {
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

    /**
     * The products are the ones the bill server lists in the market info.
     */
    @Override
    protected void queryProducts(List<String> productIds, StoreCallback callback) {
        queryMarketInfoProducts(mPayInfo, productIds, callback);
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
        return new ItemInfoJoyple(new JSONObject(json));
    }

    @Override
    protected APurchase createPurchase(ARequestItem requestItem, String json) throws JSONException {
        return BillingUtils.CreateStorePurchase(requestItem, json);
    }
}
