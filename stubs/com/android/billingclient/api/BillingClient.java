/*
 * Stand-in for the Play Billing client library (com.android.billingclient 2.x), which can't be had
 * here, with the members GoogleIabService_v2 calls. It connects, answers item details from the small product list below, keeps the purchases the
 * device owns, and answers every purchase unpaid: the store screen (ProxyBillingActivity) can only
 * be closed, which cancels. Only tests switch it to paid or pending, or give it a promotion
 * purchase (setAnswer, completePending, addPromotion).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public static final int UNPAID = 0;
    public static final int PAID = 1;
    public static final int PENDING = 2;

    /** The store's products: id to SkuDetails JSON. */
    static final Map<String, JSONObject> PRODUCTS = new LinkedHashMap<>();
    /** Purchases the device owns (not consumed), shared by every client as the store app's are. */
    private static final List<Purchase> OWNED = new ArrayList<>();
    private static int sAnswer = UNPAID;
    private static int sOrderNo;
    private static BillingClient sLastClient;
    static BillingClient sFlowClient;

    static {
        product("gem_100", "inapp", "100 Gems", 1990000L);
        product("gem_500", "inapp", "500 Gems", 7990000L);
        product("vip_month", "subs", "VIP Monthly", 4990000L);
    }

    private final PurchasesUpdatedListener mListener;
    private final String mPackageName;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private boolean mReady;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mListener = listener;
        mPackageName = context.getPackageName();
        sLastClient = this;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mMain.post(() -> {
            mReady = true;
            listener.onBillingSetupFinished(new BillingResult(0));
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void endConnection() {
        mReady = false;
    }

    /** Every feature is supported. */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(mReady ? 0 : -1);
    }

    /** The listed products of the asked type; unknown ids are left out. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            JSONObject product = PRODUCTS.get(sku);
            if (product != null && product.optString("type").equals(params.type)) {
                found.add(new SkuDetails(product.toString()));
            }
        }
        mMain.post(() -> listener.onSkuDetailsResponse(new BillingResult(mReady ? 0 : -1), found));
    }

    /** The owned purchases of one type. */
    public Purchase.PurchasesResult queryPurchases(String type) {
        List<Purchase> found = new ArrayList<>();
        synchronized (OWNED) {
            for (Purchase purchase : OWNED) {
                if (type.equals(purchase.json.optString("type"))) {
                    found.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(mReady ? 0 : -1, found);
    }

    /** Shows the store screen, unless a test made the store paid or pending. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.sku == null) {
            return new BillingResult(5);
        }
        String sku;
        try {
            sku = new JSONObject(params.sku.getOriginalJson()).optString("productId");
        } catch (JSONException e) {
            return new BillingResult(5);
        }
        if (sAnswer == UNPAID) {
            sFlowClient = this;
            activity.startActivity(new Intent(activity, ProxyBillingActivity.class)
                    .putExtra(ProxyBillingActivity.EXTRA_SKU, params.sku.getOriginalJson()));
            return new BillingResult(0);
        }
        final List<Purchase> bought = new ArrayList<>();
        bought.add(own(sku, "GPA." + (++sOrderNo), sAnswer));
        mMain.post(() -> mListener.onPurchasesUpdated(new BillingResult(0), bought));
        return new BillingResult(0);
    }

    /** The purchase is no longer owned. */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final boolean owned = remove(params.token) != null;
        mMain.post(() -> listener.onConsumeResponse(new BillingResult(owned ? 0 : 8), params.token));
    }

    /** Marks it acknowledged and keeps the developer payload in its JSON. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int code = 8;
        synchronized (OWNED) {
            Purchase purchase = remove(params.token);
            if (purchase != null) {
                code = purchase.getPurchaseState() == 1 ? 0 : 6;
                try {
                    if (code == 0) {
                        purchase.json.put("acknowledged", true).put("developerPayload", params.payload);
                    }
                    OWNED.add(new Purchase(purchase.json.toString(), ""));
                } catch (JSONException e) {
                    code = 6;
                }
            }
        }
        final int result = code;
        mMain.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(result)));
    }

    /** From the store screen: the person closed it without paying. */
    void flowClosed() {
        sFlowClient = null;
        mMain.post(() -> mListener.onPurchasesUpdated(new BillingResult(1), null));
    }

    // ---- test-only switches ----

    /** UNPAID (the default), PAID or PENDING: how the next purchases end. */
    public static void setAnswer(int answer) {
        sAnswer = answer;
    }

    /** Forgets owned purchases and goes back to unpaid. */
    public static void reset() {
        synchronized (OWNED) {
            OWNED.clear();
        }
        sAnswer = UNPAID;
    }

    /** A purchase made outside the game (promotion code): owned, no order id, not acknowledged. */
    public static void addPromotion(String sku) {
        own(sku, "", 1);
    }

    /** The pending purchases get paid; the last client's listener hears of them. */
    public static void completePending() throws JSONException {
        final List<Purchase> paid = new ArrayList<>();
        synchronized (OWNED) {
            for (int i = 0; i < OWNED.size(); i++) {
                if (OWNED.get(i).getPurchaseState() == 2) {
                    Purchase purchase = new Purchase(OWNED.get(i).json.put("purchaseState", 1).toString(), "");
                    OWNED.set(i, purchase);
                    paid.add(purchase);
                }
            }
        }
        final BillingClient client = sLastClient;
        client.mMain.post(() -> client.mListener.onPurchasesUpdated(new BillingResult(0), paid));
    }

    private static Purchase own(String sku, String orderId, int state) {
        try {
            JSONObject product = PRODUCTS.get(sku);
            String packageName = sLastClient == null ? "" : sLastClient.mPackageName;
            Purchase purchase = new Purchase(new JSONObject()
                    .put("orderId", orderId)
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("type", product == null ? "inapp" : product.optString("type"))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", state)
                    .put("purchaseToken", "token-" + UUID.randomUUID())
                    .put("acknowledged", false)
                    .toString(), "");
            synchronized (OWNED) {
                OWNED.add(purchase);
            }
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase remove(String token) {
        synchronized (OWNED) {
            for (int i = 0; i < OWNED.size(); i++) {
                if (OWNED.get(i).getPurchaseToken().equals(token)) {
                    return OWNED.remove(i);
                }
            }
        }
        return null;
    }

    private static void product(String sku, String type, String title, long micros) {
        try {
            PRODUCTS.put(sku, new JSONObject()
                    .put("productId", sku)
                    .put("type", type)
                    .put("title", title)
                    .put("description", title + " (stand-in store)")
                    .put("price", String.format(java.util.Locale.US, "$%.2f", micros / 1000000d))
                    .put("price_amount_micros", micros)
                    .put("price_currency_code", "USD")
                    .put("iconUrl", ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
