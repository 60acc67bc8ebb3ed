/*
 * Shared core of the other stores' billing-client stand-ins (ONE store v5 and v4, MyCard, Alipay,
 * Amazon, the platform's own payment gateway, Facebook cloud play), whose real libraries can't be
 * had here. Each store's client extends it with its product list and purchase JSON. It connects
 * when the store's key is given, answers product queries from the client's list, keeps what the
 * device owns per store, and answers every purchase unpaid (cancelled by the person); only tests
 * set the stores to paid (setPaid).
 */
package com.galvano.stub.store;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class StandInStore {
    public static final int OK = 0;
    public static final int CANCELLED = 1;
    public static final int NOT_CONNECTED = 2;
    public static final int NOT_OWNED = 3;

    /** code is one of the constants above; data holds the JSON texts asked for. */
    public interface Callback {
        void onResult(int code, List<String> data);
    }

    /** Per store: token to purchase JSON, in buying order. */
    private static final Map<String, Map<String, JSONObject>> OWNED = new HashMap<>();
    private static boolean sPaid;
    private static int sOrderNo;

    private final String mStore;
    private final boolean mConfigured;
    private boolean mConnected;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    protected StandInStore(String store, String key) {
        mStore = store;
        mConfigured = key != null && !key.isEmpty();
    }

    /** The store's products, in its own JSON. */
    protected abstract List<JSONObject> products() throws JSONException;

    protected abstract String productId(JSONObject product);

    /** The store's purchase JSON for a paid product. */
    protected abstract JSONObject purchase(String productId, String orderId, String token, String developerPayload)
            throws JSONException;

    public void connect(Callback callback) {
        mConnected = mConfigured;
        answer(callback, mConnected ? OK : NOT_CONNECTED, new ArrayList<String>());
    }

    public void disconnect() {
        mConnected = false;
    }

    public void queryProducts(List<String> productIds, Callback callback) {
        List<String> found = new ArrayList<>();
        try {
            for (JSONObject product : products()) {
                if (productIds.contains(productId(product))) {
                    found.add(product.toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(callback, mConnected ? OK : NOT_CONNECTED, found);
    }

    /** Unpaid: the person cancels. Paid (tests only): the purchase is owned until consumed. */
    public void launchPurchase(Activity activity, String productId, String developerPayload, Callback callback) {
        List<String> bought = new ArrayList<>();
        if (!mConnected || !sPaid) {
            answer(callback, mConnected ? CANCELLED : NOT_CONNECTED, bought);
            return;
        }
        try {
            String token = mStore + "-" + UUID.randomUUID();
            JSONObject purchase = purchase(productId, mStore.toUpperCase() + "." + (++sOrderNo), token, developerPayload);
            owned().put(token, purchase);
            bought.add(purchase.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(callback, OK, bought);
    }

    public void queryPurchases(Callback callback) {
        List<String> found = new ArrayList<>();
        synchronized (OWNED) {
            for (JSONObject purchase : owned().values()) {
                found.add(purchase.toString());
            }
        }
        answer(callback, mConnected ? OK : NOT_CONNECTED, found);
    }

    public void consume(String token, Callback callback) {
        boolean owned;
        synchronized (OWNED) {
            owned = owned().remove(token) != null;
        }
        answer(callback, owned ? OK : NOT_OWNED, new ArrayList<String>());
    }

    // ---- test-only switches ----

    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public static void reset() {
        synchronized (OWNED) {
            OWNED.clear();
        }
        sPaid = false;
    }

    protected static JSONObject json(Object... keyValues) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        return json;
    }

    private Map<String, JSONObject> owned() {
        synchronized (OWNED) {
            Map<String, JSONObject> owned = OWNED.get(mStore);
            if (owned == null) {
                owned = new LinkedHashMap<>();
                OWNED.put(mStore, owned);
            }
            return owned;
        }
    }

    private void answer(final Callback callback, final int code, final List<String> data) {
        mMain.post(() -> callback.onResult(code, data));
    }
}
