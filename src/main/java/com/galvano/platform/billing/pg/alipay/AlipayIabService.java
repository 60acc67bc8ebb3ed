package com.galvano.platform.billing.pg.alipay;

import android.app.Activity;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.galvano.platform.billing.internal.BillingUtils;
import com.galvano.platform.billing.model.item.info.ItemInfoJoyple;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alipay; the market info gives the app id and the products.
 */
public class AlipayIabService implements IIabService {
    private static final String TAG = JoypleUtil.GetClassTagName(AlipayIabService.class);

    private final PayTask mClient;
    private final JSONObject mPayInfo;
    private boolean mInitialized;

    public AlipayIabService(Activity activity, JSONObject payInfo) {
        mPayInfo = payInfo == null ? new JSONObject() : payInfo;
        mClient = new PayTask(activity, mPayInfo.optString("app_id"));
    }

    private static <T> JoypleResult<T> storeError(int code) {
        return JoypleResult.GetFailResult(code, "Alipay Error ( " + code + " )");
    }

    @Override
    public void startIabService(final IJoypleResultCallback<Void> callback) {
        mClient.connect(new PayTask.Callback() {
            @Override
            public void onResult(int code, List<String> data) {
                mInitialized = code == 0;
                callback.onResult(mInitialized ? JoypleResult.<Void>GetSuccessResult() : AlipayIabService.<Void>storeError(code));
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

    /**
     * The products are the ones the bill server lists in the market info.
     */
    @Override
    public void requestItemDetails(boolean isSubscription, List<String> productIds, IJoypleResultCallback<List<AItemInfo>> callback) {
        List<AItemInfo> items = new ArrayList<AItemInfo>();
        JSONArray products = mPayInfo.optJSONArray("products");
        for (int i = 0; products != null && i < products.length(); i++) {
            ItemInfoJoyple itemInfo = new ItemInfoJoyple(products.optJSONObject(i));
            if (productIds.contains(itemInfo.getProductId())) {
                items.add(itemInfo);
            }
        }
        callback.onResult(JoypleResult.GetSuccessResult(items));
    }

    @Override
    public void requestPurchase(final IJoypleResultCallback<IabInventory> callback) {
        mClient.queryPurchases(new PayTask.Callback() {
            @Override
            public void onResult(int code, List<String> data) {
                if (code != 0) {
                    callback.onResult(AlipayIabService.<IabInventory>storeError(code));
                    return;
                }
                IabInventory inventory = new IabInventory();
                for (String json : data) {
                    try {
                        inventory.addPurchase(BillingUtils.CreateStorePurchase(null, json));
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
        mClient.launchPurchase(activity, requestItem.getProductId(), requestItem.getPGDeveloperPayload(), new PayTask.Callback() {
            @Override
            public void onResult(int code, List<String> data) {
                if (code != 0) {
                    callback.onResult(AlipayIabService.<APurchase>storeError(code));
                    return;
                }
                try {
                    String json = data.get(0);
                    callback.onResult(JoypleResult.<APurchase>GetSuccessResult(BillingUtils.CreateStorePurchase(requestItem, json)));
                } catch (JSONException e) {
                    callback.onResult(JoypleResult.<APurchase>GetFailResult(-3502, "Failed to parse purchase data."));
                }
            }
        });
    }

    @Override
    public void consume(APurchase purchase, final IJoypleResultCallback<Void> callback) {
        mClient.consume(purchase.getToken(), new PayTask.Callback() {
            @Override
            public void onResult(int code, List<String> data) {
                if (callback != null) {
                    callback.onResult(code == 0 ? JoypleResult.<Void>GetSuccessResult() : AlipayIabService.<Void>storeError(code));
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
