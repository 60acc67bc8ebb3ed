/*
 * Shared setup for the billing tests. Each test gets a new UE4Stage, the billing routes of its
 * backend, and BillingClient and StandInStore reset to their defaults. Tests then call start, then
 * login, then the plugin wrappers. Each wrapper fires one BillingPlugin call, blocks on
 * stage.await for the callback with the matching signature, and returns that JSON message.
 */
package com.galvano.platform.billing;

import com.android.billingclient.api.BillingClient;
import com.galvano.host.UE4Stage;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.ue4.plugin.BillingPlugin;
import com.galvano.platform.ue4.plugin.CommonPlugin;
import com.galvano.stub.backend.BillingRoutes;
import com.galvano.stub.store.StandInStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/** The engine, the backend and the stores around each billing test; the stores start unpaid. */
public abstract class BillingTestBase {
    protected UE4Stage stage;
    protected BillingRoutes bill;
    protected final BillingPlugin billing = new BillingPlugin();
    protected final CommonPlugin common = new CommonPlugin();

    @Before
    public void setUpStage() throws Exception {
        // Both reset static state, so an answer set in one test, such as a paid BillingClient,
        // does not carry into the next.
        BillingClient.reset();
        StandInStore.reset();
        stage = new UE4Stage();
        bill = BillingRoutes.of(stage.backend);
    }

    @After
    public void tearDownStage() {
        // The profile lives in the JoypleData singleton and is cleared here; the login-required
        // check in the next test depends on this.
        JoypleData.getInstance().clear();
        stage.stop();
    }

    /** CommonPlugin.Init on a market and the server list, as the game starts. */
    protected void start(int market) throws Exception {
        common.Init(new JSONObject().put("game_code", 1001).put("client_secret_key", "secret-1001")
                .put("market", market).put("log_level", 1).toString());
        common.RequestJoypleServiceURL(stage.backend.url() + "/branch", "cb-url");
        stage.await("RequestJoypleServiceURL(branchUrl, callbackId)");
    }

    /** A signed-in player (the account area's login keeps the profile the same way). */
    protected void login(String userKey) throws Exception {
        // Only a userkey is set on the profile, and no backend login is made; receipts later carry
        // this key.
        JoypleData.getInstance().setProfile(new JoypleProfile(new JSONObject().put("user", new JSONObject().put("userkey", userKey))));
    }

    protected JSONObject init() {
        billing.Init("cb-init");
        return stage.await("Init(callbackId)");
    }

    protected JSONObject buy(boolean subscription, String productId) {
        billing.BuyItem(subscription, productId, "payload-1", "cb-buy");
        return stage.await("BuyItem(callbackId, itemInfo)");
    }

    protected JSONObject restore() {
        billing.RestoreItems("cb-restore");
        return stage.await("RestoreItems(callbackId)");
    }

    protected JSONObject query(boolean subscription, String skus) {
        billing.QueryInventoryItemInfo(subscription, skus, "cb-query");
        return stage.await("QueryInventoryItemInfo(callbackId, skus)");
    }

    protected static JSONObject data(JSONObject message) {
        // Throws NullPointerException when result is missing.
        return message.optJSONObject("result").optJSONObject("data");
    }

    protected static int error(JSONObject message) {
        // Throws NullPointerException when result or error is missing; a missing error_code reads
        // as 0.
        return message.optJSONObject("result").optJSONObject("error").optInt("error_code");
    }
}
