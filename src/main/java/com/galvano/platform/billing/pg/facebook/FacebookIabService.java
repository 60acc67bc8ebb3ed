/*
 * Bridges the Facebook cloud-gaming InAppPurchaseLibrary to StoreIabService. Every store call is
 * passed to the library with its callback wrapped by answer, which relays the result code and data
 * list untouched. Unlike the Alipay, Amazon, PG and MyCard services, purchases are modelled by
 * PurchaseFacebook instead of coming from BillingUtils. Both item and purchase JSON are parsed
 * into a JSONObject before the model is built.
 */
package com.galvano.platform.billing.pg.facebook;

import android.app.Activity;

import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;
import com.galvano.platform.billing.model.item.info.ItemInfoFacebook;
import com.galvano.platform.billing.model.purchase.PurchaseFacebook;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.billing.pg.StoreIabService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook cloud play.
 */
public class FacebookIabService extends StoreIabService {
    private final InAppPurchaseLibrary mClient;

    public FacebookIabService(Activity activity) {
        super("Facebook");
        mClient = new InAppPurchaseLibrary(activity);
    }

    /**
     * One adapter per request; the wrapped callback receives exactly the code and data the library
     * reports.
     */
    private static InAppPurchaseLibrary.Callback answer(final StoreCallback callback) {
        return new InAppPurchaseLibrary.Callback() {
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
        return new ItemInfoFacebook(new JSONObject(json));
    }

    @Override
    protected APurchase createPurchase(ARequestItem requestItem, String json) throws JSONException {
        // A malformed purchase string fails here with JSONException, before PurchaseFacebook is
        // constructed, and the request item is handed along with the parsed purchase.
        return new PurchaseFacebook(requestItem, new JSONObject(json));
    }
}
