/*
 * Adapts the Alipay PayTask client to the StoreIabService contract. Connect, disconnect, purchase
 * queries, purchase launch and consume are passed to the client, and answer hands the client's
 * (code, data) result to the base class's StoreCallback unchanged. Product queries never reach the
 * client: they are answered from the market-info JSON given at construction, which also supplies
 * the app id the client is built with. Item and purchase JSON strings become ItemInfoJoyple and
 * BillingUtils-built purchase models.
 */
package com.galvano.platform.billing.pg.alipay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.galvano.platform.billing.internal.BillingUtils;
import com.galvano.platform.billing.model.item.info.ItemInfoJoyple;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.billing.pg.StoreIabService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alipay; the market info gives the app id and the products.
 */
public class AlipayIabService extends StoreIabService {
    private final PayTask mClient;
    /**
     * Never null: a null market info is replaced by an empty object, so the optString lookup below
     * and every product query work on a real object.
     */
    private final JSONObject mPayInfo;

    public AlipayIabService(Activity activity, JSONObject payInfo) {
        super("Alipay");
        mPayInfo = payInfo == null ? new JSONObject() : payInfo;
        // A missing "app_id" key yields optString's empty string instead of an exception.
        mClient = new PayTask(activity, mPayInfo.optString("app_id"));
    }

    /**
     * Wraps a StoreCallback in the client's callback type and passes the result code and data list
     * through untouched; each forwarding method below creates its own wrapper.
     */
    private static PayTask.Callback answer(final StoreCallback callback) {
        return new PayTask.Callback() {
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
        // The string is parsed first, so malformed JSON fails with the declared JSONException
        // before any item model is built.
        return new ItemInfoJoyple(new JSONObject(json));
    }

    @Override
    protected APurchase createPurchase(ARequestItem requestItem, String json) throws JSONException {
        return BillingUtils.CreateStorePurchase(requestItem, json);
    }
}
