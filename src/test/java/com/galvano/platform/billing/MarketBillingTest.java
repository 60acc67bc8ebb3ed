/*
 * Runs one flow on each other market code through the market helper: init, an item query, an
 * unpaid buy that fails with error 1, then a paid buy whose receipt is read back from the backend.
 * StandInStore's static paid flag switches the store's answer. The iap:api_version entry in the
 * app metadata changes the receipt prefix on market 2; without it, Init fails with 15.
 */
package com.galvano.platform.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.galvano.stub.store.StandInStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Billing on the other markets through BillingPlugin, with their stores' stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MarketBillingTest extends BillingTestBase {

    /** Init, item query, an unpaid then a paid buy; returns the saved receipt. */
    private Map<String, String> market(int marketCode, double price, String currency) throws Exception {
        start(marketCode);
        login("U200");
        assertEquals(1, init().getInt("status"));
        JSONObject items = data(query(false, "gem_100,nope"));
        // Only gem_100 of the two ids is known, so count is 1.
        assertEquals(1, items.getInt("count"));
        assertEquals(price, items.getJSONObject("item0").getDouble("price"), 0.001);
        // optString gives an empty string when no currency is sent, which market 27 expects.
        assertEquals(currency, items.getJSONObject("item0").optString("currency"));

        assertEquals(1, error(buy(false, "gem_100")));
        StandInStore.setPaid(true);
        String paymentKey = data(buy(false, "gem_100")).getString("payment_key");
        Map<String, String> receipt = bill.receipts.get(paymentKey);
        // Market 5 saves market code 2 and any other code saves as itself; for example, 21 gives
        // "21".
        assertEquals(String.valueOf(marketCode == 5 ? 2 : marketCode), receipt.get("market_code"));
        // The paid purchase was consumed, so restore lists nothing.
        assertEquals(0, data(restore()).getJSONArray("restore_items").length());
        return receipt;
    }

    private void oneStoreApiVersion(Integer version) {
        // The installed package's metadata is edited in place through Robolectric's package
        // manager shadow, and the next Init reads it. Passing null removes the key.
        Bundle metaData = shadowOf(stage.game.getPackageManager())
                .getInternalMutablePackageInfo(stage.game.getPackageName()).applicationInfo.metaData;
        if (version == null) {
            metaData.remove("iap:api_version");
        } else {
            metaData.putInt("iap:api_version", version);
        }
    }

    @Test
    public void oneStoreV5() throws Exception {
        Map<String, String> receipt = market(2, 1200, "KRW");
        assertEquals("1", receipt.get("money_type"));
        // With the metadata left as it is, market 2 saves money type 1 and a v5 receipt.
        assertTrue(receipt.get("receipt").startsWith("onestore_v5-"));
    }

    @Test
    public void oneStoreV4AndNoVersion() throws Exception {
        oneStoreApiVersion(4);
        assertTrue(market(2, 1200, "KRW").get("receipt").startsWith("onestore_v4-"));
        oneStoreApiVersion(null);
        // With the key removed, a second Init fails with 15.
        assertEquals(15, error(init()));
    }

    @Test
    public void myCardSellsTheServersProducts() throws Exception {
        assertEquals("3", market(21, 30, "TWD").get("money_type"));
    }

    @Test
    public void alipaySellsTheServersProducts() throws Exception {
        assertEquals("4", market(25, 6, "CNY").get("money_type"));
    }

    @Test
    public void amazon() throws Exception {
        assertEquals("0.99", market(27, 0.99, "").get("product_price"));
    }

    @Test
    public void paymentGateway() throws Exception {
        // The price is saved in a double's string form, "1100.0", not "1100".
        assertEquals("1100.0", market(33, 1100, "KRW").get("product_price"));
    }

    @Test
    public void facebookCloud() throws Exception {
        Map<String, String> receipt = market(39, 0.99, "USD");
        assertTrue(receipt.get("transaction").startsWith("signed.facebook-"));
    }

    @Test
    public void restoreRebuildsKeptPurchasesFromTheirPayload() throws Exception {
        // Both markets run on one stage, each starting again. A -106 receipt error keeps the
        // purchase, restore saves it under the user key, and a second restore finds it gone.
        for (int marketCode : new int[]{2, 39}) {
            start(marketCode);
            login("U300");
            assertEquals(1, init().getInt("status"));
            StandInStore.setPaid(true);
            bill.receiptErrors.add(-106);
            assertEquals(-106, error(buy(false, "gem_500")));
            JSONObject restored = data(restore()).getJSONArray("restore_items").getJSONObject(0);
            assertEquals("U300", bill.receipts.get(restored.getString("payment_key")).get("userkey"));
            assertEquals(0, data(restore()).getJSONArray("restore_items").length());
        }
    }
}
