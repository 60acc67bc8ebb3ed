/*
 * Exposes billing operations to the UE4 native side. Each public method takes a callback id, logs
 * the call and starts the matching Joyple.Billing request. In that request's callback it packs the
 * outcome into a UE4SendObject and sends it back under the same id. Status is 1 on success and 0
 * on failure, and failures carry the result's error code and message. Every call except
 * QueryInventoryItemInfo passes JoypleConfig.UEGameActivity, so that field must be set first.
 */
package com.galvano.platform.ue4.plugin;

import com.galvano.platform.Joyple;
import com.galvano.platform.billing.model.RestoreItemInfo;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.ue4.JoypleConfig;
import com.galvano.platform.ue4.UE4SendObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingPlugin {

    private static final String TAG = JoypleUtil.GetClassTagName(BillingPlugin.class);

    public void Init(final String callbackId) {
        JoypleLogger.v(TAG + "Init ( callbackId : %s)", callbackId);

        Joyple.Billing.Init(JoypleConfig.UEGameActivity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                // On success only status and method name are set, so data and error both arrive as
                // empty objects.
                UE4SendObject.Builder send_obj = new UE4SendObject.Builder(callbackId, result.isSuccess() ? 1 : 0);
                send_obj.methodName("Init(callbackId)").logTag(TAG);

                if (!result.isSuccess()) {
                    send_obj.errorCode(result.getErrorCode());
                    send_obj.errorMessage(result.getErrorMessage());
                }
                send_obj.build().SendUE4Message();
            }
        });
    }

    public void RestoreItems(final String callbackId) {
        JoypleLogger.v(TAG + "RestoreItems ( callbackId : %s )", callbackId);

        Joyple.Billing.RestoreItems(JoypleConfig.UEGameActivity, new IJoypleResultCallback<RestoreItemInfo>() {
            @Override
            public void onResult(JoypleResult<RestoreItemInfo> result) {
                UE4SendObject.Builder send_obj = new UE4SendObject.Builder(callbackId, result.isSuccess() ? 1 : 0);
                send_obj.methodName("RestoreItems(callbackId)").logTag(TAG);

                // The failure path sends and returns at once, so getContent is read only for a
                // successful result.
                if (!result.isSuccess()) {
                    send_obj.errorCode(result.getErrorCode());
                    send_obj.errorMessage(result.getErrorMessage());
                    send_obj.build().SendUE4Message();
                    return;
                }
                // The restore info's JSON becomes result.data as it is.
                send_obj.responseData(result.getContent().getInfoJson());
                send_obj.build().SendUE4Message();
            }
        });
    }

    public void RestoreItemsWithHistory(final String callbackId) {
        JoypleLogger.v(TAG + "RestoreItemsWithHistory ( callbackId : %s )", callbackId);

        Joyple.Billing.RestoreItemsWithHistory(JoypleConfig.UEGameActivity,
                new IJoypleResultCallback<RestoreItemInfo>() {
            @Override
            public void onResult(JoypleResult<RestoreItemInfo> result) {
                // The default builder sets status, method name and the result's error fields in
                // one step. Unlike the other callbacks, it sets no log tag, and any error code of
                // 0 is dropped when the object is built.
                UE4SendObject.Builder send_obj = UE4SendObject.CreateDefaultSendObjectBuilder(
                        callbackId, "RestoreItemsWithHistory(callbackID)", result);
                if (result.isSuccess()) {
                    send_obj.responseData(result.getContent().getInfoJson());
                }
                send_obj.build().SendUE4Message();
            }
        });
    }

    public void QueryInventoryItemInfo(boolean is_subscription, String sku_array, final String callbackId) {
        JoypleLogger.v(TAG + "QueryInventoryItemInfo ( isSubscription : %s, sku_array : %s, callbackId : %s )", is_subscription, sku_array, callbackId);

        // sku_array is a comma-separated list split without trimming. "gem_10,gem_50" gives two
        // ids, while "gem_10, gem_50" keeps the space in " gem_50". An empty string yields one
        // empty id.
        final String[] items_array = sku_array.split(",");
        // The split ids are passed as a new ArrayList copy, and no activity is given for this
        // request.
        Joyple.Billing.QueryInventory(is_subscription, new ArrayList<>(Arrays.asList(items_array)),
                new IJoypleResultCallback<List<AItemInfo>>() {
            @Override
            public void onResult(JoypleResult<List<AItemInfo>> result) {
                UE4SendObject.Builder send_obj = new UE4SendObject.Builder(callbackId, result.isSuccess() ? 1 : 0);
                send_obj.methodName("QueryInventoryItemInfo(callbackId, skus)").logTag(TAG);

                if (!result.isSuccess()) {
                    send_obj.errorCode(result.getErrorCode());
                    send_obj.errorMessage(result.getErrorMessage());
                    send_obj.build().SendUE4Message();
                    return;
                }

                List<AItemInfo> item_info_list = result.getContent();
                // Items are flattened into one object keyed by position. Two items give
                // {"count":2,"item0":{...},"item1":{...}}, so a reader takes count and then item0
                // up to item(count-1).
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("count", item_info_list.size());
                    int idx = 0;
                    for (AItemInfo item_info : item_info_list) {
                        JSONObject item_info_json = item_info.getItemInfo();
                        JoypleLogger.d(TAG + " item json : " + item_info_json.toString());
                        jsonObject.put("item" + (idx++), item_info_json);
                    }
                    send_obj.responseData(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                send_obj.build().SendUE4Message();
            }
        });
    }

    public void BuyItem(boolean is_subscription, String product_id, String develop_payload, final String callbackId) {
        JoypleLogger.v(TAG + "BuyItem ( isSubscription : %s, productId : %s, devlopePayload : %s, callbackId : %s )",
                is_subscription, product_id, develop_payload, callbackId);

        Joyple.Billing.BuyItem(JoypleConfig.UEGameActivity, is_subscription, product_id, develop_payload,
                new IJoypleResultCallback<String>() {
            @Override
            public void onResult(JoypleResult<String> result) {
                UE4SendObject.Builder send_obj = new UE4SendObject.Builder(callbackId, result.isSuccess() ? 1 : 0);
                send_obj.methodName("BuyItem(callbackId, itemInfo)").logTag(TAG);

                // The purchase result string is sent as data.payment_key through the map path of
                // UE4SendObject, giving {"payment_key":"<content>"}.
                if (result.isSuccess()) {
                    Map<String, Object> resData = new HashMap<>();
                    resData.put("payment_key", result.getContent());
                    send_obj.responseData(resData);
                } else {
                    send_obj.errorCode(result.getErrorCode());
                    send_obj.errorMessage(result.getErrorMessage());
                }
                send_obj.build().SendUE4Message();
            }
        });
    }

    public void BuyItemWithExternalPurchase(String product_id, String develop_payload, final String callbackId) {
        JoypleLogger.v(TAG + "BuyItemWithExternalPurchase ( productId : %s, devlopePayload : %s, callbackID : %s )",
                product_id, develop_payload, callbackId);

        // The reply has the same shape as BuyItem's but there is no subscription flag. The
        // method_name sent back is the literal "BuyItemWithExternalPayment(callbackID, itemInfo)"
        // set below.
        Joyple.Billing.BuyItemWithExternalPurchase(JoypleConfig.UEGameActivity, product_id, develop_payload,
                new IJoypleResultCallback<String>() {
            @Override
            public void onResult(JoypleResult<String> result) {
                UE4SendObject.Builder send_obj = new UE4SendObject.Builder(callbackId, result.isSuccess() ? 1 : 0);
                send_obj.methodName("BuyItemWithExternalPayment(callbackID, itemInfo)").logTag(TAG);

                if (result.isSuccess()) {
                    Map<String, Object> resData = new HashMap<>();
                    resData.put("payment_key", result.getContent());
                    send_obj.responseData(resData);
                } else {
                    send_obj.errorCode(result.getErrorCode());
                    send_obj.errorMessage(result.getErrorMessage());
                }
                send_obj.build().SendUE4Message();
            }
        });
    }

}
