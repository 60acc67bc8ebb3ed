/*
 * Turns the IIabService calls into the abstract store operations and maps their answers back into
 * JoypleResult callbacks. Every public call follows the same path: the subclass operation runs,
 * and its StoreCallback receives a code and JSON strings. A non-zero code becomes a failure that
 * carries that code; otherwise each string is parsed by createItemInfo or createPurchase. The only
 * state kept here is the initialized flag, which startIabService sets and stopIabService clears.
 */
package com.galvano.platform.billing.pg;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.billing.model.IabInventory;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the other markets' services share: each store's client connects, lists products and
 * purchases, buys and consumes, answering a code (0 on success) and JSON texts. A subclass hands
 * these calls to its store's client and reads the store's JSON into the models.
 */
public abstract class StoreIabService implements IIabService {
    /**
     * Computed from the runtime class, so log lines name the concrete subclass rather than this
     * base class.
     */
    private final String TAG = JoypleUtil.GetClassTagName(getClass());

    /**
     * Used only to build failure messages in storeError.
     */
    private final String mStoreName;
    /**
     * True only after the latest connect answered code 0; stopIabService resets it.
     */
    private boolean mInitialized;

    /**
     * The answer of one call to a store's client.
     */
    protected interface StoreCallback {
        /**
         * A code of 0 means success; data then holds one JSON text per product or purchase, and
         * for a buy the purchase comes first.
         */
        void onResult(int code, List<String> data);
    }

    protected StoreIabService(String storeName) {
        mStoreName = storeName;
    }

    protected abstract void connect(StoreCallback callback);

    protected abstract void disconnect();

    protected abstract void queryProducts(List<String> productIds, StoreCallback callback);

    protected abstract void queryPurchases(StoreCallback callback);

    protected abstract void launchPurchase(Activity activity, String productId, String developerPayload, StoreCallback callback);

    /**
     * This overload takes the store token; the public consume(APurchase) extracts the token and
     * delegates to it.
     */
    protected abstract void consume(String token, StoreCallback callback);

    protected abstract AItemInfo createItemInfo(String json) throws JSONException;

    /**
     * requestItem is null for a purchase the store still holds.
     */
    protected abstract APurchase createPurchase(ARequestItem requestItem, String json) throws JSONException;

    /**
     * The products of the market info (MyCard, Alipay) that are asked for, as queryProducts answers.
     */
    protected static void queryMarketInfoProducts(JSONObject payInfo, List<String> productIds, StoreCallback callback) {
        List<String> found = new ArrayList<String>();
        JSONArray products = payInfo.optJSONArray("products");
        for (int i = 0; products != null && i < products.length(); i++) {
            // Products whose id was not asked for are dropped, and ids the market info lacks are
            // simply absent. For example, products a and b asked as b and c yield only b.
            if (productIds.contains(products.optJSONObject(i).optString("productId"))) {
                found.add(products.optJSONObject(i).toString());
            }
        }
        // Always answers code 0, so a missing "products" array gives an empty success list.
        callback.onResult(0, found);
    }

    private <T> JoypleResult<T> storeError(int code) {
        // For example, store name MyCard with code 3 gives the message "MyCard Error ( 3 )".
        return JoypleResult.GetFailResult(code, mStoreName + " Error ( " + code + " )");
    }

    @Override
    public void startIabService(final IJoypleResultCallback<Void> callback) {
        connect(new StoreCallback() {
            @Override
            public void onResult(int code, List<String> data) {
                // Any non-zero code leaves the service uninitialized, even if an earlier connect
                // succeeded.
                mInitialized = code == 0;
                callback.onResult(mInitialized ? JoypleResult.<Void>GetSuccessResult() : StoreIabService.this.<Void>storeError(code));
            }
        });
    }

    @Override
    public boolean isIabServiceInitialized() {
        return mInitialized;
    }

    @Override
    public void stopIabService() {
        disconnect();
        mInitialized = false;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false because the base class has no purchase screen of its own; a store that
        // reports through activity results must override this.
        return false;
    }

