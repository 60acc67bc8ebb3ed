/*
 * Adapts ONE store's v5 PurchaseClient, from the com.gaa.sdk.iap package, to StoreIabService;
 * apart from that client class it works as the v4 service does. The client is created from the
 * activity and the market info's "license_key", falling back to an empty key when the market info
 * is null, and the API version passed in is written to the debug log. Store calls go to the client
 * with answer relaying their results, and JSON strings become ItemInfoOneStore items and
 * PurchaseOneStroe purchases.
 */
package com.galvano.platform.billing.pg.oneStore;

import android.app.Activity;

import com.gaa.sdk.iap.PurchaseClient;
import com.galvano.platform.billing.model.item.info.ItemInfoOneStore;
import com.galvano.platform.billing.model.purchase.PurchaseOneStroe;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.billing.pg.StoreIabService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ONE store (IAP SDK v5); the market info gives the license key.
 */
public class OneStoreIabService_v5 extends StoreIabService {
    private final PurchaseClient mClient;
    private static final String TAG = JoypleUtil.GetClassTagName(OneStoreIabService_v5.class);

    public OneStoreIabService_v5(Activity activity, JSONObject payInfo, int apiVersion) {
        super("ONE store");
        // A null payInfo gives an empty license key, and a missing key does the same through
        // optString.
        mClient = new PurchaseClient(activity, payInfo == null ? "" : payInfo.optString("license_key"));
        JoypleLogger.d(TAG + "api version " + apiVersion);
    }

    /**
     * Relays the client's result code and data list to the StoreCallback as they are.
     */
    private static PurchaseClient.Callback answer(final StoreCallback callback) {
        return new PurchaseClient.Callback() {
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
        return new ItemInfoOneStore(json);
    }

    @Override
    protected APurchase createPurchase(ARequestItem requestItem, String json) throws JSONException {
        // The raw purchase string is handed to the model unparsed, so any JSONException comes from
        // PurchaseOneStroe.
        return new PurchaseOneStroe(requestItem, json);
    }
}
