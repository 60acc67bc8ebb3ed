package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.billing.model.RestoreItemInfo;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;

import java.util.List;

public class JoypleBillingImpl {

    private static final class JoypleBillingImplHolder {
        private static final JoypleBillingImpl INSTANCE = new JoypleBillingImpl();
    }

    public static JoypleBillingImpl GetInstance() {
        return JoypleBillingImplHolder.INSTANCE;
    }

    // The store service lands with the billing issue; until then every call fails naming it.
    private static <T> JoypleResult<T> notJoined(String method) {
        return JoypleResult.GetFailResult(-500, "JoypleBillingImpl." + method + ": store service not joined yet");
    }

    public void init(Activity activity, IJoypleResultCallback<Void> callback) {
        callback.onResult(JoypleBillingImpl.<Void>notJoined("init"));
    }

    public void restoreItems(Activity activity, IJoypleResultCallback<RestoreItemInfo> callback) {
        callback.onResult(JoypleBillingImpl.<RestoreItemInfo>notJoined("restoreItems"));
    }

    public void restoreItemsWithHistory(Activity activity, IJoypleResultCallback<RestoreItemInfo> callback) {
        callback.onResult(JoypleBillingImpl.<RestoreItemInfo>notJoined("restoreItemsWithHistory"));
    }

    public void queryInventory(boolean isQueryItemDetailInfo, List<String> skuList, IJoypleResultCallback<List<AItemInfo>> callback) {
        callback.onResult(JoypleBillingImpl.<List<AItemInfo>>notJoined("queryInventory"));
    }

    public void buyItem(Activity activity, boolean isSubscribe, String itemId, int mall, String productSet, String transactionId, IJoypleResultCallback<String> callback) {
        callback.onResult(JoypleBillingImpl.<String>notJoined("buyItem"));
    }

    public void buyItemWithExternalPurchase(Activity activity, String transactionId, String productSet, IJoypleResultCallback<String> callback) {
        callback.onResult(JoypleBillingImpl.<String>notJoined("buyItemWithExternalPurchase"));
    }

    /**
     * True when the result belonged to a purchase.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
