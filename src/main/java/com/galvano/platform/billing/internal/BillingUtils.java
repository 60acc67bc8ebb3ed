/*
 * Static helpers for the billing layer. They decide which receipt-save errors to retry, pull a
 * currency symbol out of a price string, keep payment-key and order-id pairs in shared
 * preferences, check that billing can start, parse payment-key arrays, rebuild a store purchase
 * from JSON, and pick the store service for the configured market. SaveLocalPayInfo and
 * GetLocalPayInfo share one preference entry, a JSON array of {payment_key, order_id} objects. A
 * null service from CreateIabServe is the case that CheckDefaultBilling reports as code 15.
 */
package com.galvano.platform.billing.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.billing.model.purchase.PurchaseOneStroe;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.billing.pg.alipay.AlipayIabService;
import com.galvano.platform.billing.pg.amazon.AmazonIabService;
import com.galvano.platform.billing.pg.facebook.FacebookIabService;
import com.galvano.platform.billing.pg.google.GoogleIabService_v2;
import com.galvano.platform.billing.pg.joyple.PGJoypleIabService;
import com.galvano.platform.billing.pg.mycard.MyCardIabService;
import com.galvano.platform.billing.pg.oneStore.OneStoreIabService_v4;
import com.galvano.platform.billing.pg.oneStore.OneStoreIabService_v5;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingUtils {
    private static final String TAG = JoypleUtil.GetClassTagName(BillingUtils.class);
    private static final String LOCAL_SAVE_PAYINFO_KEY = "local_save_payinfo"; // 로컬 결제 정보 저장 키

    /**
     * Returns false for -106 and for every code IsConsume accepts, and true for any other code.
     * For example, -104 gives false, while 5 or 0 gives true.
     */
    public static boolean IsSaveReceiptRetry(int errorCode) {
        if (errorCode == -106) {
            return false;
        } else if (!IsConsume(errorCode)) {
            return true;
        }

        return false;
    }

    /**
     * Keeps every character that is not a digit, whitespace, '.' or ',', in their original order.
     * For example, "US$ 9.99" gives "US$", and a string of only digits and separators gives an
     * empty string.
     */
    public static String GetCurrencySymbol(String currency) {
        StringBuilder builder = new StringBuilder();
        Pattern pattern = Pattern.compile("[^0-9\\s.,]");
        Matcher matcher = pattern.matcher(currency);
        while (matcher.find()) {
            builder.append(matcher.group());
        }
        return builder.toString();
    }

    /**
     * True for exactly five codes: -6, -104, -110, -115 and -419. IsSaveReceiptRetry treats all of
     * them as not retryable.
     */
    public static boolean IsConsume(int errorCode) {
        return errorCode == -6 ||
                errorCode == -104 ||
                errorCode == -110 ||
                errorCode == -115 ||
                errorCode == -419;
    }

    // 로컬에 영수증 정보 저장
    public static void SaveLocalPayInfo(Context context, String paymentKey, String orderId) {
        // A null or empty payment key stores nothing. The order id is not checked.
        if (paymentKey == null || paymentKey.length() <= 0) {
            return;
        }

        SharedPreferences pref = JoypleSharedPreferenceManager.getCommonPreferences(context);

        String localSaveInfo = pref.getString(LOCAL_SAVE_PAYINFO_KEY, "");
        JSONArray localPayInfoArray = null;

        try {
            // An empty stored string starts a new array instead of being parsed.
            if (localSaveInfo.length() != 0) {
                localPayInfoArray = new JSONArray(localSaveInfo);

                // Scans from the newest entry to the oldest and stops at the first one with the
                // same payment key. If its order id is the same, it returns without writing
                // anything. If the order id differs, that entry is removed, and the new pair is
                // then appended at the end.
                for (int i = localPayInfoArray.length() - 1; i >= 0; --i) {
                    JSONObject localPayInfo = localPayInfoArray.optJSONObject(i);

                    if (localPayInfo == null) {
                        continue;
                    }

                    String localPaymentKey = localPayInfo.getString("payment_key");
                    String localOrderId = localPayInfo.getString("order_id");

                    if (localPaymentKey.equals(paymentKey)) {
                        // 정보가 변경되었는지 확인
                        if (localOrderId.equals(orderId)) {
                            return;
                        } else {
                            localPayInfoArray.remove(i);
                            break;
                        }
                    }
                }
            } else {
                localPayInfoArray = new JSONArray();
            }

            JSONObject localPayInfoItem = new JSONObject();
            localPayInfoItem.put("payment_key", paymentKey);
            localPayInfoItem.put("order_id", orderId);
            localPayInfoArray.put(localPayInfoItem);
        } catch (JSONException e) {
            JoypleLogger.d(TAG + "exception: " + e);
        }

        // commit() writes the preference synchronously, so a GetLocalPayInfo call right after this
        // one sees the new list.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(LOCAL_SAVE_PAYINFO_KEY, localPayInfoArray.toString());
        editor.commit();
    }

    // 로컬에 영수증 정보 체크 및 Order ID 를 가져옴.
    public static LocalPayInfo GetLocalPayInfo(Context context, String paymentKey) {
        // Returns null for an empty key, for an empty stored list, for JSON that cannot be parsed,
        // or when nothing matches. Because the scan runs backward, a match is the newest entry for
        // that key.
        if (paymentKey == null || paymentKey.length() <= 0) {
            return null;
        }

        SharedPreferences pref = JoypleSharedPreferenceManager.getCommonPreferences(context);
        String localSaveInfo = pref.getString(LOCAL_SAVE_PAYINFO_KEY, "");

        if (localSaveInfo.length() == 0) {
            return null;
        } else {
            JoypleLogger.d(TAG + "localPayInfo : " + localSaveInfo);
        }

        try {
            JSONArray localPayInfoArray = new JSONArray(localSaveInfo);

            for (int i = localPayInfoArray.length() - 1; i >= 0; --i) {
                JSONObject localPayInfo = localPayInfoArray.optJSONObject(i);

                if (localPayInfo == null) {
                    continue;
                }

                String localPaymentKey = localPayInfo.getString("payment_key");

                if (localPaymentKey.equals(paymentKey)) {
                    return new LocalPayInfo(localPaymentKey, localPayInfo.getString("order_id"));
                }
            }
        } catch (JSONException e) {}

        return null;
    }

    /**
     * The service is checked before the login user key. A null service gives code 15, and a
     * service with no logged-in user key gives -3600.
     */
    public static JoypleResult<Void> CheckDefaultBilling(IIabService iabService) {
        if (iabService == null) {
            return JoypleResult.GetFailResult(15, "Market initialization failed. Please call after Market initialization.");
        } else if (ObjectUtils.isEmpty(Profile.getLoginUserKey())) {
            return JoypleResult.GetFailResult(-3600, "BILLING_ERROR_INITIALIZE_NOT_USERKEY");
        }

        return JoypleResult.GetSuccessResult();
    }

    /**
     * Each array element becomes a string through optString. Input that is not a JSON array
     * throws, which is caught, so the result is an empty list instead of an error.
     */
    public static List<String> GetPaymentKeys(String paymentKeys) {
        List<String> paymentKeyList = new LinkedList<String>();
        try {
            JSONArray paymentKeyArray = new JSONArray(paymentKeys);
            for (int i = 0; i < paymentKeyArray.length(); i++) {
                paymentKeyList.add(paymentKeyArray.optString(i));
            }
        } catch (JSONException e) {
        }

        return paymentKeyList;
    }

    /**
     * A purchase from a store whose JSON is {orderId, productId, token, developerPayload} (MyCard,
     * Alipay, Amazon, the platform's PG). Without a request item, one is rebuilt from the
     * "paymentKey#userKey" payload.
     */
    public static APurchase CreateStorePurchase(ARequestItem requestItem, String purchaseJson) throws JSONException {
        JSONObject json = new JSONObject(purchaseJson);
        if (requestItem == null) {
            // The payload splits on '#' into the payment key and the user key. "abc#u1" gives
            // payment key "abc" and user key "u1". A payload without '#' becomes the payment key
            // whole, and the user key is empty.
            String[] payload = json.optString("developerPayload").split("#");
            // Only the user key and product id are recovered. The item's other fields are filled
            // with 0 or empty strings.
            requestItem = ARequestItem.createInAppItem(payload.length > 1 ? payload[1] : "", false, json.optString("productId"), 0, "", "");
            requestItem.setPaymentKey(payload[0]);
        }
        // The order id and token come from the JSON, so missing fields become empty strings. The
        // last argument is always empty here.
        return new PurchaseOneStroe(requestItem, json.optString("orderId"), json.optString("token"), "");
    }

    /**
     * The service is chosen by the market in the game info manager. A market not listed here gives
     * null. For ONESTORE, only api versions 5 and 4 give a service, and any other version read
     * from the manifest also gives null.
     */
    public static IIabService CreateIabServe(Activity activity, JSONObject payInfo) {
        IIabService iabService = null;

        switch(JoypleGameInfoManager.GetInstance().getMarket()) {
            case GOOGLE:
                iabService = new GoogleIabService_v2(activity);
                break;
            case ONESTORE:
                int apiVersion = BillingUtils.getOneStoreClinetApiVersion(activity);
                if(apiVersion == 5) {
                    iabService = new OneStoreIabService_v5(activity, payInfo, apiVersion);
                } else if(apiVersion == 4) {
                    iabService = new OneStoreIabService_v4(activity, payInfo, apiVersion);
                }
                break;
            case MYCARD:
                iabService = new MyCardIabService(payInfo);
                break;
            case ALIPAY:
                iabService = new AlipayIabService(activity, payInfo);
                break;
            case AMAZON:
                iabService = new AmazonIabService(activity);
                break;
            case PG_JOYPLE:
                iabService = new PGJoypleIabService();
                break;
            case FACEBOOK_CLOUD:
                iabService = new FacebookIabService(activity);
                break;
        }

        return iabService;
    }

    /**
     * Reads the integer meta-data "iap:api_version" from the app's manifest. It stays -1 when
     * there is no meta-data or the package lookup fails, and Bundle.getInt gives 0 when the key
     * itself is absent.
     */
    private static int getOneStoreClinetApiVersion(Activity activity) {
        int apiVersion = -1;
        try {
            ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle != null) {
                apiVersion = bundle.getInt("iap:api_version");
            }
        } catch (PackageManager.NameNotFoundException e) {
            JoypleLogger.d(TAG + " Could not get package name " + e);
        }

        return apiVersion;
    }
}
