/*
 * Singleton that ties the market's store service to the bill server. init optionally fetches
 * market info first, then starts a new store service, which becomes current only after it reports
 * success. Each purchase, query and restore first checks the current service with
 * CheckDefaultBilling and otherwise fails through its callback. A purchase asks the server for a
 * payment token, runs the store purchase, then saves the receipt; saving also records the order id
 * on the device and consumes non-subscription purchases. Restore saves the receipts of pending
 * store purchases one by one, then adds the server's payment keys known on this device,
 * deduplicated by key.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.billing.internal.BillingUtils;
import com.galvano.platform.billing.internal.LocalPayInfo;
import com.galvano.platform.billing.model.ExternalPurchase;
import com.galvano.platform.billing.model.IabInventory;
import com.galvano.platform.billing.model.RestoreItemInfo;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing behind Joyple.Billing: owns the market's store service, gets a payment key from the bill
 * server before each purchase, saves the receipt there and consumes the purchase after it.
 */
public class JoypleBillingImpl {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleBillingImpl.class);
    /**
     * Field of the server's restore answer that BillingUtils.GetPaymentKeys splits into payment
     * keys.
     */
    private static final String PAYMENT_KEYS_KEY = "payment_keys";

    /**
     * The started store service; null until an init succeeds, which CheckDefaultBilling is given
     * to judge.
     */
    private IIabService mIabService;
    /**
     * Set by init and used as the context for local pay info, so later calls depend on init having
     * run.
     */
    private Activity mActivity;

    /**
     * Holder idiom: the instance is created on the first GetInstance call.
     */
    private static final class JoypleBillingImplHolder {
        private static final JoypleBillingImpl INSTANCE = new JoypleBillingImpl();
    }

    public static JoypleBillingImpl GetInstance() {
        return JoypleBillingImplHolder.INSTANCE;
    }

    /**
     * Markets that need it get their market info from /pay/init first. The new store service
     * replaces the old one only once it started.
     */
    public void init(final Activity activity, final IJoypleResultCallback<Void> callback) {
        mActivity = activity;
        // Markets that need no market info skip the server call and pass null as marketInfo.
        if (!JoypleGameInfoManager.GetInstance().getMarket().isRequiredMarketInfo()) {
            startIabService(activity, null, callback);
            return;
        }

        JoypleIabAPI.requestPaymentMarketInfo(new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    // The failure is passed on with the new type; no service is created, so the
                    // current one stays.
                    callback.onResult(JoypleResult.<Void>GetFailResult(result));
                    return;
                }
                startIabService(activity, result.getContent(), callback);
            }
        });
    }

    private void startIabService(Activity activity, JSONObject marketInfo, final IJoypleResultCallback<Void> callback) {
        final IIabService iabService = BillingUtils.CreateIabServe(activity, marketInfo);
        // The new service is checked before it starts; on failure the callback gets that result
        // and mIabService is untouched.
        JoypleResult<Void> check = BillingUtils.CheckDefaultBilling(iabService);
        if (!check.isSuccess()) {
            callback.onResult(check);
            return;
        }

        iabService.startIabService(new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (result.isSuccess()) {
                    // The identity check keeps a service from stopping itself if the same instance
                    // comes back; any other previous service is stopped.
                    if (mIabService != null && mIabService != iabService) {
                        mIabService.stopIabService();
                    }
                    mIabService = iabService;
                }
                // The callback sees the start result either way; on failure mIabService keeps its
                // previous value.
                callback.onResult(result);
            }
        });
    }

    public void restoreItems(Activity activity, IJoypleResultCallback<RestoreItemInfo> callback) {
        restore(false, callback);
    }

    public void restoreItemsWithHistory(Activity activity, IJoypleResultCallback<RestoreItemInfo> callback) {
        restore(true, callback);
    }

    /**
     * Saves the receipts of the store's unfinished purchases, then asks the bill server for the
     * payment keys to restore (/pay/fail/restore, or /pay/purchase-history/restore with the store's
     * purchases); those kept on this device are given back with their order ids.
     */
    private void restore(final boolean withHistory, final IJoypleResultCallback<RestoreItemInfo> callback) {
        JoypleResult<Void> check = BillingUtils.CheckDefaultBilling(mIabService);
        if (!check.isSuccess()) {
            callback.onResult(JoypleResult.<RestoreItemInfo>GetFailResult(check));
            return;
        }

        // Read once before the asynchronous chain, so the whole restore uses the user signed in
        // when it began.
        final String userKey = Profile.getLoginUserKey();
        mIabService.requestPurchase(new IJoypleResultCallback<IabInventory>() {
            @Override
            public void onResult(JoypleResult<IabInventory> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.<RestoreItemInfo>GetFailResult(result));
                    return;
                }

                final IabInventory inventory = result.getContent();
                final JSONArray restoreItems = new JSONArray();
                final Set<String> paymentKeys = new HashSet<String>();
                // A copy of the purchase list is walked by index. restoreItems and paymentKeys are
                // filled in both stages, so a key already added from a saved receipt is not added
                // again from the server's list.
                saveReceipts(new ArrayList<APurchase>(inventory.getPurchases()), 0, restoreItems, paymentKeys, new Runnable() {
                    @Override
                    public void run() {
                        IJoypleResultCallback<JSONObject> serverRestore = new IJoypleResultCallback<JSONObject>() {
                            @Override
                            public void onResult(JoypleResult<JSONObject> result) {
                                if (!result.isSuccess()) {
                                    callback.onResult(JoypleResult.<RestoreItemInfo>GetFailResult(result));
                                    return;
                                }
                                // Server keys are restored only when this device has local pay
                                // info for them. For example, server keys A and B with only A
                                // stored locally add one item, and none if A was already added
                                // from a receipt.
                                for (String paymentKey : BillingUtils.GetPaymentKeys(result.getContent().optString(PAYMENT_KEYS_KEY))) {
                                    LocalPayInfo payInfo = BillingUtils.GetLocalPayInfo(mActivity, paymentKey);
                                    if (payInfo != null && paymentKeys.add(paymentKey)) {
                                        restoreItems.put(payInfoJson(paymentKey, payInfo.getOrderId()));
                                    }
                                }
                                // Failed receipt saves do not fail the restore; only the store
                                // query or the server call can.
                                callback.onResult(JoypleResult.GetSuccessResult(restoreItemInfo(restoreItems, inventory)));
                            }
                        };

                        if (withHistory) {
                            // The history variant sends the product id, order id and token of each
                            // store purchase as a JSON array string.
                            JoypleIabAPI.requestPurchaseHistoryRestore(userKey, purchasesJson(inventory.getPurchases()).toString(), serverRestore);
                        } else {
                            JoypleIabAPI.requestPaymentFailRestore(userKey, serverRestore);
                        }
                    }
                });
            }
        });
    }

    /**
     * One receipt after the other; a purchase whose receipt is saved counts as restored.
     */
    private void saveReceipts(final List<APurchase> purchases, final int index, final JSONArray restoreItems,
                              final Set<String> paymentKeys, final Runnable done) {
        // Base case: every purchase is handled, so done runs; with an empty inventory it runs at
        // once.
        if (index >= purchases.size()) {
            done.run();
            return;
        }

        final APurchase purchase = purchases.get(index);
        saveReceipt(purchase, new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                // A failed save is skipped and the walk goes on; the set add keeps each payment
                // key to one entry.
                if (result.isSuccess() && paymentKeys.add(purchase.getPaymentKey())) {
                    restoreItems.put(payInfoJson(purchase.getPaymentKey(), purchase.getOrderId()));
                }
                // The next step starts inside the callback, so saves run strictly one after the
                // other, never in parallel.
                saveReceipts(purchases, index + 1, restoreItems, paymentKeys, done);
            }
        });
    }

    /**
     * Keeps the order id for the payment key on the device, then saves the receipt. The purchase is
     * consumed (subscriptions are not) once the server has the receipt or answers a consume code.
     */
    private void saveReceipt(final APurchase purchase, final IJoypleResultCallback<JSONObject> callback) {
        // Stored before the server call, so the order id stays on the device even if the save
        // fails, and a later restore can match the key.
        BillingUtils.SaveLocalPayInfo(mActivity, purchase.getPaymentKey(), purchase.getOrderId());
        // Captured now, so consume reaches the service that made the purchase even if init
        // replaces mIabService in the meantime.
        final IIabService iabService = mIabService;
        JoypleIabAPI.requestSaveReceipt(purchase, new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                JoypleLogger.d(TAG + "save receipt " + purchase.getPaymentKey() + " : " + result.isSuccess() + " " + result.getErrorCode());
                // Error codes that IsConsume accepts still consume; subscriptions are never
                // consumed here, and consume's own result is not awaited (null callback).
                if ((result.isSuccess() || BillingUtils.IsConsume(result.getErrorCode())) && !purchase.isSubScription()) {
                    iabService.consume(purchase, null);
                }
                callback.onResult(result);
            }
        });
    }

    /**
     * org.json's put removes a key given null, so a null order id leaves "order_id" out of the
     * object.
     */
    private static JSONObject payInfoJson(String paymentKey, String orderId) {
        JSONObject json = new JSONObject();
        try {
            json.put("payment_key", paymentKey).put("order_id", orderId);
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * As in payInfoJson, a null field is simply absent from its entry.
     */
    private static JSONArray purchasesJson(List<APurchase> purchases) {
        JSONArray array = new JSONArray();
        for (APurchase purchase : purchases) {
            try {
                array.put(new JSONObject()
                        .put("product_id", purchase.getProductId())
                        .put("order_id", purchase.getOrderId())
                        .put("receipt", purchase.getToken()));
            } catch (JSONException e) {
            }
        }
        return array;
    }

    /**
     * {restore_items: [{payment_key, order_id}], external_purchases: [{purchase_type, product_id, item_type}]}
     */
    private static RestoreItemInfo restoreItemInfo(JSONArray restoreItems, IabInventory inventory) {
        // External purchases come from the store inventory of this restore, not from the server.
        JSONArray externalPurchases = new JSONArray();
        for (ExternalPurchase externalPurchase : inventory.getExternalPurchases()) {
            externalPurchases.put(externalPurchase.getInfoJson());
        }
        JSONObject json = new JSONObject();
        try {
            json.put("restore_items", restoreItems).put("external_purchases", externalPurchases);
        } catch (JSONException e) {
        }
        return new RestoreItemInfo(json);
    }

    /**
     * Hands the callback straight to the store service, so the result and its errors are the
     * service's own.
     */
    public void queryInventory(boolean isSubscription, List<String> skuList, IJoypleResultCallback<List<AItemInfo>> callback) {
        JoypleResult<Void> check = BillingUtils.CheckDefaultBilling(mIabService);
        if (!check.isSuccess()) {
            callback.onResult(JoypleResult.<List<AItemInfo>>GetFailResult(check));
            return;
        }
        mIabService.requestItemDetails(isSubscription, skuList, callback);
    }

    /**
     * Single-product form: wraps productId in a one-element list.
     */
    public void queryInventory(boolean isSubscription, String productId, IJoypleResultCallback<List<AItemInfo>> callback) {
        List<String> skuList = new ArrayList<String>();
        skuList.add(productId);
        queryInventory(isSubscription, skuList, callback);
    }

    /**
     * mall and productSet are the item's price and name; transactionId is the game's developer
     * payload. The callback gets the payment key once the receipt is saved.
     */
    public void buyItem(final Activity activity, boolean isSubscribe, String itemId, int mall, String productSet, String transactionId, final IJoypleResultCallback<String> callback) {
        JoypleResult<Void> check = BillingUtils.CheckDefaultBilling(mIabService);
        if (!check.isSuccess()) {
            callback.onResult(JoypleResult.<String>GetFailResult(check));
            return;
        }

        // createInAppItem validates the item; on failure its response code and message are
        // reported, and no server call is made.
        final ARequestItem requestItem = ARequestItem.createInAppItem(Profile.getLoginUserKey(), isSubscribe, itemId, mall, productSet, transactionId);
        ARequestItem.InAppItemResult createResult = requestItem.getCreateResult();
        if (!createResult.isSuccess()) {
            callback.onResult(JoypleResult.<String>GetFailResult(createResult.getResponse(), createResult.getMessage()));
            return;
        }

        // Captured so the purchase, and the consume in saveReceipt, use the service current at
        // this call even if init swaps it during the server round trip.
        final IIabService iabService = mIabService;
        JoypleIabAPI.requestPaymentIabToken(requestItem, new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.<String>GetFailResult(result));
                    return;
                }

                // The server's payment token answer is passed to the store purchase along with the
                // request item.
                iabService.buyItem(activity, requestItem, result.getContent(), new IJoypleResultCallback<APurchase>() {
                    @Override
                    public void onResult(JoypleResult<APurchase> result) {
                        if (!result.isSuccess()) {
                            callback.onResult(JoypleResult.<String>GetFailResult(result));
                            return;
                        }

                        saveReceipt(result.getContent(), new IJoypleResultCallback<JSONObject>() {
                            @Override
                            public void onResult(JoypleResult<JSONObject> result) {
                                if (!result.isSuccess()) {
                                    callback.onResult(JoypleResult.<String>GetFailResult(result));
                                    return;
                                }
                                // The payment key returned comes from the request item, not from
                                // the store's purchase.
                                callback.onResult(JoypleResult.GetSuccessResult(requestItem.getPaymentKey()));
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Buys a product the store already holds for the player (a promotion code seen at restore).
     */
    public void buyItemWithExternalPurchase(Activity activity, String productId, String developerPayload, final IJoypleResultCallback<String> callback) {
        JoypleResult<Void> check = BillingUtils.CheckDefaultBilling(mIabService);
        if (!check.isSuccess()) {
            callback.onResult(JoypleResult.<String>GetFailResult(check));
            return;
        }

        // No payment token request and no receipt save here; the payment key comes from the
        // store's purchase.
        mIabService.buyItemWithExternalPayment(productId, Profile.getLoginUserKey(), developerPayload, new IJoypleResultCallback<APurchase>() {
            @Override
            public void onResult(JoypleResult<APurchase> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.<String>GetFailResult(result));
                    return;
                }
                callback.onResult(JoypleResult.GetSuccessResult(result.getContent().getPaymentKey()));
            }
        });
    }

    /**
     * True when the result belonged to a purchase.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False while no service exists, so the caller can route the result elsewhere.
        return mIabService != null && mIabService.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lifecycle calls reach the store service only once one exists; before init they do nothing.
     */
    public void onResume() {
        if (mIabService != null) {
            mIabService.onResume();
        }
    }

    public void onPause() {
        if (mIabService != null) {
            mIabService.onPause();
        }
    }
}
