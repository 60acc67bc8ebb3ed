/*
 * Tests CommonPlugin against a UE4Stage whose backend answers and records the plugin's HTTP calls.
 * setUp runs Init with INIT and settles the stage, so every test starts with game code 1001
 * configured, and tearDown stops the stage. Asynchronous answers are read with stage.await as JSON
 * messages: status 1 with result.data on success, status 0 with result.error on failure.
 * serverList() fetches the branch list that fills in the service URLs, and the tests that reach
 * the account or country services call it first.
 */
package com.galvano.platform.ue4.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import com.galvano.host.UE4Stage;
import com.galvano.platform.Joyple;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.JoypleStatusManager;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.utils.DeviceUtilsManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start and the common jobs, through CommonPlugin as the engine calls it. */
@RunWith(RobolectricTestRunner.class)
public class CommonPluginTest {
    /**
     * Init must accept this string without throwing, since setUp runs it for every test.
     * initStartsTheSdk expects game code 1001, secret-1001 and market 5 to read back as
     * Market.ONESTORE, and ignore_eula to show up in isIgnoreEula().
     */
    static final String INIT = "{\"game_code\":1001,\"client_secret_key\":\"secret-1001\",\"market\":5,\"log_level\":1,"
            + "\"ignore_eula\":true,\"auth_provider\":[{\"auth_type\":4,\"google_server_id\":\"g-1\"},{\"auth_type\":77}]}";

    private UE4Stage stage;
    private final CommonPlugin plugin = new CommonPlugin();

    @Before
    public void setUp() throws Exception {
        stage = new UE4Stage();
        plugin.Init(INIT);
        // Part of Init's work only lands after settle, so the global SDK state the tests assert is
        // in place first; toastShows settles after ShowToast for the same reason.
        stage.settle();
    }

    @After
    public void tearDown() {
        stage.stop();
    }

    private JSONObject serverList() {
        // The backend's /branch route supplies the list: each service URL is the backend base plus
        // /account, /content, /bill, /common or /message, as serverListSetsServiceUrls checks.
        plugin.RequestJoypleServiceURL(stage.backend.url() + "/branch", "cb-1");
        return stage.await("RequestJoypleServiceURL(branchUrl, callbackId)");
    }

    @Test
    public void initStartsTheSdk() {
        assertEquals(1001, Joyple.Common.GetGameCode());
        assertEquals("secret-1001", Joyple.Common.GetClientSecret());
        assertEquals(Market.ONESTORE, Joyple.Common.GetMarket());
        assertTrue(JoypleGameInfoManager.GetInstance().isIgnoreEula());
        assertFalse(DeviceUtilsManager.GetInstance().getDeviceId().isEmpty());
        assertEquals("OK", LanguageDataAdapter.GetInstance().getLocalizeString("ui_common_confirm_btn_title"));
    }

    @Test
    public void initWithoutClientSecretThrows() {
        try {
            // If Init does not throw, fail() raises an AssertionError, which the catch below does
            // not take.
            plugin.Init("{\"game_code\":1002,\"client_secret_key\":\"\"}");
            stage.settle();
            fail();
        } catch (JoypleRuntimeException expected) {
            // The game code set by setUp, 1001, is still in place, so a rejected Init must throw
            // before it changes the game code.
            assertEquals(1001, Joyple.Common.GetGameCode());
        }
    }

    @Test
    public void serverListSetsServiceUrls() throws Exception {
        JSONObject message = serverList();
        assertEquals(1, message.getInt("status"));
        String base = stage.backend.url();
        assertEquals(base + "/common", message.getJSONObject("result").getJSONObject("data").getString("system_url"));
        // The branch request carries the game code from INIT as the string parameter gcode; only
        // the first recorded call to /branch is read.
        assertEquals("1001", stage.backend.calls.stream().filter(c -> c.path.equals("/branch")).findFirst().get().params.get("gcode"));
        assertEquals(base + "/account", plugin.GetAccountServiceURL());
        assertEquals(base + "/content", plugin.GetConentsServiceURL());
        assertEquals(base + "/bill", plugin.GetBillingServiceURL());
        assertEquals(base + "/common", plugin.GetSystemServiceURL());
        assertEquals(base + "/message", plugin.GetMessageServiceURL());
    }

    @Test
    public void serverListWhereNothingListensFails() throws Exception {
        // With the stage stopped, nothing answers at the backend URL, and the answer is status 0
        // with an error_message. tearDown then calls stop again, so a second stop has to be
        // harmless.
        stage.stop();
        plugin.RequestJoypleServiceURL(stage.backend.url() + "/branch", "cb-2");
        JSONObject message = stage.await("RequestJoypleServiceURL(branchUrl, callbackId)");
        assertEquals(0, message.getInt("status"));
        assertTrue(message.getJSONObject("result").getJSONObject("error").has("error_message"));
    }

    @Test
    public void toastShows() {
        plugin.ShowToast("hello");
        stage.settle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nativeEventsReachTheEngine() throws Exception {
        // Once a receiver name is set, a status notified through JoypleStatusManager reaches the
        // engine with is_keep_callback true and the lower-case event name joyple_policy_start.
        plugin.SetNativeEventReceiver("events");
        JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_START);
        JSONObject message = stage.await("RequestJoypleServiceURL(branchURL, callbackId)");
        assertTrue(message.getBoolean("is_keep_callback"));
        assertEquals("joyple_policy_start", message.getJSONObject("result").getJSONObject("data").getString("eventName"));
    }

    @Test
    public void googleUserCheckAnswersBothWays() throws Exception {
        // The service list is fetched first, so the account URL the check uses is set.
        serverList();
        plugin.CheckExistGoogleUser("g-1");
        JSONObject none = stage.await("CheckExistGoogleUser(callbackId)");
        assertEquals(1, none.getInt("status"));
        assertFalse(none.getJSONObject("result").getJSONObject("data").getBoolean("is_exist"));

        // The second call passes another id, g-2, and still expects true once the device id is in
        // googleLinkedJdids. The answer here therefore follows the device id registered at the
        // backend.
        stage.backend.googleLinkedJdids.add(DeviceUtilsManager.GetInstance().getDeviceId());
        plugin.CheckExistGoogleUser("g-2");
        assertTrue(stage.await("CheckExistGoogleUser(callbackId)").getJSONObject("result").getJSONObject("data").getBoolean("is_exist"));
    }

    @Test
    public void countryCodeFromTheSimCountry() throws Exception {
        // The expected KR follows from the mobile country code 450 at the start of the operator
        // string.
        shadowOf(stage.game.getSystemService(TelephonyManager.class)).setSimOperator("45005");
        // The Init in setUp ran before the operator was set, so the manager is initialized again
        // to read the new SIM data.
        DeviceUtilsManager.GetInstance().initialize(stage.game);
        serverList();
        plugin.RequestCountryCode("cc");
        JSONObject message = stage.await("RequestCountryCode(callbackID)");
        assertEquals(1, message.getInt("status"));
        assertEquals("KR", message.getJSONObject("result").getJSONObject("data").getString("code"));
    }
}
