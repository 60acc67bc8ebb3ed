package com.galvano.platform.billing.pg.google;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.a_2;
import com.android.billingclient.api.b;
import com.android.billingclient.api.d;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;
import com.android.billingclient.api.n;
import com.android.billingclient.api.o;
import com.android.billingclient.api.p;
import com.android.billingclient.api.q;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.billing.IabExternalPurchase;
import com.galvano.platform.billing.IabInventory;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabSkuDetails;
import com.galvano.platform.billing.JoypleIabAPI;
import com.galvano.platform.billing.JoypleInAppItem;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.billing.pg.google.v2.GoogleLocalDataInfo;
import com.galvano.platform.billing.pg.google.v2.GoogleLocalDataManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleThreadManager;
import com.galvano.platform.common.internal.JoypleStatusManager;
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

public class GoogleIabService_v2 implements n, IIabService {
    private static final String TAG =  JoypleUtil.GetClassTagName(GoogleIabService_v2.class);

    private final Object mAsyncInProgressLock = new Object();
    private boolean mIsServiceConnected;
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    /**
     * Stays -1 until the first setup finishes; 0 is the only value treated as success.
     */
    private int mBillingClientResponseCode = -1;

    private d mBillingClient;
    private Activity mActivity;
    private JoypleResultCallback<IabPurchase> mPurchaseCallback;

    /**
     * Keyed by product ID. Filled by checkInAppLocalData and emptied one entry at a time by
     * buyItemWithExternalPayment.
     */
    private HashMap<String, IabExternalPurchase> mExternalPaymentProductIDs = new HashMap<>();
    private long mTotalRAM = 0;
    private final Object mReauestItemDetailsLock = new Object();

    public GoogleIabService_v2(Activity activity) {
        mActivity = activity;

        mBillingClient = d.a(activity)
                .a(this)
                .a()
                .b();

        GoogleLocalDataManager.getInstance().initialize(activity);

        ActivityManager am = (ActivityManager) activity.getSystemService("activity");
        if(am != null) {
            // Below API 16 the RAM size is left at 0, which keeps item queries serial.
            if (Build.VERSION.SDK_INT < 16) {
                mTotalRAM = 0;
            } else {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                mTotalRAM = mi.totalMem / 1048576L;
            }
        }

    }

    @Override
    public void startIabService(final JoypleResultCallback<Void> callback) {
        startServiceConnection(new Runnable(){
            @Override
            public void run() {
                if (mBillingClientResponseCode == 0) {
                    callback.onResult(JoypleResult.getSuccessResult());
                } else {
                    callback.onResult(JoypleResult.getFailResult(mBillingClientResponseCode, "Google Error ( " + mBillingClientResponseCode + " )"));
                }
            }
        });
    }

