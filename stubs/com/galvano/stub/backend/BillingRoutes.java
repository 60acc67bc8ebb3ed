/*
 * Part of the backend stand-in (see BackendStub): the bill server's payment calls under /bill/pay.
 * It hands out market info and payment keys, and saves a receipt only for a key it issued to the
 * same user, market and product, once per store receipt.
 */
package com.galvano.stub.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class BillingRoutes {
    private static final Map<BackendStub, BillingRoutes> ALL = Collections.synchronizedMap(new WeakHashMap<BackendStub, BillingRoutes>());

    /** Payment key -> what /pay/key was sent (userkey, market_code, product_id, extra_data, ...). */
    public final Map<String, Map<String, String>> keys = new ConcurrentHashMap<>();
    /** Payment key -> what /pay/receipt was sent, once saved. */
    public final Map<String, Map<String, String>> receipts = new ConcurrentHashMap<>();
    /** Error codes the next receipt calls answer, one each (a server having trouble). */
    public final ConcurrentLinkedQueue<Integer> receiptErrors = new ConcurrentLinkedQueue<>();
    /** Receipt calls received, saved or not. */
    public final AtomicInteger receiptCalls = new AtomicInteger();

    private final AtomicInteger mNextKey = new AtomicInteger(1000);

    public static BillingRoutes of(BackendStub stub) {
        return ALL.get(stub);
    }

    static void register(BackendStub stub) {
        BillingRoutes routes = new BillingRoutes();
        ALL.put(stub, routes);
        stub.route("/bill/pay/init", CommonRoutes.json(routes::init));
        stub.route("/bill/pay/key", CommonRoutes.json(routes::key));
        stub.route("/bill/pay/receipt", CommonRoutes.json(routes::receipt));
        stub.route("/bill/pay/fail/restore", CommonRoutes.json(routes::failRestore));
        stub.route("/bill/pay/purchase-history/restore", CommonRoutes.json(routes::historyRestore));
        stub.route("/bill/pay/subscription/check", CommonRoutes.json(routes::subscriptionCheck));
        stub.route("/bill/pay/subscription/check-expires", CommonRoutes.json(routes::subscriptionExpires));
    }

    private static void deviceInfo(BackendStub.Call call) throws BackendStub.ApiError {
        if (!call.headers.getOrDefault("device-info", "").contains("udid=")) {
            throw new BackendStub.ApiError(-101, "INVALID_PARAMETER_Device-Info");
        }
    }

    /** ONE store gets its license key, MyCard and Alipay their ids and the products they sell. */
    private JSONObject init(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        deviceInfo(call);
        String secret = call.param("client_secret");
        JSONObject info;
        switch (call.param("market_code")) {
            case "2":
                info = new JSONObject().put("license_key", "license-" + secret);
                break;
            case "21":
                info = new JSONObject().put("fac_service_id", "fac-" + secret).put("products", products("TWD", 30, 150));
                break;
            case "25":
                info = new JSONObject().put("app_id", "app-" + secret).put("products", products("CNY", 6, 30));
                break;
            default:
                return new JSONObject();
        }
        return new JSONObject().put("market_info", info);
    }

    private static JSONArray products(String currency, int price100, int price500) throws JSONException {
        JSONArray products = new JSONArray();
        String[][] list = {{"gem_100", "100 Gems", String.valueOf(price100)}, {"gem_500", "500 Gems", String.valueOf(price500)}};
        for (String[] product : list) {
            products.put(new JSONObject().put("productId", product[0]).put("defaultProductName", product[1])
                    .put("defaultProductDescription", product[1]).put("defaultCurrency", currency)
                    .put("publications", new JSONArray().put(new JSONObject().put("productPrice", product[2]))));
        }
        return products;
    }

    private JSONObject key(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        deviceInfo(call);
        call.param("client_secret");
        call.param("userkey");
        call.param("market_code");
        Map<String, String> issued = new ConcurrentHashMap<>(call.params);
        issued.put("product_id", new JSONObject(call.param("extra_data")).optString("product_id"));
        String paymentKey = "PK" + mNextKey.incrementAndGet();
        keys.put(paymentKey, issued);
        return new JSONObject().put("payment_key", paymentKey);
    }

    /**
     * -106 for a key it never issued; -115 another user's key, -110 another market or product,
     * -104 a store receipt already saved (the client consumes on these three).
     */
    private JSONObject receipt(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        receiptCalls.incrementAndGet();
        deviceInfo(call);
        Integer error = receiptErrors.poll();
        if (error != null) {
            throw new BackendStub.ApiError(error, "RECEIPT_SERVER_ERROR");
        }
        call.param("client_secret");
        String paymentKey = call.param("payment_key");
        Map<String, String> issued = keys.get(paymentKey);
        if (issued == null) {
            throw new BackendStub.ApiError(-106, "NOT_ISSUED_PAYMENT_KEY");
        }
        if (!issued.get("userkey").equals(call.param("userkey"))) {
            throw new BackendStub.ApiError(-115, "PAYMENT_KEY_OF_ANOTHER_USER");
        }
        if (!issued.get("market_code").equals(call.param("market_code")) || !issued.get("product_id").equals(call.param("product_id"))) {
            throw new BackendStub.ApiError(-110, "PAYMENT_KEY_MISMATCH");
        }
        String receipt = call.param("receipt");
        for (Map<String, String> saved : receipts.values()) {
            if (saved.get("receipt").equals(receipt)) {
                throw new BackendStub.ApiError(-104, "ALREADY_SAVED_RECEIPT");
            }
        }
        receipts.put(paymentKey, new ConcurrentHashMap<>(call.params));
        return new JSONObject().put("payment_key", paymentKey).put("order_id", call.opt("order_id"));
    }

    /** The user's keys on this market that never got a receipt. */
    private JSONObject failRestore(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        deviceInfo(call);
        String userKey = call.param("userkey");
        String market = call.param("market_code");
        List<String> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> key : keys.entrySet()) {
            if (userKey.equals(key.getValue().get("userkey")) && market.equals(key.getValue().get("market_code"))
                    && !receipts.containsKey(key.getKey())) {
                found.add(key.getKey());
            }
        }
        Collections.sort(found);
        return new JSONObject().put("payment_keys", new JSONArray(found));
    }

    /** The user's saved keys whose store order id or receipt is in the listed purchases. */
    private JSONObject historyRestore(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        deviceInfo(call);
        String userKey = call.param("userkey");
        JSONArray purchases = new JSONArray(call.opt("purchasesList").isEmpty() ? "[]" : call.opt("purchasesList"));
        List<String> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> saved : receipts.entrySet()) {
            for (int i = 0; i < purchases.length(); i++) {
                JSONObject purchase = purchases.getJSONObject(i);
                if (userKey.equals(saved.getValue().get("userkey"))
                        && (purchase.optString("order_id").equals(saved.getValue().get("order_id"))
                        || purchase.optString("receipt").equals(saved.getValue().get("receipt")))) {
                    found.add(saved.getKey());
                    break;
                }
            }
        }
        Collections.sort(found);
        return new JSONObject().put("payment_keys", new JSONArray(found));
    }

    /** Whether the logged-in user saved a subscription receipt with this order id. */
    private JSONObject subscriptionCheck(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        String userKey = call.param("userkey");
        String orderId = call.param("transaction_id");
        for (Map<String, String> saved : receipts.values()) {
            if (userKey.equals(saved.get("userkey")) && orderId.equals(saved.get("order_id"))
                    && "true".equals(saved.get("is_subscription"))) {
                return new JSONObject().put("is_valid", true);
            }
        }
        return new JSONObject().put("is_valid", false);
    }

    /** Expired unless the user saved a subscription receipt for the product. */
    private JSONObject subscriptionExpires(BackendStub.Call call) throws BackendStub.ApiError, JSONException {
        String userKey = call.param("userkey");
        String productId = call.param("product_id");
        for (Map<String, String> saved : receipts.values()) {
            if (userKey.equals(saved.get("userkey")) && productId.equals(saved.get("product_id"))
                    && "true".equals(saved.get("is_subscription"))) {
                return new JSONObject().put("is_expired", false);
            }
        }
        return new JSONObject().put("is_expired", true);
    }
}
