/*
 * Stand-in for the Play Billing client library (com.android.billingclient 2.x), which can't be had
 * here, under the obfuscated names GoogleIabService_v2 calls: d = BillingClient (d.a its builder),
 * f/n/q/k/b its listeners, h BillingResult, l Purchase, o SkuDetails, p/g/j/a_2 the params.
 * It connects, answers item details from the small product list below, keeps the purchases the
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

public class d {
    public static final int UNPAID = 0;
    public static final int PAID = 1;
    public static final int PENDING = 2;

    /** The store's products: id to SkuDetails JSON. */
    static final Map<String, JSONObject> PRODUCTS = new LinkedHashMap<>();
    /** Purchases the device owns (not consumed), shared by every client as the store app's are. */
    private static final List<l> OWNED = new ArrayList<>();
    private static int sAnswer = UNPAID;
    private static int sOrderNo;
    private static d sLastClient;
    static d sFlowClient;

    static {
        product("gem_100", "inapp", "100 Gems", 1990000L);
        product("gem_500", "inapp", "500 Gems", 7990000L);
        product("vip_month", "subs", "VIP Monthly", 4990000L);
    }

    private final n mListener;
    private final String mPackageName;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private boolean mReady;

    private d(Context context, n listener) {
        mListener = listener;
        mPackageName = context.getPackageName();
        sLastClient = this;
    }

    public static a a(Context context) {
        return new a(context);
    }

    /** Builder: a(listener), a() = enablePendingPurchases, b() = build. */
    public static class a {
        private final Context mContext;
        private n mListener;

        a(Context context) {
            mContext = context;
        }

        public a a(n listener) {
            mListener = listener;
            return this;
        }

        public a a() {
            return this;
        }

        public d b() {
            return new d(mContext, mListener);
        }
    }

    /** startConnection. */
    public void a(final f listener) {
        mMain.post(() -> {
            mReady = true;
            listener.onBillingSetupFinished(new h(0));
        });
    }

    /** isReady. */
    public boolean a() {
        return mReady;
    }

    /** endConnection. */
    public void b() {
        mReady = false;
    }

    /** isFeatureSupported: every feature is. */
    public h a(String feature) {
        return new h(mReady ? 0 : -1);
    }

    /** querySkuDetailsAsync: the listed products of the asked type; unknown ids are left out. */
    public void a(p params, final q listener) {
        final List<o> found = new ArrayList<>();
        for (String sku : params.skus) {
            JSONObject product = PRODUCTS.get(sku);
            if (product != null && product.optString("type").equals(params.type)) {
                found.add(new o(product.toString()));
            }
        }
        mMain.post(() -> listener.onSkuDetailsResponse(new h(mReady ? 0 : -1), found));
    }

    /** queryPurchases: the owned purchases of one type. */
    public l.a_2 b(String type) {
        List<l> found = new ArrayList<>();
        synchronized (OWNED) {
            for (l purchase : OWNED) {
                if (type.equals(purchase.json.optString("type"))) {
                    found.add(purchase);
                }
            }
        }
        return new l.a_2(mReady ? 0 : -1, found);
    }

    /** launchBillingFlow: shows the store screen, unless a test made the store paid or pending. */
    public h a(Activity activity, g params) {
        if (params.sku == null) {
            return new h(5);
        }
        String sku;
        try {
            sku = new JSONObject(params.sku.a()).optString("productId");
        } catch (JSONException e) {
            return new h(5);
        }
        if (sAnswer == UNPAID) {
            sFlowClient = this;
            activity.startActivity(new Intent(activity, ProxyBillingActivity.class)
                    .putExtra(ProxyBillingActivity.EXTRA_SKU, params.sku.a()));
            return new h(0);
        }
        final List<l> bought = new ArrayList<>();
        bought.add(own(sku, "GPA." + (++sOrderNo), sAnswer));
        mMain.post(() -> mListener.onPurchasesUpdated(new h(0), bought));
        return new h(0);
    }

    /** consumeAsync: the purchase is no longer owned. */
    public void a(final j params, final k listener) {
        final boolean owned = remove(params.token) != null;
        mMain.post(() -> listener.onConsumeResponse(new h(owned ? 0 : 8), params.token));
    }

    /** acknowledgePurchase: marks it acknowledged and keeps the developer payload in its JSON. */
    public void a(a_2 params, final b listener) {
        int code = 8;
        synchronized (OWNED) {
            l purchase = remove(params.token);
            if (purchase != null) {
                code = purchase.d() == 1 ? 0 : 6;
                try {
                    if (code == 0) {
                        purchase.json.put("acknowledged", true).put("developerPayload", params.payload);
                    }
                    OWNED.add(new l(purchase.json.toString(), ""));
                } catch (JSONException e) {
                    code = 6;
                }
            }
        }
        final int result = code;
        mMain.post(() -> listener.onAcknowledgePurchaseResponse(new h(result)));
    }

    /** From the store screen: the person closed it without paying. */
    void flowClosed() {
        sFlowClient = null;
        mMain.post(() -> mListener.onPurchasesUpdated(new h(1), null));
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
        final List<l> paid = new ArrayList<>();
        synchronized (OWNED) {
            for (int i = 0; i < OWNED.size(); i++) {
                if (OWNED.get(i).d() == 2) {
                    l purchase = new l(OWNED.get(i).json.put("purchaseState", 1).toString(), "");
                    OWNED.set(i, purchase);
                    paid.add(purchase);
                }
            }
        }
        final d client = sLastClient;
        client.mMain.post(() -> client.mListener.onPurchasesUpdated(new h(0), paid));
    }

    private static l own(String sku, String orderId, int state) {
        try {
            JSONObject product = PRODUCTS.get(sku);
            String packageName = sLastClient == null ? "" : sLastClient.mPackageName;
            l purchase = new l(new JSONObject()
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

    private static l remove(String token) {
        synchronized (OWNED) {
            for (int i = 0; i < OWNED.size(); i++) {
                if (OWNED.get(i).c().equals(token)) {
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
