package com.galvano.platform.billing.pg;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.billing.model.IabInventory;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.common.core.IJoypleResultCallback;

import java.util.List;

import org.json.JSONObject;

/**
 * One store's billing back end, created per market by BillingUtils.CreateIabServe.
 */
public interface IIabService {
    void startIabService(IJoypleResultCallback<Void> callback);

    boolean isIabServiceInitialized();

    void stopIabService();

    /**
     * True when the result belonged to this store's purchase screen.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void requestItemDetails(boolean isSubscription, List<String> productIds, IJoypleResultCallback<List<AItemInfo>> callback);

    /**
     * The store's purchases not yet consumed.
     */
    void requestPurchase(IJoypleResultCallback<IabInventory> callback);

    /**
     * param is the /pay/key result the item's payment key came from.
     */
    void buyItem(Activity activity, ARequestItem requestItem, JSONObject param, IJoypleResultCallback<APurchase> callback);

    void consume(APurchase purchase, IJoypleResultCallback<Void> callback);

    void buyItemWithExternalPayment(String productId, String userKey, String customId, IJoypleResultCallback<APurchase> callback);

    void onPause();

    void onResume();
}
