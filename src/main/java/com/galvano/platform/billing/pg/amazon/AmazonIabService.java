/*
 * Connects the Amazon Appstore's PurchasingService client to the StoreIabService contract.
 * Connect, disconnect, product and purchase queries, purchase launch and consume each go straight
 * to the client, and answer relays its (code, data) results to the base class's StoreCallback as
 * they are. The client is created once from the activity and kept for the service's life. Item
 * info is built from the raw JSON string, and purchases come from the shared BillingUtils helper.
 */
package com.galvano.platform.billing.pg.amazon;

import android.app.Activity;

import com.amazon.device.iap.PurchasingService;
import com.galvano.platform.billing.internal.BillingUtils;
import com.galvano.platform.billing.model.item.info.ItemInfoAmazon;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.billing.pg.StoreIabService;

import java.util.List;

import org.json.JSONException;

/**
 * The Amazon Appstore.
 */
public class AmazonIabService extends StoreIabService {
    private final PurchasingService mClient;

    public AmazonIabService(Activity activity) {
        super("Amazon");
        mClient = new PurchasingService(activity);
    }

    /**
     * Adapter between the two callback types; nothing is filtered or translated on the way.
     */
    private static PurchasingService.Callback answer(final StoreCallback callback) {
        return new PurchasingService.Callback() {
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
        // ItemInfoAmazon takes the string itself, unlike the Alipay, PG and MyCard services, which
        // parse it into a JSONObject first.
        return new ItemInfoAmazon(json);
    }

    @Override
    protected APurchase createPurchase(ARequestItem requestItem, String json) throws JSONException {
        return BillingUtils.CreateStorePurchase(requestItem, json);
    }
}
