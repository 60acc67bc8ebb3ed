package com.galvano.platform.billing.pg.google;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.billing.JoypleIabAPI;
import com.galvano.platform.billing.model.ExternalPurchase;
import com.galvano.platform.billing.model.IabInventory;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.billing.model.item.info.ItemInfoGoogle;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.billing.model.purchase.PurchaseGoogle;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.billing.pg.google.v2.GoogleLocalDataInfo;
import com.galvano.platform.billing.pg.google.v2.GoogleLocalDataManager;
import com.galvano.platform.common.JoypleStatusManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleThreadManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIabService_v2 implements PurchasesUpdatedListener, IIabService {
    private static final String TAG =  JoypleUtil.GetClassTagName(GoogleIabService_v2.class);

    private final Object mAsyncInProgressLock = new Object();
    private boolean mIsServiceConnected;
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    /**
     * Stays -1 until the first setup finishes; 0 is the only value treated as success.
     */
    private int mBillingClientResponseCode = -1;

    private BillingClient mBillingClient;
    private Activity mActivity;
    private IJoypleResultCallback<APurchase> mPurchaseCallback;

    /**
     * Keyed by product ID. Filled by checkInAppLocalData and emptied one entry at a time by
     * buyItemWithExternalPayment.
     */
    private HashMap<String, ExternalPurchase> mExternalPurchases = new HashMap<>();
    private long mTotalRAM = 0;
    private final Object mReauestItemDetailsLock = new Object();

    public GoogleIabService_v2(Activity activity) {
        mActivity = activity;

        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        GoogleLocalDataManager.getInstance().initialize(activity);

        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if(am != null) {
            // Below API 16 the RAM size is left at 0, which keeps item queries serial.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mTotalRAM = 0;
            } else {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                mTotalRAM = mi.totalMem / 1048576L;
            }
        }

    }

    @Override
    public void startIabService(final IJoypleResultCallback<Void> callback) {
        startServiceConnection(new Runnable(){
            @Override
            public void run() {
                if (mBillingClientResponseCode == 0) {
                    callback.onResult(JoypleResult.GetSuccessResult());
                } else {
                    callback.onResult(JoypleResult.GetFailResult(mBillingClientResponseCode, "Google Error ( " + mBillingClientResponseCode + " )"));
                }
            }
        });
    }

    /**
     * The runnable runs after every setup result, not only on 0.
     * Callers check mBillingClientResponseCode themselves.
     */
    private void startServiceConnection(final Runnable onSetupFinished) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                mBillingClientResponseCode = billingResult.getResponseCode();

                // The connected flag is set only for result 0 and cleared only when the service
                // disconnects.
                if (mBillingClientResponseCode == 0) {
                    mIsServiceConnected = true;
                }

                if (null != onSetupFinished) {
                    onSetupFinished.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }
        });
    }

    @Override
    public boolean isIabServiceInitialized() {
        return mBillingClientResponseCode == 0 && mIsServiceConnected;
    }

    /**
     * When connected, the request runs on the JoypleThreadManager. Otherwise it reconnects first
     * and runs the request once setup finishes, whatever the setup result, on the thread of that
     * setup callback.
     */
    private void executeServiceRequest(Runnable runnable) {
        if(mIsServiceConnected) {
            JoypleThreadManager.GetInstance().execute(runnable);
        }
        else {
            startServiceConnection(runnable);
        }
    }

    @Override
    public void stopIabService() {
        JoypleLogger.d(TAG + "Destroying GoogleIabService.");
        // The client is closed and cleared only when it is ready; otherwise the reference is kept.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Purchase results reach onPurchasesUpdated, so no activity result is handled here.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void requestItemDetails(final boolean isSubscription, final List<String> productIds, final IJoypleResultCallback<List<AItemInfo>> callback) {
        if(enableParallelItemDetal(productIds)) {
            queryItemDetailsWithParallel(isSubscription, productIds, callback);
        } else {
            queryItemDetailsWithSerial(isSubscription, productIds, callback);
        }
    }

    /**
     * Serial for 20 ids or fewer and on Huawei devices. Parallel only when total RAM is above 2100
     * MB: a 4 GiB device reports 4294967296 / 1048576 = 4096 MB and qualifies. A RAM value of 0
     * always means serial.
     */
    private boolean enableParallelItemDetal(List<String> productIds) {
        if(productIds != null && productIds.size() <= 20) {
            return false;
        }

        if(Build.MANUFACTURER.toLowerCase().contains("huawei")) {
            return false;
        }

        JoypleLogger.w(TAG + "Memory : " + mTotalRAM);
        return mTotalRAM > 2100;
    }

    private int				    mRequestItemInfoSize = 0;
    private AtomicInteger mRequestResponseCode;
    private AtomicInteger mGetItemInfoCnt;
    private BlockingQueue<List<AItemInfo>> mReceviceItemList;

    /**
     * Holds the async flag for the whole batch, so the shared counters below are used by one
     * parallel query at a time. Ids are split into chunks of 20: 45 ids give section 2 and
     * remainder 5, so three chunks cover [0,20), [20,40) and [40,45).
     */
    private void queryItemDetailsWithParallel(final boolean isSubscription, final List<String> productIds, final IJoypleResultCallback<List<AItemInfo>> callback) {
        try {
            flagStartAsync("queryItemDetails");
        } catch (IabAsyncInProgressException e) {
            callback.onResult(JoypleResult.GetFailResult(e.getErrorCode(), e.getErrorMessage()));
            return;
        }

        executeServiceRequest(new Runnable(){
            @Override
            public void run() {
                JoypleLogger.w(TAG + "Start ");
                List<ArrayList<String>> productIdData = new ArrayList<ArrayList<String>>();

                int section = productIds.size() / 20;
                int remainder = productIds.size() % 20;

                for(int i = 0; i < section; i++) {
                    ArrayList<String> productIdList = new ArrayList<String>();
                    for (String productID : productIds.subList(i * 20, 20 + (i * 20))) {
                        productIdList.add(productID);
                    }
                    productIdData.add(productIdList);
                }

                if(remainder != 0) {
                    ArrayList<String> productIdList = new ArrayList<String>();
                    for (String productID : productIds.subList(section * 20, (section * 20) + remainder)) {
                        productIdList.add(productID);
                    }
                    productIdData.add(productIdList);
                }

                mRequestItemInfoSize = productIdData.size();
                mGetItemInfoCnt = new AtomicInteger(0);
                mRequestResponseCode = new AtomicInteger(0);
                // Capacity equals the chunk count and each chunk puts at most once, so put never
                // blocks.
                mReceviceItemList = new ArrayBlockingQueue<List<AItemInfo>>(mRequestItemInfoSize);

                int i = 0;
                for (final ArrayList<String> newProductIds : productIdData) {
                    JoypleLogger.w(TAG + "Run ItemDetail Thread Cnt : " + (++i) );
                    queryItemDetailsWithSerial(isSubscription, newProductIds, new IJoypleResultCallback<List<AItemInfo>>() {
                        @Override
                        public void onResult(JoypleResult<List<AItemInfo>> result) {
                            // Any failed chunk makes the whole query fail. If several fail, the
                            // last error code written is the one reported.
                            if (!result.isSuccess()) {
                                JoypleLogger.w(TAG + "Error : " + result.getErrorCode());
                                mRequestResponseCode.set(result.getErrorCode());
                            } else {
                                // A successful chunk with null content still counts toward the
                                // total but adds no items.
                                if(result.getContent() == null) {
                                    JoypleLogger.w(TAG + "Error : " + result.getErrorCode());
                                } else {
                                    JoypleLogger.w(TAG + "가져온 아이템 갯수 : " + result.getContent().size());
                                    try {
                                        mReceviceItemList.put(result.getContent());
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }

                            int total = mGetItemInfoCnt.incrementAndGet();
                            JoypleLogger.w(TAG + "total : " + total);
                            // Only the callback that brings the count up to the chunk total builds
                            // the result and clears the flag. Chunks may finish in any order, so
                            // the merged list follows queue order, not request order.
                            if(total == mRequestItemInfoSize) {
                                if(mRequestResponseCode.get() != 0) {
                                    mReceviceItemList = null;
                                    flagEndAsync();
                                    callback.onResult(JoypleResult.GetFailResult(mRequestResponseCode.get(), "Google Error ( " + mRequestResponseCode.get() + " )"));
                                    return;
                                }

                                List<AItemInfo> resultValue = new ArrayList<AItemInfo>();
                                while (!mReceviceItemList.isEmpty()) {
                                    resultValue.addAll(mReceviceItemList.poll());
                                }

                                mReceviceItemList = null;
                                flagEndAsync();
                                callback.onResult(JoypleResult.GetSuccessResult(resultValue));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * This path does not touch the async flag; only the parallel path and buyItem hold it.
     */
    private void queryItemDetailsWithSerial (final boolean isSubscription, final List<String> productIds, final IJoypleResultCallback<List<AItemInfo>> callback) {

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(productIds);

                if (isSubscription)
                    builder.setType("subs");
                else
                    builder.setType("inapp");

                mBillingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() != 0) {
                            callback.onResult(JoypleResult.GetFailResult(billingResult.getResponseCode(), "Google Error ( " + billingResult.getResponseCode() + " )"));
                            return;
                        } else {
                            List<AItemInfo> resultValue = new ArrayList<AItemInfo>();
                            // A null list gives an empty success. Entries that fail to parse are
                            // dropped, not failed.
                            if (skuDetailsList != null) {
                                for (SkuDetails details : skuDetailsList) {
                                    try {
                                        resultValue.add(new ItemInfoGoogle(details.getOriginalJson()));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            callback.onResult(JoypleResult.GetSuccessResult(resultValue));
                        }
                    }
                });

            }
        });
    }

    @Override
    public void requestPurchase(final IJoypleResultCallback<IabInventory> callback) {

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                long queryPurchasesRequestTime = System.currentTimeMillis();
                Purchase.PurchasesResult result = mBillingClient.queryPurchases("inapp");
                JoypleLogger.i(TAG + "Querying purchases inapp elapsed time: " + (System.currentTimeMillis() - queryPurchasesRequestTime) + "ms");
                if (result.getResponseCode() != 0) {
                    String msg = "queryPurchases() got an error response code : " + result.getResponseCode();
                    JoypleLogger.w(TAG + msg);
                    callback.onResult(JoypleResult.GetFailResult(result.getResponseCode(), msg));
                    return;
                }

                IabInventory inv = new IabInventory();

                for (Purchase purchase : result.getPurchasesList()) {
                    try {
                        JoypleLogger.i(TAG + "Not Consume purchases Item Info : " + purchase.toString());
                        // 1 = purchased
                        if (purchase.getPurchaseState() == 1) {
                            if (purchase.isAcknowledged()) {
                                if (!purchase.getOrderId().isEmpty()) {
                                    inv.addPurchase(new PurchaseGoogle(null, "inapp", purchase.getOriginalJson()));
                                } else if (!purchase.getDeveloperPayload().isEmpty()) {
                                    // PurchaseGoogle takes "paymentKey.userKey" from the payload as the order id.
                                    inv.addPurchase(new PurchaseGoogle(null, "inapp", purchase.getOriginalJson()));
                                } else {
                                    checkInAppLocalData(purchase, inv);
                                }
                            } else {
                                checkInAppLocalData(purchase, inv);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (areSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult = mBillingClient.queryPurchases("subs");
                    JoypleLogger.i(TAG + "Querying purchases subs elapsed time: " + (System.currentTimeMillis() - queryPurchasesRequestTime) + "ms");
                    // A failed subscription query is only logged. The inapp results gathered so
                    // far are still returned as success.
                    if (subscriptionResult.getResponseCode() == 0 && subscriptionResult.getPurchasesList() != null) {
                        for (Purchase purchase : subscriptionResult.getPurchasesList()) {
                            try {
                                JoypleLogger.i(TAG + "Subscription purchases Item Info : " + purchase.toString());
                                if (purchase.getPurchaseState() == 1) {
                                    if (purchase.isAcknowledged()) {
                                        inv.addPurchase(new PurchaseGoogle(null, "subs", purchase.getOriginalJson()));
                                    } else {
                                        checkInAppLocalData(purchase, inv);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        JoypleLogger.e(TAG + "Got an error response trying to query subscription purchases");
                    }
                }

                // Posted whenever any unmatched purchase has been collected for external payment,
                // including ones from earlier calls.
                if(mExternalPurchases.size() > 0) {
                    JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.BILLING_EXTERNAL_PURCHASE);
                }

                callback.onResult(JoypleResult.GetSuccessResult(inv));
            }
        });
    }

    /**
     * Matches an unfinished purchase against locally saved requests by product ID,
     * then blocks the calling thread on a one-count latch until that match is settled. Exactly one
     * path counts the latch down: the acknowledgment callback when a record matches, or the
     * no-match branch otherwise. Any exception, including an interrupted wait, is swallowed, and
     * the purchase is then simply left out of the inventory.
     */
    private void checkInAppLocalData(final Purchase purchase, final IabInventory inv) {
        try {
            final CountDownLatch latchLocalData = new CountDownLatch(1);

            GoogleLocalDataManager.getInstance().getPurcaseLocalData(new IJoypleResultCallback<List<GoogleLocalDataInfo>>() {
                @Override
                public void onResult(JoypleResult<List<GoogleLocalDataInfo>> result) {
                    boolean matchedLocalData = false;
                    // Only the first saved record with the same product ID is used. Whether or not
                    // the acknowledgment succeeds, that record is deleted afterwards. On success
                    // the purchase joins the inventory; on failure it is consumed instead.
                    for (final GoogleLocalDataInfo googleLocalDataInfo : result.getContent()) {
                        if (purchase.getSku().equals(googleLocalDataInfo.getProductID())) {
                            inappBillingResult(googleLocalDataInfo.getRequestInappItem(), purchase, new IJoypleResultCallback<APurchase>() {
                                @Override
                                public void onResult(JoypleResult<APurchase> result) {
                                    if (!result.isSuccess()) {
                                        try {
                                            JoypleLogger.d(TAG + "test google responseCode : " + result.getErrorCode());
                                            consume(new PurchaseGoogle(null, "inapp", purchase.getOriginalJson()), null);
                                        } catch (JSONException e) {

                                        }
                                    } else {
                                        inv.addPurchase(result.getContent());
                                    }
                                    GoogleLocalDataManager.getInstance().deletePurchaseData(googleLocalDataInfo);
                                    latchLocalData.countDown();
                                }
                            });
                            matchedLocalData = true;
                            break;
                        }
                    }

                    // With no saved record, a purchase without an order id is kept for
                    // buyItemWithExternalPayment, keyed by product ID. Any other purchase is
                    // consumed straight away without being reported.
                    if (!matchedLocalData) {
                        if (purchase.getOrderId().isEmpty()) {
                            ExternalPurchase externalPurchase = new ExternalPurchase(purchase.getSku(), "inapp", purchase.getOriginalJson());
                            mExternalPurchases.put(purchase.getSku(), externalPurchase);
                            inv.addExternalPurchase(externalPurchase);
                        } else {
                            try {
                                consume(new PurchaseGoogle(null, "inapp", purchase.getOriginalJson()), null);
                            } catch (JSONException e) {

                            }
                        }

                        latchLocalData.countDown();
                    }
                }
            });

            // Blocks until one of the two countDown calls above has run, so requestPurchase sees
            // the inventory only after every unmatched purchase has been settled.
            latchLocalData.await();

        } catch (Exception e) {

        }
    }

    @Override
    public void buyItem(final Activity activity, final ARequestItem requestItem, JSONObject param, final IJoypleResultCallback<APurchase> callback) {
        // The flag stays set after a successful launch. It is cleared by endPurchaseFlow once
        // onPurchasesUpdated reports back, or here when the check or the launch fails.
        try {
            flagStartAsync("launchPurchaseFlow");
        } catch (IabAsyncInProgressException e) {
            callback.onResult(JoypleResult.GetFailResult(e.getErrorCode(), e.getErrorMessage()));
            return;
        }

        checkSubsPurchase(requestItem, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    flagEndAsync();
                    callback.onResult(JoypleResult.GetFailResult(result));
                    return;
                }

                purchaseFlow(requestItem, new IJoypleResultCallback<APurchase>() {
                    @Override
                    public void onResult(JoypleResult<APurchase> result) {
                        // A successful result only arrives through mPurchaseCallback from
                        // onPurchasesUpdated, which ends the flow itself; only failures end the
                        // flag here.
                        if (!result.isSuccess()) {
                            flagEndAsync();
                        }
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    /**
     * Inapp items always pass. A subscription for the same product is blocked with -3421 only when
     * it belongs to a different user key than the one logged in.
     */
    private void checkSubsPurchase(final ARequestItem requestItem, final IJoypleResultCallback<Void> callback) {
        if (requestItem.getItemType().equals("inapp")) {
            callback.onResult(JoypleResult.GetSuccessResult());
            return;
        }

        requestPurchase(new IJoypleResultCallback<IabInventory>() {
            @Override
            public void onResult(JoypleResult<IabInventory> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.GetFailResult(result));
                    return;
                }

                boolean blockSubsPurchase = false;
                IabInventory inventory = result.getContent();
                if (inventory != null && inventory.getPurchases() != null) {
                    for (APurchase iabPurchase : inventory.getPurchases()) {
                        if (iabPurchase.getItemType().equals("subs") && iabPurchase.getProductId().equals(requestItem.getProductId())) {
                            if (iabPurchase.getUserKey().equals(Profile.getLoginUserKey())) {
                                continue;
                            }

                            JoypleLogger.d(TAG + "Purchase Data : " + iabPurchase.toString());
                            blockSubsPurchase = true;
                            break;
                        }
                    }
                }

                if (blockSubsPurchase) {
                    callback.onResult(JoypleResult.GetFailResult(-3421, "You already own a subscription product."));
                } else {
                    callback.onResult(JoypleResult.GetSuccessResult());
                }
            }
        });
    }

    private void purchaseFlow(final ARequestItem requestItem, final IJoypleResultCallback<APurchase> callback) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                List<String> productIds = new ArrayList<String>();
                productIds.add(requestItem.getProductId());
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(productIds);
                builder.setType(requestItem.getItemType());
                mBillingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() != 0) {
                            callback.onResult(JoypleResult.GetFailResult(billingResult.getResponseCode(), "Google Error ( " + billingResult.getResponseCode() + " )"));
                            return;
                        }

                        // No details for the product means the flow cannot launch; this fails with
                        // code 4 instead.
                        if (skuDetailsList.size() == 0) {
                            callback.onResult(JoypleResult.GetFailResult(4, "Google Error ( 4 )"));
                            return;
                        }

                        // These two fields carry the request into onPurchasesUpdated and are
                        // cleared by endPurchaseFlow. The local record is saved before the flow
                        // launches, so a purchase that completes outside this flow can still be
                        // matched by product ID in checkInAppLocalData.
                        mRequestItem = requestItem;
                        mPurchaseCallback = callback;

                        GoogleLocalDataInfo localDataInfo = GoogleLocalDataInfo.newBuilder()
                                .joypleInAppItem(mRequestItem)
                                .build();
                        GoogleLocalDataManager.getInstance().savePurcaseData(localDataInfo);

                        // Only the first returned detail is used, since the query asked for one
                        // product ID.
                        BillingFlowParams params = BillingFlowParams
                                .newBuilder()
                                .setSkuDetails(skuDetailsList.get(0))
                                .build();

                        mBillingClient.launchBillingFlow(mActivity, params);
                    }
                });
            }
        });
    }

    @Override
    public void consume(final APurchase requestPurchase, final IJoypleResultCallback<Void> callback) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder().setPurchaseToken(requestPurchase.getToken());
                mBillingClient.consumeAsync(consumeParams.build(), new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() != 0) {
                            if (null != callback) {
                                callback.onResult(JoypleResult.GetFailResult(billingResult.getResponseCode(), "Google Error ( " + billingResult.getResponseCode() + " )"));
                            }
                            return;
                        }

                        if (null != callback) {
                            callback.onResult(JoypleResult.GetSuccessResult());
                        }
                    }
                });
            }
        });
    }

    private ARequestItem mRequestItem;
    @Override
    public void buyItemWithExternalPayment(final String productId, final String userKey, final String customId, final IJoypleResultCallback<APurchase> callback) {
        if (mExternalPurchases.size() == 0) {
            callback.onResult(JoypleResult.GetFailResult(-3523, "No external billing list"));
            return;
        }

        ExternalPurchase findExternalPurchase = null;
        ArrayList<ExternalPurchase> iabExternalPurchaseList = new ArrayList<ExternalPurchase>(mExternalPurchases.values());
        for (ExternalPurchase purchase : iabExternalPurchaseList) {
            if (productId.equals(purchase.getProductId())) {
                findExternalPurchase = purchase;
                break;
            }
        }

        if (findExternalPurchase == null) {
            callback.onResult(JoypleResult.GetFailResult(-3524, ""));
            return;
        }

        final ARequestItem requestInAppItem = ARequestItem.createInAppItem(
                userKey,
                findExternalPurchase.getItemType(),
                productId,
                0,
                productId,
                customId);

        final ExternalPurchase finalFindExternalPurchase = findExternalPurchase;
        JoypleIabAPI.requestPaymentIabToken(requestInAppItem, new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.GetFailResult(result));
                    return;
                }

                JoypleLogger.d("[buyItemWithExternalPayment]requestPaymentIabToken onSuccessEvent");
                requestInAppItem.setPaymentKey(result.getContent().optString("payment_key"));

                try {
                    // The stored original JSON is rebuilt into a purchase so it can be
                    // acknowledged like a normal one.
                    inappBillingResult(requestInAppItem, new Purchase(finalFindExternalPurchase.getOriginalJson(), ""), new IJoypleResultCallback<APurchase>() {
                        @Override
                        public void onResult(JoypleResult<APurchase> result) {
                            if (!result.isSuccess()) {
                                callback.onResult(result);
                            } else {
                                final APurchase iabPurchase = result.getContent();
                                JoypleIabAPI.requestSaveReceipt(iabPurchase, new IJoypleResultCallback<JSONObject>() {
                                    @Override
                                    public void onResult(JoypleResult<JSONObject> result) {
                                        if (!result.isSuccess()) {
                                            callback.onResult(JoypleResult.GetFailResult(result));
                                            return;
                                        }

                                        JoypleLogger.d(TAG + "Google ExternalPurchase Save Recepit Success!");
                                        // The entry is removed and consumed only after the receipt
                                        // is saved; any earlier failure leaves it in place for a
                                        // retry.
                                        mExternalPurchases.remove(requestInAppItem.getProductId());

                                        consume(iabPurchase, null);
                                        callback.onResult(JoypleResult.GetSuccessResult(iabPurchase));
                                    }
                                });
                            }
                        }
                    });
                } catch (JSONException e) {
                    callback.onResult(JoypleResult.GetFailResult(-3502, "Failed to parse purchase data."));
                }
            }
        });
    }

    /**
     * Only the first purchase in the list is handled. Result 0 with a null or empty list fails
     * with -3508; every other non-zero result ends the flow and reports to the pending callback,
     * if there is one.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        final int responseCode = billingResult.getResponseCode();
        int resultCode = 0;
        String resultMessage = "";

        if(responseCode == 0) {
            if (purchases != null && purchases.size() != 0) {
                handlePurchase(purchases.get(0));
                return;
            } else {
                resultCode = -3508;
                resultMessage = "IAB returned null purchaseData";

                if (mPurchaseCallback != null) {
                    mPurchaseCallback.onResult(JoypleResult.GetFailResult(resultCode, resultMessage));
                }

                endPurchaseFlow(true);
                return;
            }
        }

        else if (responseCode == 7) {
            resultCode = 7;
            resultMessage = "ITEM ALREADY OWNED";
        } else if (responseCode == 1) {
            resultCode = 1;
            resultMessage = "User canceled.";

            JoypleLogger.i(TAG + "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            // A cancelled flow removes the record saved by purchaseFlow, matched by product ID.
            GoogleLocalDataManager.getInstance().deletePurchaseDataWithProductID(mRequestItem.getProductId());
        } else {
            resultCode = -3508;
            resultMessage = "Google Error ( " + responseCode + " )";
        }

        if (mPurchaseCallback != null) {
            mPurchaseCallback.onResult(JoypleResult.GetFailResult(resultCode, resultMessage));
        }

        endPurchaseFlow(true);
    }

    private void handlePurchase(Purchase purchase) {

        // 1 = purchased, 2 = pending
        if (purchase.getPurchaseState() == 1) {
            if (checkInappBilling(purchase)) {
                inappBillingResult(mRequestItem, purchase, new IJoypleResultCallback<APurchase>() {
                    @Override
                    public void onResult(JoypleResult<APurchase> result) {
                        mPurchaseCallback.onResult(result);
                        // A failed acknowledgment keeps the local record, so the next
                        // requestPurchase can match it again.
                        endPurchaseFlow(result.isSuccess());
                    }
                });
            } else {  // pending 으로 처리된 경우
                JoypleLogger.d(TAG + "외부 Google Purchase Success : " + purchase.toString());
                GoogleLocalDataManager.getInstance().getPurcaseLocalData(new IJoypleResultCallback<List<GoogleLocalDataInfo>>() {
                    @Override
                    public void onResult(JoypleResult<List<GoogleLocalDataInfo>> result) {
                        for (GoogleLocalDataInfo googleLocalDataInfo : result.getContent()) {
                            JoypleLogger.d(TAG + "Google Local Data : " + googleLocalDataInfo);
                            if (googleLocalDataInfo.getOrderID().equals(purchase.getOrderId())) {
                                pendingBillingFinish(googleLocalDataInfo);
                            }
                        }
                    }
                });
            }
        } else if (purchase.getPurchaseState() == 2) {
            JoypleLogger.d(TAG + "PENDING Purchase : " + purchase.toString());
            GoogleLocalDataManager.getInstance().deletePurchaseData(mRequestItem.getPaymentKey());

            GoogleLocalDataInfo gpLocalDataInfo = GoogleLocalDataInfo.newBuilder()
                    .joypleInAppItem(mRequestItem)
                    .googlePurchase(purchase)
                    .build();

            GoogleLocalDataManager.getInstance().savePurcaseData(gpLocalDataInfo);

            if (mPurchaseCallback != null) {
                mPurchaseCallback.onResult(JoypleResult.GetFailResult(-3522, "PENDING Purchase!!"));
            }

            // Keeps the pending record just saved: pendingBillingFinish looks it up later.
            endPurchaseFlow(false);
        }
    }

    /**
     * Acknowledges with the stored payload, then saves the receipt. Consumption and record
     * deletion happen only after the receipt is saved; a failure at any earlier step returns
     * silently and keeps the record for a later attempt.
     */
    private void pendingBillingFinish(final GoogleLocalDataInfo googleLocalDataInfo) {
        JoypleLogger.d(TAG + "pending finish start");
        AcknowledgePurchaseParams.Builder acknowledgePurchaseParams =
                AcknowledgePurchaseParams
                        .newBuilder()
                        .setPurchaseToken(googleLocalDataInfo.getGooglePurchase().getPurchaseToken())
                        .setDeveloperPayload(googleLocalDataInfo.getGoogleDeveloperPayload());

        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() != 0) {
                    return;
                }

                try {
                    final ARequestItem requestItem = googleLocalDataInfo.getRequestInappItem();
                    final APurchase iabPurchase = new PurchaseGoogle(requestItem, requestItem.getItemType(),
                            googleLocalDataInfo.getGooglePurchase().getOriginalJson());

                    JoypleIabAPI.requestSaveReceipt(iabPurchase, new IJoypleResultCallback<JSONObject>() {
                        @Override
                        public void onResult(JoypleResult<JSONObject> result) {
                            if (!result.isSuccess())
                                return;

                            JoypleLogger.d(TAG + "Google Pending Purchase Save Recepit Success!");
                            consume(iabPurchase, null);

                            GoogleLocalDataManager.getInstance().deletePurchaseData(googleLocalDataInfo);
                            JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.BILLING_GOOGLE_PENDING_SUCCESS);
                        }
                    });
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * False when no purchase flow is waiting for a result, or when the product differs from the
     * one requested.
     */
    private boolean checkInappBilling(Purchase purchase) {
        if (mPurchaseCallback == null) {
            return false;
        }

        return TextUtils.equals(mRequestItem.getProductId(), purchase.getSku());
    }

    /**
     * Acknowledges with the item's developer payload before building the result. An empty order ID
     * is replaced by "paymentKey.userKey"; for example, payment key P1 and user key U9 give
     * "P1.U9".
     */
    private void inappBillingResult(final ARequestItem inAppItem, final Purchase purchase, final IJoypleResultCallback<APurchase> callback) {
        AcknowledgePurchaseParams.Builder acknowledgePurchaseParams =
                AcknowledgePurchaseParams
                        .newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .setDeveloperPayload(inAppItem.getPGDeveloperPayload());

        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() != 0) {
                    callback.onResult(JoypleResult.GetFailResult(billingResult.getResponseCode(), "acknowledgePurchase error "));
                    return;
                }

                try {
                    // PurchaseGoogle falls back to "paymentKey.userKey" for an empty order id.
                    APurchase purchaseData = new PurchaseGoogle(inAppItem, inAppItem.getItemType(), purchase.getOriginalJson());

                    callback.onResult(JoypleResult.GetSuccessResult(purchaseData));
                } catch (JSONException e) {
                    callback.onResult(JoypleResult.GetFailResult(-3502, "Failed to parse purchase data."));
                }
            }
        });
    }

    /**
     * Allows only one flagged operation at a time; a second one fails with code 3 until
     * flagEndAsync runs. Every path that sets the flag must end it, or all later buys and parallel
     * queries fail.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                String message = "Can't start async operation (" +
                        operation + ") because another async operation (" +
                        mAsyncOperation + ") is in progress.";
                throw new IabAsyncInProgressException(3, message);
            }

            mAsyncOperation = operation;
            mAsyncInProgress = true;
            JoypleLogger.d(TAG + "Starting async operation: " + operation);
        }
    }

    class IabAsyncInProgressException  extends Exception {
        private int _errorCode;
        private String _errorMessage;

        IabAsyncInProgressException(int errorCode, String message) {
            super(message);

            _errorCode = errorCode;
            _errorMessage = message;
        }

        public int getErrorCode() {
            return _errorCode;
        }

        public String getErrorMessage() {
            return _errorMessage;
        }
    }

    private void flagEndAsync() {
        synchronized (mAsyncInProgressLock) {
            JoypleLogger.d(TAG + "Ending async operation: " + mAsyncOperation);
            mAsyncOperation = "";
            mAsyncInProgress = false;
        }
    }

    /**
     * isPurchaseData false keeps the saved record for later recovery. In every case the request,
     * its callback and the async flag are cleared.
     */
    private void endPurchaseFlow(boolean isPurchaseData) {
        if (mRequestItem != null && isPurchaseData) {
            GoogleLocalDataManager.getInstance().deletePurchaseData(mRequestItem.getPaymentKey());
        }

        mPurchaseCallback = null;
        mRequestItem = null;
        flagEndAsync();
    }

    /**
     * Only response 0 counts as supported; any other value is logged and treated as unsupported.
     */
    private boolean areSubscriptionsSupported() {
        int responseCode = mBillingClient.isFeatureSupported("subscriptions").getResponseCode();
        if (responseCode != 0) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }

        return responseCode == 0;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