    @Override
    public void requestItemDetails(boolean isSubscription, List<String> productIds, final IJoypleResultCallback<List<AItemInfo>> callback) {
        queryProducts(productIds, new StoreCallback() {
            @Override
            public void onResult(int code, List<String> data) {
                // On failure the data list is not read, and the store's code is passed on
                // unchanged.
                if (code != 0) {
                    callback.onResult(StoreIabService.this.<List<AItemInfo>>storeError(code));
                    return;
                }
                List<AItemInfo> items = new ArrayList<AItemInfo>();
                for (String json : data) {
                    try {
                        items.add(createItemInfo(json));
                    } catch (JSONException e) {
                        // An unreadable product is logged and skipped, so the success list can be
                        // shorter than productIds, and it can even be empty.
                        JoypleLogger.e(TAG + "product unreadable: " + json);
                    }
                }
                callback.onResult(JoypleResult.GetSuccessResult(items));
            }
        });
    }

    @Override
    public void requestPurchase(final IJoypleResultCallback<IabInventory> callback) {
        queryPurchases(new StoreCallback() {
            @Override
            public void onResult(int code, List<String> data) {
                if (code != 0) {
                    callback.onResult(StoreIabService.this.<IabInventory>storeError(code));
                    return;
                }
                IabInventory inventory = new IabInventory();
                for (String json : data) {
                    try {
                        // The request item is null because a held purchase is not tied to any
                        // request made in this session.
                        inventory.addPurchase(createPurchase(null, json));
                    } catch (JSONException e) {
                        // Skipping keeps the rest of the inventory usable when one entry is bad.
                        JoypleLogger.e(TAG + "purchase unreadable: " + json);
                    }
                }
                callback.onResult(JoypleResult.GetSuccessResult(inventory));
            }
        });
    }

    @Override
    public void buyItem(Activity activity, final ARequestItem requestItem, JSONObject param, final IJoypleResultCallback<APurchase> callback) {
        // The per-market getPGDeveloperPayload string travels to the store with the product id.
        launchPurchase(activity, requestItem.getProductId(), requestItem.getPGDeveloperPayload(), new StoreCallback() {
            @Override
            public void onResult(int code, List<String> data) {
                if (code != 0) {
                    callback.onResult(StoreIabService.this.<APurchase>storeError(code));
                    return;
                }
                try {
                    // Only the first data entry is parsed, and it is bound to the request that
                    // started the buy.
                    callback.onResult(JoypleResult.<APurchase>GetSuccessResult(createPurchase(requestItem, data.get(0))));
                } catch (JSONException e) {
                    // A parse failure is reported under its own fixed code instead of the store's
                    // code.
                    callback.onResult(JoypleResult.<APurchase>GetFailResult(-3502, "Failed to parse purchase data."));
                }
            }
        });
    }

    @Override
    public void consume(APurchase purchase, final IJoypleResultCallback<Void> callback) {
        consume(purchase.getToken(), new StoreCallback() {
            @Override
            public void onResult(int code, List<String> data) {
                // The callback may be null, so a consume can be fired without waiting for its
                // answer.
                if (callback != null) {
                    callback.onResult(code == 0 ? JoypleResult.<Void>GetSuccessResult() : StoreIabService.this.<Void>storeError(code));
                }
            }
        });
    }

    /**
     * Only Google Play holds purchases made outside the game.
     */
    @Override
    public void buyItemWithExternalPayment(String productId, String userKey, String customId, IJoypleResultCallback<APurchase> callback) {
        // Every store built on this class therefore fails external-payment purchases with this
        // fixed code.
        callback.onResult(JoypleResult.<APurchase>GetFailResult(-3523, "No external billing list"));
    }

    /**
     * Pausing needs no work for these stores.
     */
    @Override
    public void onPause() {
    }

    /**
     * Resuming likewise needs no work here.
     */
    @Override
    public void onResume() {
    }
}