    /**
     * Despite the parameter name, the runnable runs after every setup result, not only on 0.
     * Callers check mBillingClientResponseCode themselves.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.a(new f() {
            @Override
            public void onBillingSetupFinished(h p0) {
                Log.d(TAG, "Setup finished. Response code: " + p0.a());

                mBillingClientResponseCode = p0.a();

                // The connected flag is set only for result 0 and cleared only when the service
                // disconnects.
                if (mBillingClientResponseCode == 0) {
                    mIsServiceConnected = true;
                }

                if (null != executeOnSuccess) {
                    executeOnSuccess.run();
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
            JoypleThreadManager.getInstance().execute(runnable);
        }
        else {
            startServiceConnection(runnable);
        }
    }

    @Override
    public void stopIabService() {
        JoypleLogger.d(TAG + "Destroying GoogleIabService.");
        // The client is closed and cleared only when its a() check passes; otherwise the reference
        // is kept.
        if (mBillingClient != null && mBillingClient.a()) {
            mBillingClient.b();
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
    public void requestItemDetails(final boolean isSubscription, final List<String> productIds, final JoypleResultCallback<List<IabSkuDetails>> callback) {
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
    private BlockingQueue<List<IabSkuDetails>> mReceviceItemList;

    /**
     * Holds the async flag for the whole batch, so the shared counters below are used by one
     * parallel query at a time. Ids are split into chunks of 20: 45 ids give section 2 and
     * remainder 5, so three chunks cover [0,20), [20,40) and [40,45).
     */
    private void queryItemDetailsWithParallel(final boolean isSubscription, final List<String> productIds, final JoypleResultCallback<List<IabSkuDetails>> callback) {
        try {
            flagStartAsync("queryItemDetails");
        } catch (IabAsyncInProgressException e) {
            callback.onResult(JoypleResult.getFailResult(e.getErrorCode(), e.getErrorMessage()));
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
                mReceviceItemList = new ArrayBlockingQueue<List<IabSkuDetails>>(mRequestItemInfoSize);

                int i = 0;
                for (final ArrayList<String> newProductIds : productIdData) {
                    JoypleLogger.w(TAG + "Run ItemDetail Thread Cnt : " + (++i) );
                    queryItemDetailsWithSerial(isSubscription, newProductIds, new JoypleResultCallback<List<IabSkuDetails>>() {
                        @Override
                        public void onResult(JoypleResult<List<IabSkuDetails>> result) {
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
                                    callback.onResult(JoypleResult.getFailResult(mRequestResponseCode.get(), "Google Error ( " + mRequestResponseCode.get() + " )"));
                                    return;
                                }

                                List<IabSkuDetails> resultValue = new ArrayList<IabSkuDetails>();
                                while (!mReceviceItemList.isEmpty()) {
                                    resultValue.addAll(mReceviceItemList.poll());
                                }

                                mReceviceItemList = null;
                                flagEndAsync();
                                callback.onResult(JoypleResult.getSuccessResult(resultValue));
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
    private void queryItemDetailsWithSerial (final boolean isSubscription, final List<String> productIds, final JoypleResultCallback<List<IabSkuDetails>> callback) {

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                p.a_2 builder = p.c();
                builder.a(productIds);

                if (isSubscription)
                    builder.a("subs");
                else
                    builder.a("inapp");

                mBillingClient.a(builder.a(), new q() {
                    @Override
                    public void onSkuDetailsResponse(h p0, List<o> p1) {
                        if (p0.a() != 0) {
                            callback.onResult(JoypleResult.getFailResult(p0.a(), "Google Error ( " + p0.a() + " )"));
                            return;
                        } else {
                            List<IabSkuDetails> resultValue = new ArrayList<IabSkuDetails>();
                            // A null list gives an empty success. Entries that fail to parse are
                            // dropped, not failed.
                            if (p1 != null) {
                                for (o details : p1) {
                                    try {
                                        resultValue.add(new IabSkuDetails(details.c(), details.a()));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            callback.onResult(JoypleResult.getSuccessResult(resultValue));
                        }
                    }
                });

            }
        });
    }

    @Override
    public void requestPurchase(final JoypleResultCallback<IabInventory> callback) {

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                long queryPurchasesRequestTime = System.currentTimeMillis();
                l.a_2 result = mBillingClient.b("inapp");
                JoypleLogger.i(TAG + "Querying purchases inapp elapsed time: " + (System.currentTimeMillis() - queryPurchasesRequestTime) + "ms");
                if (result.b() != 0) {
                    String msg = "queryPurchases() got an error response code : " + result.b();
                    JoypleLogger.w(TAG + msg);
                    callback.onResult(JoypleResult.getFailResult(result.b(), msg));
                    return;
                }

                IabInventory inv = new IabInventory();

                for (l purchase : result.c()) {
                    try {
                        JoypleLogger.i(TAG + "Not Consume purchases Item Info : " + purchase.toString());
                        // 1 = purchased
                        if (purchase.d() == 1) {
                            if (purchase.f()) {
                                if (!purchase.a().isEmpty()) {
                                    IabPurchase iabPurchase = new IabPurchase();
                                    iabPurchase.setGoogle("inapp", purchase.g(), purchase.h());
                                    inv.addPurchase(iabPurchase);
                                } else if (!purchase.e().isEmpty()) {
                                    IabPurchase iabPurchase = new IabPurchase();
                                    iabPurchase.setGoogle("inapp", purchase.g(), purchase.h());
                                    iabPurchase.setCustomOrderId(iabPurchase.getPaymentKey() + "." + iabPurchase.getUserKey());
                                    inv.addPurchase(iabPurchase);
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
                    l.a_2 subscriptionResult = mBillingClient.b("subs");
                    JoypleLogger.i(TAG + "Querying purchases subs elapsed time: " + (System.currentTimeMillis() - queryPurchasesRequestTime) + "ms");
                    // A failed subscription query is only logged. The inapp results gathered so
                    // far are still returned as success.
                    if (subscriptionResult.b() == 0 && subscriptionResult.c() != null) {
                        for (l purchase : subscriptionResult.c()) {
                            try {
                                JoypleLogger.i(TAG + "Subscription purchases Item Info : " + purchase.toString());
                                if (purchase.d() == 1) {
                                    if (purchase.f()) {
                                        IabPurchase iabPurchase = new IabPurchase();
                                        iabPurchase.setGoogle("subs", purchase.g(), purchase.h());
                                        inv.addPurchase(iabPurchase);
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
                if(mExternalPaymentProductIDs.size() > 0) {
                    JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.BILLING_EXTERNAL_PURCHASE);
                }

                callback.onResult(JoypleResult.getSuccessResult(inv));
            }
        });
    }

    /**
     * Matches an unfinished purchase against locally saved requests by product ID (purchase.b()),
     * then blocks the calling thread on a one-count latch until that match is settled. Exactly one
     * path counts the latch down: the acknowledgment callback when a record matches, or the
     * no-match branch otherwise. Any exception, including an interrupted wait, is swallowed, and
     * the purchase is then simply left out of the inventory.
     */
    private void checkInAppLocalData(final l purchase, final IabInventory inv) {
        try {
            final CountDownLatch latchLocalData = new CountDownLatch(1);

            GoogleLocalDataManager.getInstance().getPurcaseLocalData(new JoypleResultCallback<List<GoogleLocalDataInfo>>() {
                @Override
                public void onResult(JoypleResult<List<GoogleLocalDataInfo>> result) {
                    boolean sameRequestId = false;
                    // Only the first saved record with the same product ID is used. Whether or not
                    // the acknowledgment succeeds, that record is deleted afterwards. On success
                    // the purchase joins the inventory; on failure it is consumed instead.
                    for (final GoogleLocalDataInfo googleLocalDataInfo : result.getContent()) {
                        if (purchase.b().equals(googleLocalDataInfo.getProductID())) {
                            inappBillingResult(googleLocalDataInfo.getRequestInappItem(), purchase, new JoypleResultCallback<IabPurchase>() {
                                @Override
                                public void onResult(JoypleResult<IabPurchase> result) {
                                    if (!result.isSuccess()) {
                                        try {
                                            JoypleLogger.d(TAG + "test google responseCode : " + result.getErrorCode());
                                            IabPurchase iabPurchase = new IabPurchase();
                                            iabPurchase.setGoogle("inapp", purchase.g(), purchase.h());
                                            consume(iabPurchase, null);
                                        } catch (JSONException e) {

                                        }
                                    } else {
                                        inv.addPurchase(result.getContent());
                                    }
                                    GoogleLocalDataManager.getInstance().deletePurchaseData(googleLocalDataInfo);
                                    latchLocalData.countDown();
                                }
                            });
                            sameRequestId = true;
                            break;
                        }
                    }

                    // With no saved record, a purchase whose a() is empty is kept for
                    // buyItemWithExternalPayment, keyed by product ID. Any other purchase is
                    // consumed straight away without being reported.
                    if (!sameRequestId) {
                        if (purchase.a().isEmpty()) {
                            mExternalPaymentProductIDs.put(purchase.b(), new IabExternalPurchase(purchase.b(), "inapp", purchase.g()));
                        } else {
                            try {
                                IabPurchase iabPurchase = new IabPurchase();
                                iabPurchase.setGoogle("inapp", purchase.g(), purchase.h());
                                consume(iabPurchase, null);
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
    public void buyItem(final Activity activity, final JoypleInAppItem requestItem, JSONObject param, final JoypleResultCallback<IabPurchase> callback) {
        // The flag stays set after a successful launch. It is cleared by endPurchaseFlow once
        // onPurchasesUpdated reports back, or here when the check or the launch fails.
        try {
            flagStartAsync("launchPurchaseFlow");
        } catch (IabAsyncInProgressException e) {
            callback.onResult(JoypleResult.getFailResult(e.getErrorCode(), e.getErrorMessage()));
            return;
        }

        checkSubsPurchase(requestItem, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    flagEndAsync();
                    callback.onResult(JoypleResult.getFailResult(result));
                    return;
                }

                purchaseFlow(requestItem, new JoypleResultCallback<IabPurchase>() {
                    @Override
                    public void onResult(JoypleResult<IabPurchase> result) {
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
    private void checkSubsPurchase(final JoypleInAppItem requestItem, final JoypleResultCallback<Void> callback) {
        if (requestItem.getItemType().equals("inapp")) {
            callback.onResult(JoypleResult.getSuccessResult());
            return;
        }

        requestPurchase(new JoypleResultCallback<IabInventory>() {
            @Override
            public void onResult(JoypleResult<IabInventory> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.getFailResult(result));
                    return;
                }

                boolean blockSubsPurchase = false;
                IabInventory inventory = result.getContent();
                if (inventory != null && inventory.getPurchases() != null) {
                    for (IabPurchase iabPurchase : inventory.getPurchases()) {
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
                    callback.onResult(JoypleResult.getFailResult(-3421, "You already own a subscription product."));
                } else {
                    callback.onResult(JoypleResult.getSuccessResult());
                }
            }
        });
    }

    private void purchaseFlow(final JoypleInAppItem requestItem, final JoypleResultCallback<IabPurchase> callback) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                List<String> productIds = new ArrayList<String>();
                productIds.add(requestItem.getProductId());
                p.a_2 builder = p.c();
                builder.a(productIds);
                builder.a(requestItem.getItemType());
                mBillingClient.a(builder.a(), new q() {
                    @Override
                    public void onSkuDetailsResponse(h p0, List<o> p1) {
                        if (p0.a() != 0) {
                            callback.onResult(JoypleResult.getFailResult(p0.a(), "Google Error ( " + p0.a() + " )"));
                            return;
                        }

                        // No details for the product means the flow cannot launch; this fails with
                        // code 4 instead.
                        if (p1.size() == 0) {
                            callback.onResult(JoypleResult.getFailResult(4, "Google Error ( 4 )"));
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
                        g params = g
                                .j()
                                .a(p1.get(0))
                                .a();

                        mBillingClient.a(mActivity, params);
                    }
                });
            }
        });
    }

    @Override
    public void consume(final IabPurchase requestPurchase, final JoypleResultCallback<Void> callback) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                j.a_2 consumeParams = j.c().a(requestPurchase.getToken());
                mBillingClient.a(consumeParams.a(), new k() {
                    @Override
                    public void onConsumeResponse(h p0, String p1) {
                        if (p0.a() != 0) {
                            if (null != callback) {
                                callback.onResult(JoypleResult.getFailResult(p0.a(), "Google Error ( " + p0.a() + " )"));
                            }
                            return;
                        }

                        if (null != callback) {
                            callback.onResult(JoypleResult.getSuccessResult());
                        }
                    }
                });
            }
        });
    }

    private JoypleInAppItem mRequestItem;
    @Override
    public void buyItemWithExternalPayment(final String productId, final String userKey, final String customId, final JoypleResultCallback<IabPurchase> callback) {
        if (mExternalPaymentProductIDs.size() == 0) {
            callback.onResult(JoypleResult.getFailResult(-3523, "No external billing list"));
            return;
        }

        IabExternalPurchase findIabExternalPurchase = null;
        ArrayList<IabExternalPurchase> iabExternalPurchaseList = new ArrayList<IabExternalPurchase>(mExternalPaymentProductIDs.values());
        for (IabExternalPurchase purchase : iabExternalPurchaseList) {
            if (productId.equals(purchase.getProductId())) {
                findIabExternalPurchase = purchase;
                break;
            }
        }

        if (findIabExternalPurchase == null) {
            callback.onResult(JoypleResult.getFailResult(-3524, ""));
            return;
        }

        final JoypleInAppItem requestInAppItem = JoypleInAppItem.createJoypleInAppItem(
                userKey,
                findIabExternalPurchase.getItemType(),
                productId,
                productId,
                0,
                customId);

        final IabExternalPurchase finalFindIabExternalPurchase = findIabExternalPurchase;
        JoypleIabAPI.requestPaymentIabToken(requestInAppItem, new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.getFailResult(result));
                    return;
                }

                JoypleLogger.d("[buyItemWithExternalPayment]requestPaymentIabToken onSuccessEvent");
                requestInAppItem.setPaymentKey(result.getContent().optString("payment_key"));

                try {
                    // The stored original JSON is rebuilt into a purchase so it can be
                    // acknowledged like a normal one.
                    inappBillingResult(requestInAppItem, new l(finalFindIabExternalPurchase.getOriginalJson(), ""), new JoypleResultCallback<IabPurchase>() {
                        @Override
                        public void onResult(JoypleResult<IabPurchase> result) {
                            if (!result.isSuccess()) {
                                callback.onResult(result);
                            } else {
                                final IabPurchase iabPurchase = result.getContent();
                                JoypleIabAPI.requestSaveReceipt(iabPurchase, new JoypleResultCallback<JSONObject>() {
                                    @Override
                                    public void onResult(JoypleResult<JSONObject> result) {
                                        if (!result.isSuccess()) {
                                            callback.onResult(JoypleResult.getFailResult(result));
                                            return;
                                        }

                                        JoypleLogger.d(TAG + "Google ExternalPurchase Save Recepit Success!");
                                        // The entry is removed and consumed only after the receipt
                                        // is saved; any earlier failure leaves it in place for a
                                        // retry.
                                        mExternalPaymentProductIDs.remove(requestInAppItem.getProductId());

                                        consume(iabPurchase, null);
                                        callback.onResult(JoypleResult.getSuccessResult(iabPurchase));
                                    }
                                });
                            }
                        }
                    });
                } catch (JSONException e) {
                    callback.onResult(JoypleResult.getFailResult(-3502, "Failed to parse purchase data."));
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
    public void onPurchasesUpdated(h p0, @Nullable List<l> purchases) {
        final int responseCode = p0.a();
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
                    mPurchaseCallback.onResult(JoypleResult.getFailResult(resultCode, resultMessage));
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
            mPurchaseCallback.onResult(JoypleResult.getFailResult(resultCode, resultMessage));
        }

        endPurchaseFlow(true);
    }

    private void handlePurchase(l purchase) {

        // 1 = purchased, 2 = pending
        if (purchase.d() == 1) {
            if (checkInappBilling(purchase)) {
                inappBillingResult(mRequestItem, purchase, new JoypleResultCallback<IabPurchase>() {
                    @Override
                    public void onResult(JoypleResult<IabPurchase> result) {
                        mPurchaseCallback.onResult(result);
                        // A failed acknowledgment keeps the local record, so the next
                        // requestPurchase can match it again.
                        endPurchaseFlow(result.isSuccess());
                    }
                });
            } else {  // pending 으로 처리된 경우
                JoypleLogger.d(TAG + "외부 Google Purchase Success : " + purchase.toString());
                GoogleLocalDataManager.getInstance().getPurcaseLocalData(new JoypleResultCallback<List<GoogleLocalDataInfo>>() {
                    @Override
                    public void onResult(JoypleResult<List<GoogleLocalDataInfo>> result) {
                        for (GoogleLocalDataInfo googleLocalDataInfo : result.getContent()) {
                            JoypleLogger.d(TAG + "Google Local Data : " + googleLocalDataInfo);
                            if (googleLocalDataInfo.getOrderID().equals(purchase.a())) {
                                pendingBillingFinish(googleLocalDataInfo);
                            }
                        }
                    }
                });
            }
        } else if (purchase.d() == 2) {
            JoypleLogger.d(TAG + "PENDING Purchase : " + purchase.toString());
            GoogleLocalDataManager.getInstance().deletePurchaseData(mRequestItem.getPaymentKey());

            GoogleLocalDataInfo gpLocalDataInfo = GoogleLocalDataInfo.newBuilder()
                    .joypleInAppItem(mRequestItem)
                    .googlePurchase(purchase)
                    .build();

            GoogleLocalDataManager.getInstance().savePurcaseData(gpLocalDataInfo);

            if (mPurchaseCallback != null) {
                mPurchaseCallback.onResult(JoypleResult.getFailResult(-3522, "PENDING Purchase!!"));
            }

            endPurchaseFlow(true);
        }
    }

    /**
     * Acknowledges with the stored payload, then saves the receipt. Consumption and record
     * deletion happen only after the receipt is saved; a failure at any earlier step returns
     * silently and keeps the record for a later attempt.
     */
    private void pendingBillingFinish(final GoogleLocalDataInfo googleLocalDataInfo) {
        JoypleLogger.d(TAG + "pending finish start");
        a_2.a_3 acknowledgePurchaseParams =
                a_2
                        .c()
                        .a(googleLocalDataInfo.getGooglePurchase().c())
                        .b(googleLocalDataInfo.getGoogleDeveloperPayload());

        mBillingClient.a(acknowledgePurchaseParams.a(), new b() {
            @Override
            public void onAcknowledgePurchaseResponse(h p0) {
                if (p0.a() != 0) {
                    return;
                }

                try {
                    final IabPurchase iabPurchase = new IabPurchase();
                    iabPurchase.setGooglePending(googleLocalDataInfo.getGooglePurchase().g(),
                            googleLocalDataInfo.getGooglePurchase().h(),
                            googleLocalDataInfo.getGoogleDeveloperPayload());

                    JoypleIabAPI.requestSaveReceipt(iabPurchase, new JoypleResultCallback<JSONObject>() {
                        @Override
                        public void onResult(JoypleResult<JSONObject> result) {
                            if (!result.isSuccess())
                                return;

                            JoypleLogger.d(TAG + "Google Pending Purchase Save Recepit Success!");
                            consume(iabPurchase, null);

                            GoogleLocalDataManager.getInstance().deletePurchaseData(googleLocalDataInfo);
                            JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.BILLING_GOOGLE_PENDING_SUCCESS);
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
    private boolean checkInappBilling(l purchase) {
        if (mPurchaseCallback == null) {
            return false;
        }

        return TextUtils.equals(mRequestItem.getProductId(), purchase.b());
    }

    /**
     * Acknowledges with the item's developer payload before building the result. An empty order ID
     * is replaced by "paymentKey.userKey"; for example, payment key P1 and user key U9 give
     * "P1.U9".
     */
    private void inappBillingResult(final JoypleInAppItem inAppItem, final l purchase, final JoypleResultCallback<IabPurchase> callback) {
        a_2.a_3 acknowledgePurchaseParams =
                a_2
                        .c()
                        .a(purchase.c())
                        .b(inAppItem.getPGDeveloperPayload());

        mBillingClient.a(acknowledgePurchaseParams.a(), new b() {
            @Override
            public void onAcknowledgePurchaseResponse(h p0) {
                if (p0.a() != 0) {
                    callback.onResult(JoypleResult.getFailResult(p0.a(), "acknowledgePurchase error "));
                    return;
                }

                try {
                    IabPurchase purchaseData = new IabPurchase();
                    purchaseData.setGoogle(inAppItem.getItemType(), purchase.g(), purchase.h());
                    purchaseData.setPaymentKey(inAppItem.getPaymentKey());
                    purchaseData.setUserKey(inAppItem.getUserKey());

                    if(purchaseData.getOrderId().isEmpty()) {
                        purchaseData.setCustomOrderId(inAppItem.getPaymentKey() + "." + inAppItem.getUserKey());
                    }

                    callback.onResult(JoypleResult.getSuccessResult(purchaseData));
                } catch (JSONException e) {
                    callback.onResult(JoypleResult.getFailResult(-3502, "Failed to parse purchase data."));
                }
            }
        });
    }

    /**
     * Allows only one flagged operation at a time; a second one fails with code 3 until
     * flagEndAsync runs. The parameter is only the operation name used in the log message. Every
     * path that sets the flag must end it, or all later buys and parallel queries fail.
     */
    private void flagStartAsync(String refresh) throws IabAsyncInProgressException {
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                String message = "Can't start async operation (" +
                        refresh + ") because another async operation (" +
                        mAsyncOperation + ") is in progress.";
                throw new IabAsyncInProgressException(3, message);
            }

            mAsyncOperation = refresh;
            mAsyncInProgress = true;
            JoypleLogger.d(TAG + "Starting async operation: " + refresh);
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
        int responseCode = mBillingClient.a("subscriptions").a();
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
