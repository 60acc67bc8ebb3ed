package com.galvano.platform.billing.pg.oneStore;

import android.app.Activity;
import android.content.Intent;

import com.gaa.sdk.iap.PurchaseClient;
import com.galvano.platform.billing.model.item.info.ItemInfoOneStore;
import com.galvano.platform.billing.model.purchase.PurchaseOneStroe;
import com.galvano.platform.billing.model.IabInventory;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ONE store (IAP SDK v5); the market info gives the license key.
 */
public class OneStoreIabService_v5 implements IIabService {
    private static final String TAG = JoypleUtil.GetClassTagName(OneStoreIabService_v5.class);

    private final PurchaseClient mClient;
    private boolean mInitialized;

    public OneStoreIabService_v5(Activity activity, JSONObject payInfo, int apiVersion) {
        mClient = new PurchaseClient(activity, payInfo == null ? "" : payInfo.optString("license_key"));
        JoypleLogger.d(TAG + "api version " + apiVersion);
    }

    private static <T> JoypleResult<T> storeError(int code) {
        return JoypleResult.GetFailResult(code, "ONE store Error ( " + code + " )");
    }

    @Override
    public void startIabService(final IJoypleResultCallback<Void> callback) {
        mClient.connect(new PurchaseClient.Callback() {
            @Override
            public void onResult(int code, List<String> data) {
                mInitialized = code == 0;
                callback.onResult(mInitialized ? JoypleResult.<Void>GetSuccessResult() : OneStoreIabService_v5.<Void>storeError(code));
            }
        });
    }

    @Override
    public boolean isIabServiceInitialized() {
        return mInitialized;
    }

    @Override
    public void stopIabService() {
        mClient.disconnect();
        mInitialized = false;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void requestItemDetails(boolean isSubscription, List<String> productIds, final IJoypleResultCallback<List<AItemInfo>> callback) {
        mClient.queryProducts(productIds, new PurchaseClient.Callback() {
            @Override
            public void onResult(int code, List<String> data) {
                if (code != 0) {
                    callback.onResult(OneStoreIabService_v5.<List<AItemInfo>>storeError(code));
                    return;
                }
                List<AItemInfo> items = new ArrayList<AItemInfo>();
                for (String json : data) {
                    try {
                        items.add(new ItemInfoOneStore(json));
                    } catch (JSONException e) {
                        JoypleLogger.e(TAG + "product unreadable: " + json);
                    }
                }
                callback.onResult(JoypleResult.GetSuccessResult(items));
            }
        });
    }

    @Override
    public void requestPurchase(final IJoypleResultCallback<IabInventory> callback) {
        mClient.queryPurchases(new PurchaseClient.Callback() {
            @Override
            public void onResult(int code, List<String> data) {
                if (code != 0) {
                    callback.onResult(OneStoreIabService_v5.<IabInventory>storeError(code));
                    return;
                }
                IabInventory inventory = new IabInventory();
                for (String json : data) {
                    try {
                        inventory.addPurchase(new PurchaseOneStroe(null, json));
                    } catch (JSONException e) {
                        JoypleLogger.e(TAG + "purchase unreadable: " + json);
                    }
                }
                callback.onResult(JoypleResult.GetSuccessResult(inventory));
            }
        });
    }

    @Override
    public void buyItem(Activity activity, final ARequestItem requestItem, JSONObject param, final IJoypleResultCallback<APurchase> callback) {
        mClient.launchPurchase(activity, requestItem.getProductId(), requestItem.getPGDeveloperPayload(), new PurchaseClient.Callback() {
            @Override
            public void onResult(int code, List<String> data) {
                if (code != 0) {
                    callback.onResult(OneStoreIabService_v5.<APurchase>storeError(code));
                    return;
                }
                try {
                    String json = data.get(0);
                    callback.onResult(JoypleResult.<APurchase>GetSuccessResult(new PurchaseOneStroe(requestItem, json)));
                } catch (JSONException e) {
                    callback.onResult(JoypleResult.<APurchase>GetFailResult(-3502, "Failed to parse purchase data."));
                }
            }
        });
    }

    @Override
    public void consume(APurchase purchase, final IJoypleResultCallback<Void> callback) {
        mClient.consume(purchase.getToken(), new PurchaseClient.Callback() {
            @Override
            public void onResult(int code, List<String> data) {
                if (callback != null) {
                    callback.onResult(code == 0 ? JoypleResult.<Void>GetSuccessResult() : OneStoreIabService_v5.<Void>storeError(code));
                }
            }
        });
    }

    /**
     * Only Google Play holds purchases made outside the game.
     */
    @Override
    public void buyItemWithExternalPayment(String productId, String userKey, String customId, IJoypleResultCallback<APurchase> callback) {
        callback.onResult(JoypleResult.<APurchase>GetFailResult(-3523, "No external billing list"));
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
