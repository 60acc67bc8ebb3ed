/*
 * Sends POST requests to the billing server for market setup, payment keys, failure and history
 * restores, subscription checks and receipt saving, and delivers each outcome to a JoypleResult
 * callback. Every request carries the client secret and market code from the game info manager,
 * and most also carry a user key and a device-info header. The market-info and payment-key calls
 * act on a successful response before passing it on, while the restore and subscription calls hand
 * the handler's result straight to the caller. Receipt saving first collects its parameters from
 * the purchase asynchronously, then posts them on a new thread with up to six attempts and growing
 * delays, and calls back from that thread.
 */
package com.galvano.platform.billing;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.billing.internal.BillingUtils;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.Map;

import org.json.JSONObject;

public class JoypleIabAPI {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleIabAPI.class);

    /**
     * These URLs are built once, when the class is initialized, so the bill server URL must
     * already be set on JoypleServer before this class is first touched; a URL set later is not
     * picked up.
     */
    private static final String GALVANO_BILL_MARKETINFO_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/init";
    private static final String GALVANO_BILL_TOKEN_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/key";
    private static final String GALVANO_BILL_RESTORE_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/fail/restore";
    private static final String GALVANO_BILL_HISTORY_PURCHASE_RESTORE_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/purchase-history/restore";
    private static final String GALVANO_BILL_SUBSCRIPTION_CHECK_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/subscription/check";
    private static final String GALVANO_BILL_SUBSCRIPTION_EXPIRES_CHECK_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/subscription/check-expires";
    private static final String GALVANO_BILL_RECEIPT_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/receipt";

    private static final String MERKET_CODE_KEY = "market_code";
    private static final String CLIENT_SECRET_PARAMETER_KEY = "client_secret";
    private static final String USERKEY_PARAMETER_KEY = "userkey";
    private static final String DEVICE_INFO_KEY = "Device-Info";
    private static final String PRODUCT_ID_KEY = "product_id";

    private static final int DELAY_RECEIPT_CALLBACK = -117;
    /**
     * Six attempts in all, and the wait before each retry grows by one second: 1000, 2000, 3000,
     * 4000 and 5000 ms. Nothing waits after the sixth attempt, so the worst case adds 15 s of
     * sleeping to the request time.
     */
    private static final int RETRY_PAY_RECEIPT_COUNT = 6;
    private static final int RETRY_PAY_RECEIPT_CALL_THREAD_TIME = 1000;

    /**
     * On success only the "market_info" object of the response is forwarded, wrapped in a new
     * success result. A failed result is forwarded unchanged.
     */
    static void requestPaymentMarketInfo(final IJoypleResultCallback<JSONObject> callback){
        AbstractRequest.Builder request = new AbstractRequest.Builder(GALVANO_BILL_MARKETINFO_API)
                .method(HttpMethod.POST).addHeader(DEVICE_INFO_KEY, DeviceUtilsManager.GetInstance().getEntireDeviceInfo())
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, JoypleGameInfoManager.GetInstance().getClientSecret())
        .addParameters(MERKET_CODE_KEY, JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(true));

        new JSONRequestRunner(request)
                .call(new JoypleServerResponseHandler(TAG + "requestPaymentMarketInfo", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if(!result.isSuccess()){
                    callback.onResult(result);
                    return;
                }
                // optJSONObject yields null when the key is missing or is not an object, so the
                // caller can receive a success result whose content is null.
                JSONObject jsonResult = result.getContent().optJSONObject("market_info");
                callback.onResult(JoypleResult.GetSuccessResult(jsonResult));
            }
        }));
    }

    /**
     * Sends the client secret, user key, market code and device header. The raw server
     * response goes straight to the callback.
     */
    static void requestPaymentFailRestore(String userKey, final IJoypleResultCallback<JSONObject> callback){
        AbstractRequest.Builder request = new AbstractRequest.Builder(GALVANO_BILL_RESTORE_API)
                .method(HttpMethod.POST).addHeader(DEVICE_INFO_KEY, DeviceUtilsManager.GetInstance().getEntireDeviceInfo())
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, JoypleGameInfoManager.GetInstance().getClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, userKey)
        .addParameters(MERKET_CODE_KEY, JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(true));

        new JSONRequestRunner(request)
                .call(new JoypleServerResponseHandler(TAG + "requestPaymentFailRestore", callback));
    }

    /**
     * The purchasesList string is posted as given under the "purchasesList" key, and the handler's
     * result reaches the callback unchanged.
     */
    static void requestPurchaseHistoryRestore(String userKey, String purchasesList, final IJoypleResultCallback<JSONObject> callback){
        AbstractRequest.Builder request = new AbstractRequest.Builder(GALVANO_BILL_HISTORY_PURCHASE_RESTORE_API)
                .method(HttpMethod.POST).addHeader(DEVICE_INFO_KEY, DeviceUtilsManager.GetInstance().getEntireDeviceInfo())
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, JoypleGameInfoManager.GetInstance().getClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, userKey)
                .addParameters(MERKET_CODE_KEY, JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(true))
                .addParameters("purchasesList", purchasesList);

        new JSONRequestRunner(request)
                .call(new JoypleServerResponseHandler(TAG + "requestPurchaseHistoryRestore", callback));
    }

    /**
     * Unlike the token and restore calls, this request sends no device-info header. The user key
     * and product id come from the request item, and is_subscription is sent as the item's
     * boolean.
     */
    static void requestPaySubscriptionExpireCheck(ARequestItem requestItem, final IJoypleResultCallback<JSONObject> callback){
        AbstractRequest.Builder request = new AbstractRequest.Builder(GALVANO_BILL_SUBSCRIPTION_EXPIRES_CHECK_API)
                .method(HttpMethod.POST)
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, JoypleGameInfoManager.GetInstance().getClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, requestItem.getUserKey())
                .addParameters(MERKET_CODE_KEY, JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(true))
                .addParameters(PRODUCT_ID_KEY, requestItem.getProductId())
                .addParameters("is_subscription", requestItem.isSubscription());

        new JSONRequestRunner(request)
                .call(new JoypleServerResponseHandler(TAG + "requestPaySubscriptionExpireCheck", callback));
    }

    /**
     * Public entry point that sends an empty to_userkey, so no target user is named.
     */
    public static void requestPaymentIabToken(final ARequestItem requestItem, final IJoypleResultCallback<JSONObject> callback){
        requestPaymentIabToken(requestItem, "", callback);
    }
    /**
     * Posts the item's user key, a target user key, the item's extra JSON, the local IP and a
     * rooting flag of 1 or 0. On success the returned payment_key is stored on the request item
     * before the callback runs, so the caller already finds the key on the item when it gets the
     * result.
     */
    static void requestPaymentIabToken(final ARequestItem requestItem, String toUserKey, final IJoypleResultCallback<JSONObject> callback){
        AbstractRequest.Builder request = new AbstractRequest.Builder(GALVANO_BILL_TOKEN_API)
                .method(HttpMethod.POST).addHeader(DEVICE_INFO_KEY, DeviceUtilsManager.GetInstance().getEntireDeviceInfo())
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, JoypleGameInfoManager.GetInstance().getClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, requestItem.getUserKey())
                .addParameters(MERKET_CODE_KEY, JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(true))
                .addParameters("to_userkey", toUserKey)
                .addParameters("extra_data", requestItem.toExtraJSONString())
                .addParameters("ip", DeviceUtilsManager.GetInstance().getLocalIpAddress())
                .addParameters("rooting", DeviceUtilsManager.GetInstance().isRooted() ? 1 : 0);

        new JSONRequestRunner(request)
                .call(new JoypleServerResponseHandler(TAG + "requestPaymentIabToken", new IJoypleResultCallback<JSONObject>(){
            @Override
            public void onResult(JoypleResult<JSONObject> result){
                if(result.isSuccess()){
                    JSONObject jsonResult = result.getContent();
                    String paymentKey = jsonResult.optString("payment_key");
                    JoypleLogger.d(JoypleIabAPI.TAG + "requestPaymentIabToken onSuccess, payment_key : " + paymentKey);
                    requestItem.setPaymentKey(paymentKey);
                }
                // The same result object reaches the callback whether the request succeeded or
                // failed.
                callback.onResult(result);
            }
        }));
    }

    /**
     * The userkey sent is the currently logged-in user.
     */
    static void requestPaySubscriptionCheck(String transactionId, final IJoypleResultCallback<JSONObject> callback){
        AbstractRequest.Builder request = new AbstractRequest.Builder(GALVANO_BILL_SUBSCRIPTION_CHECK_API)
                .method(HttpMethod.POST)
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, JoypleGameInfoManager.GetInstance().getClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, Profile.getLoginUserKey())
                .addParameters(MERKET_CODE_KEY, JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(true))
                .addParameters("transaction_id", transactionId);

        new JSONRequestRunner(request)
                .call(new JoypleServerResponseHandler(TAG + "requestPaySubscriptionCheck", callback));
    }

    /**
     * The purchase builds its parameter map through a callback. A failure there becomes a new fail
     * result with the same code and message. On success the whole map becomes the POST parameters,
     * with the device-info header, and goes to the retry loop, so the final callback runs on the
     * retry thread.
     */
    public static void requestSaveReceipt(APurchase purchase, final IJoypleResultCallback<JSONObject> callback){
        purchase.getSaveReceiptParams(new IJoypleResultCallback<Map<String, Object>>() {
            @Override
            public void onResult(JoypleResult<Map<String, Object>> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }

                AbstractRequest.Builder request = new AbstractRequest.Builder(GALVANO_BILL_RECEIPT_API)
                        .method(HttpMethod.POST)
                        .addHeader(DEVICE_INFO_KEY, DeviceUtilsManager.GetInstance().getEntireDeviceInfo())
                        .addParameters(result.getContent());

                requestSaveReceiptRetry(request, callback);
            }
        });
    }

    /**
     * The loop runs on a new thread because JSONRequestRunner.get() returns the response directly
     * and the loop sleeps between attempts, which would otherwise block the caller.
     */
    private static void requestSaveReceiptRetry(final AbstractRequest.Builder request, final IJoypleResultCallback<JSONObject> callback) {
        Thread retryThreadTask = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isComplete = false;
                JSONObject completeContent = null;
                // These hold the failure from the latest attempt, and that failure is what gets
                // reported. Six null responses in a row, for example, report error code 5 with an
                // empty message.
                int errorCode = 0;
                String errorMessage = "";

                for (int i = 0; i < RETRY_PAY_RECEIPT_COUNT; ++i) {
                    // The same builder is reused, so every attempt posts identical parameters.
                    completeContent = new JSONRequestRunner(request).get();
                    if (completeContent == null) {
                        // A null response is recorded as error code 5 and is always retried while
                        // attempts remain.
                        errorCode = 5;
                        if (i < RETRY_PAY_RECEIPT_COUNT - 1) {
                            // The wait is (i + 1) seconds. After the first failed attempt (i = 0)
                            // it waits 1000 ms, and after the fifth (i = 4) it waits 5000 ms.
                            long delayTime = (i + 1) * RETRY_PAY_RECEIPT_CALL_THREAD_TIME;
                            try {
                                JoypleLogger.d(JoypleIabAPI.TAG + "Save Receipt ErrorCode : " + errorCode + ", Retry count :" + (i + 1) + ", delayTime : " + delayTime);
                                Thread.sleep(delayTime);
                            } catch (InterruptedException e) {
                                // An interrupt only cuts the current wait short, and the loop goes
                                // on to the next attempt. Throwing InterruptedException clears the
                                // thread's interrupt flag.
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // 영수증 저장 성공시
                        if (completeContent.optInt("status") == 1) {
                            // A status of 1 is the only success condition. It ends the loop at
                            // once and keeps this response as the success content.
                            isComplete = true;
                            break;
                        } else {
                            // A missing "error" object is treated as empty, so errorCode becomes 0
                            // and errorMessage becomes an empty string.
                            JSONObject error = completeContent.optJSONObject("error") == null ? new JSONObject() : completeContent.optJSONObject("error");
                            errorCode = error.optInt("errorCode");
                            errorMessage = error.optString("errorType");
                            // IsSaveReceiptRetry stops the loop for -106 and for the codes
                            // IsConsume lists. Any other server code, 0 included, is retried like
                            // a null response.
                            if (!BillingUtils.IsSaveReceiptRetry(errorCode)) {
                                break;
                            } else {
                                if (i < RETRY_PAY_RECEIPT_COUNT - 1) {
                                    long delayTime = (i + 1) * RETRY_PAY_RECEIPT_CALL_THREAD_TIME;
                                    try {
                                        JoypleLogger.d(JoypleIabAPI.TAG + "Save Receipt ErrorCode : " + errorCode + ", Retry count :" + (i + 1) + ", delayTime : " + delayTime);
                                        Thread.sleep(delayTime);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }

                // completeContent is used only on success. After a break on a non-retryable error,
                // or after six failures, the last recorded code and message are reported.
                if (isComplete) {
                    callback.onResult(JoypleResult.GetSuccessResult(completeContent));
                } else {
                    callback.onResult(JoypleResult.GetFailResult(errorCode, errorMessage));
                }
            }
        });

        retryThreadTask.start();
    }
}
