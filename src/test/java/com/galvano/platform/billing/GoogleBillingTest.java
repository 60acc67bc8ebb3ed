/*
 * Checks Google Play purchase flows against the BillingClient on the test classpath. Its static
 * answer decides whether a buy is cancelled, paid or pending. Each test runs ready, or its steps,
 * and then buys, restores or queries through the base wrappers. The callback JSON is compared with
 * what the backend's billing routes recorded: payment keys, saved receipts and receipt call
 * counts. Some tests also register a native event receiver to catch billing events that arrive
 * outside the request callbacks.
 */
package com.galvano.platform.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProxyBillingActivity;
import com.galvano.platform.billing.internal.BillingUtils;
import com.galvano.platform.ue4.UE4JoypleActivityLifeCycle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Billing on Google Play through BillingPlugin, with the Play Billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest extends BillingTestBase {

    /**
     * Market 1 with a signed-in user; Init must answer status 1 before any buy.
     */
    private void ready() throws Exception {
        start(1);
        login("U100");
        assertEquals(1, init().getInt("status"));
    }

    @Test
    public void initNeedsLoginAndQueryListsKnownItems() throws Exception {
        start(1);
        // Init before login fails with -3600, and the same plugin initialises once a profile
        // exists.
        assertEquals(-3600, error(init()));
        login("U100");
        assertEquals(1, init().getInt("status"));

        // Of the three ids, nope is unknown and vip_month is a subscription, so the one-time query
        // counts 1, with the match under item0.
        JSONObject items = data(query(false, "gem_100,nope,vip_month"));
        assertEquals(1, items.getInt("count"));
        assertEquals("gem_100", items.getJSONObject("item0").getString("product_id"));
        assertEquals(1.99, items.getJSONObject("item0").getDouble("price"), 0.001);
        assertEquals("$", items.getJSONObject("item0").getString("currency_symbol"));
        assertEquals("vip_month", data(query(true, "vip_month")).getJSONObject("item0").getString("product_id"));
    }

    @Test
    public void unpaidBuyIsCancelledAndASecondBuyWaits() throws Exception {
        ready();
        // The first buy is left open in ProxyBillingActivity without awaiting it. A second buy
        // meanwhile fails at once with error 3.
        billing.BuyItem(false, "gem_100", "payload-1", "cb-1");
        stage.settle();
        assertTrue(stage.top() instanceof ProxyBillingActivity);
        assertEquals(3, error(buy(false, "gem_500")));
        // The open buy still ends with its own callback after the game is paused and resumed.
        UE4JoypleActivityLifeCycle.GetInstance().onPause();
        UE4JoypleActivityLifeCycle.GetInstance().onResume(stage.game);

        stage.back();
        JSONObject first = stage.await("BuyItem(callbackId, itemInfo)");
        // Backing out cancels the first buy with status 0 and error 1. The backend then holds two
        // payment keys but no receipt.
        assertEquals(0, first.getInt("status"));
        assertEquals(1, error(first));
        assertEquals(2, bill.keys.size());
        assertTrue(bill.receipts.isEmpty());
        // An id the store does not know fails with error 4.
        assertEquals(4, error(buy(false, "nope")));
        billing.BuyItemWithExternalPurchase("gem_100", "p", "cb-ext");
        // With no promotion seen, an external purchase fails with -3523 on the
        // BuyItemWithExternalPayment callback.
        assertEquals(-3523, error(stage.await("BuyItemWithExternalPayment(callbackID, itemInfo)")));
    }

    @Test
    public void paidBuySavesTheReceiptAndConsumes() throws Exception {
        ready();
        BillingClient.setAnswer(BillingClient.PAID);
        String paymentKey = data(buy(false, "gem_100")).getString("payment_key");

        // The receipt carries the user key and price, the payload travels in the payment key's
        // extra_data, and the order id is kept locally under the payment key. The purchase was
        // consumed, so restore returns nothing.
        assertEquals("U100", bill.receipts.get(paymentKey).get("userkey"));
        assertEquals("1.99", bill.receipts.get(paymentKey).get("product_price"));
        assertTrue(new JSONObject(bill.keys.get(paymentKey).get("extra_data")).getString("developer_payload").equals("payload-1"));
        assertEquals(bill.receipts.get(paymentKey).get("order_id"), BillingUtils.GetLocalPayInfo(stage.game, paymentKey).getOrderId());
        assertEquals(0, data(restore()).getJSONArray("restore_items").length());
    }

    @Test
    public void pendingPurchaseFinishesLater() throws Exception {
        ready();
        common.SetNativeEventReceiver("cb-events");
        BillingClient.setAnswer(BillingClient.PENDING);
        // A pending buy answers -3522 at once and saves no receipt.
        assertEquals(-3522, error(buy(false, "gem_500")));
        assertTrue(bill.receipts.isEmpty());

        BillingClient.completePending();
        // completePending saves the receipt and sends the event billing_google_pending_success
        // through the native receiver, under the RequestJoypleServiceURL signature.
        JSONObject event = stage.await("RequestJoypleServiceURL(branchURL, callbackId)");
        assertEquals("billing_google_pending_success", data(event).getString("eventName"));
        assertEquals(1, bill.receipts.size());
        assertEquals(0, data(restore()).getJSONArray("restore_items").length());
    }

    @Test
    public void promotionSeenAtRestoreIsBoughtAsExternalPurchase() throws Exception {
        ready();
        common.SetNativeEventReceiver("cb-events");
        BillingClient.addPromotion("gem_500");
        billing.RestoreItems("cb-restore");
        // A promotion found at restore is sent as an event and also listed in external_purchases.
        assertEquals("billing_external_purchase", data(stage.await("RequestJoypleServiceURL(branchURL, callbackId)")).getString("eventName"));
        JSONObject restored = data(stage.await("RestoreItems(callbackId)"));
        JSONObject external = restored.getJSONArray("external_purchases").getJSONObject(0);
        assertEquals("gem_500", external.getString("product_id"));
        assertEquals("GOOGLE_PROMOTION", external.getString("purchase_type"));

        billing.BuyItemWithExternalPurchase("gem_100", "p", "cb-ext");
        // Buying any id other than the promoted one fails with -3524, while the promoted id
        // succeeds and its receipt is saved.
        assertEquals(-3524, error(stage.await("BuyItemWithExternalPayment(callbackID, itemInfo)")));
        billing.BuyItemWithExternalPurchase("gem_500", "p", "cb-ext");
        String paymentKey = data(stage.await("BuyItemWithExternalPayment(callbackID, itemInfo)")).getString("payment_key");
        assertEquals("gem_500", bill.receipts.get(paymentKey).get("product_id"));
    }

    @Test
    public void receiptRetriesUntilSavedAndStopsAtStopCodes() throws Exception {
        ready();
        BillingClient.setAnswer(BillingClient.PAID);
        bill.receiptErrors.add(-500);
        bill.receiptErrors.add(-1);
        // The queued -500 and -1 are retried, so the third receipt call saves and the buy reports
        // status 1.
        assertEquals(1, buy(false, "gem_100").getInt("status"));
        assertEquals(3, bill.receiptCalls.getAndSet(0));

        // -106 stops at once and keeps the purchase: the next restore saves it.
        bill.receiptErrors.add(-106);
        assertEquals(-106, error(buy(false, "gem_100")));
        // Only one receipt call is made, so -106 is not retried.
        assertEquals(1, bill.receiptCalls.getAndSet(0));
        JSONArray restored = data(restore()).getJSONArray("restore_items");
        assertEquals(1, restored.length());
        // Restore saves the kept purchase, which gives two receipts in all.
        assertEquals(2, bill.receipts.size());

        // -110 stops and consumes; the server lists the key as failed and the device's order id goes with it.
        bill.receiptErrors.add(-110);
        assertEquals(-110, error(buy(false, "gem_500")));
        restored = data(restore()).getJSONArray("restore_items");
        assertEquals(1, restored.length());
        String paymentKey = restored.getJSONObject(0).getString("payment_key");
        assertEquals(BillingUtils.GetLocalPayInfo(stage.game, paymentKey).getOrderId(), restored.getJSONObject(0).getString("order_id"));
        assertFalse(bill.receipts.containsKey(paymentKey));
    }

    @Test
    public void restoreWithHistoryGivesBackAKeptSubscription() throws Exception {
        ready();
        BillingClient.setAnswer(BillingClient.PAID);
        String paymentKey = data(buy(true, "vip_month")).getString("payment_key");
        billing.RestoreItemsWithHistory("cb-history");
        JSONArray restored = data(stage.await("RestoreItemsWithHistory(callbackID)")).getJSONArray("restore_items");
        assertEquals(1, restored.length());
        // A subscription comes back from restore with history under the payment key it was bought
        // with.
        assertEquals(paymentKey, restored.getJSONObject(0).getString("payment_key"));
    }

    @Test
    public void manyIdsAreQueriedInParallelOnlyWhenNoFlowRuns() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L * 1024 * 1024 * 1024;
        // Total device memory is reported as 4 GiB through the ActivityManager shadow before the
        // plugin starts.
        shadowOf((ActivityManager) stage.game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ready();
        StringBuilder skus = new StringBuilder("gem_100");
        for (int i = 0; i < 24; i++) {
            skus.append(",unknown_").append(i);
        }
        // The 25 ids include one known one, and the count is 1 whichever way they are split.
        assertEquals(1, data(query(false, skus.toString())).getInt("count"));

        billing.BuyItem(false, "gem_100", "payload-1", "cb-1");
        stage.settle();
        // While a buy flow is open, the long list fails with error 3, yet a three-id query still
        // answers with its two one-time items.
        assertEquals(3, error(query(false, skus.toString())));
        assertEquals(2, data(query(false, "gem_100,gem_500,vip_month")).getInt("count"));
        // Back closes the open buy so its flow ends within the test.
        stage.back();
    }
}
