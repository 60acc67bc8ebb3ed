/*
 * Drives CommonPlugin's calls the way the engine makes them, on Robolectric. Each test inits the
 * plugin and points it at the stage's backend through the branch URL. It then fires a plugin call
 * and waits for the message the stage captures under that call's name, checking status and result
 * data. Where it matters, it also checks the screen, the calls the backend recorded, or the state
 * kept by CommonRoutes. Screens are driven by view id names through tap, back and find, after
 * settle runs the queued main-thread work. The plugin instance is shared within a test, so start
 * may run again mid-test to switch the game code.
 */
package com.galvano.platform.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.galvano.host.UE4Stage;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.policy.ui.JoyplePolicyActivity;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.webview.JoypleWebViewActivity;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.ue4.plugin.AuthPlugin;
import com.galvano.platform.ue4.plugin.CommonPlugin;
import com.galvano.stub.backend.BackendStub;
import com.galvano.stub.backend.CommonRoutes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The common jobs as the engine calls them through CommonPlugin, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommonJobsTest {
    /**
     * Rebuilt for every test and stopped in tearDown; holds the backend, the game activity and the
     * captured messages.
     */
    private UE4Stage stage;
    private CommonPlugin plugin;

    @Before
    public void setUp() throws Exception {
        stage = new UE4Stage();
        plugin = new CommonPlugin();
    }

    @After
    public void tearDown() {
        stage.stop();
    }

    /**
     * Must run before any job. It inits with the given game code, deriving the secret from it
     * (1001 gives secret-1001), then loads the service URLs from the backend's /branch route and
     * requires status 1. Calling it again re-inits with another code, as maintenanceOnAndOff does.
     */
    private void start(int gameCode) throws Exception {
        plugin.Init("{\"game_code\":" + gameCode + ",\"client_secret_key\":\"secret-" + gameCode
                + "\",\"market\":1,\"log_level\":1,\"enable_new_policy_ui\":true}");
        plugin.RequestJoypleServiceURL(stage.backend.url() + "/branch", "cb-url");
        assertEquals(1, stage.await("RequestJoypleServiceURL(branchUrl, callbackId)").getInt("status"));
    }

    /**
     * optJSONObject gives null when data is absent or not an object, so a caller that uses the
     * result then fails with a NullPointerException.
     */
    private static JSONObject data(JSONObject message) throws Exception {
        return message.getJSONObject("result").optJSONObject("data");
    }

    /**
     * Walks the backend's recorded calls newest first and returns the latest one made to the path.
     * The calls list's monitor is held for the whole scan. No match fails the test with the path
     * in the message.
     */
    private BackendStub.Call lastCall(String path) {
        synchronized (stage.backend.calls) {
            for (int i = stage.backend.calls.size() - 1; i >= 0; i--) {
                if (stage.backend.calls.get(i).path.equals(path)) {
                    return stage.backend.calls.get(i);
                }
            }
        }
        throw new AssertionError("no call to " + path);
    }

    @Test
    public void maintenanceOnAndOff() throws Exception {
        // MAINTENANCE_GAME_CODE is the game code for which the backend answers with maintenance
        // data.
        start(CommonRoutes.MAINTENANCE_GAME_CODE);
        plugin.RequestMaintenanceInfo("cb-m");
        JSONObject on = stage.await("RequestMaintenanceInfo(callbackId)");
        assertEquals(1, on.getInt("status"));
        assertEquals(2, data(on).getJSONObject("joyple_check").getInt("flag"));
        // After a successful request, GetMaintenanceInfo returns the cached info as text, which
        // includes the title.
        assertTrue(plugin.GetMaintenanceInfo().contains("Server maintenance"));

        // The dialog shows the title and content in quotes in the screen dump. Its answer comes
        // only after the confirm button is tapped, so await follows the tap.
        plugin.ShowMaintenanceInfoByUI("cb-ui");
        stage.settle();
        String screen = stage.screen();
        assertTrue(screen, screen.contains("\"Server maintenance\"") && screen.contains("\"The game is being updated.\""));
        stage.tap("joyple_dialog_confirm_1_btn");
        assertEquals(1, stage.await("ShowMaintenanceInfoByUI(callbackId)").getInt("status"));

        // Re-init with 1001, a game without maintenance. The request still succeeds, but with
        // empty data and an empty cached string. ShowMaintenanceInfoByUI then answers without any
        // settle or tap.
        start(1001);
        plugin.RequestMaintenanceInfo("cb-m2");
        JSONObject off = stage.await("RequestMaintenanceInfo(callbackId)");
        assertEquals(1, off.getInt("status"));
        assertEquals(0, data(off).length());
        assertEquals("", plugin.GetMaintenanceInfo());
        plugin.ShowMaintenanceInfoByUI("cb-ui2");
        assertEquals(1, stage.await("ShowMaintenanceInfoByUI(callbackId)").getInt("status"));
    }

    @Test
    public void policyUrlAndList() throws Exception {
        start(1001);
        // The returned url2 is built from game code, language and a terms path; for 1001 and ja
        // that is /policy/1001/ja/terms.
        plugin.RequestPolicyURL("ja", "cb-url");
        JSONObject url = stage.await("RequestPolicyURL(language, callbackId)");
        assertTrue(data(url).getString("url2").endsWith("/policy/1001/ja/terms"));

        plugin.RequestPolicyInfo("cb-info");
        JSONArray info = data(stage.await("RequestPolicyInfo(callbackId)")).getJSONArray("info");
        // Three policies come back. The first is required ("Y") and not yet agreed.
        assertEquals(3, info.length());
        assertEquals("Y", info.getJSONObject(0).getString("required"));
        assertFalse(info.getJSONObject(0).getBoolean("agreed"));
    }

    /**
     * Finds the check box in row index of the policy list, looking the id up by name. This works
     * only while JoyplePolicyActivity's content is on screen.
     */
    private CheckBox row(int index) {
        ViewGroup content = (ViewGroup) stage.find("joyple_policy_content");
        int id = stage.game.getResources().getIdentifier("joyple_policy_item_check", "id", stage.game.getPackageName());
        return (CheckBox) content.getChildAt(index).findViewById(id);
    }

    /**
     * Maps each policy type to its agreed flag in the order of the info array, so policyScreen's
     * toString comparison also checks that order.
     */
    private JSONObject agreed(JSONObject message) throws Exception {
        JSONObject out = new JSONObject();
        JSONArray info = data(message).getJSONArray("info");
        for (int i = 0; i < info.length(); i++) {
            out.put(info.getJSONObject(i).getString("type"), info.getJSONObject(i).getBoolean("agreed"));
        }
        return out;
    }

    @Test
    public void policyScreen() throws Exception {
        start(1001);
        // Clearing the stored agreement makes the screen appear. With it set, ShowPolicyUI answers
        // with an empty list, as shown further down.
        JoypleSharedPreferenceManager.setAgreementStatus(stage.game, false);
        // The event receiver gets its events as messages under the
        // RequestJoypleServiceURL(branchURL, callbackId) name. The eventName values are start,
        // show and end, in that order.
        plugin.SetNativeEventReceiver("cb-events");
        plugin.ShowPolicyUI("cb-ui");
        stage.settle();
        assertTrue(stage.top() instanceof JoyplePolicyActivity);
        assertEquals("joyple_policy_start", data(stage.await("RequestJoypleServiceURL(branchURL, callbackId)")).getString("eventName"));
        assertEquals("joyple_policy_show", data(stage.await("RequestJoypleServiceURL(branchURL, callbackId)")).getString("eventName"));

        // Sorted by ordering: terms, privacy (both required), night push. No leaving with a required one unchecked.
        assertTrue(row(0).getText().toString().contains("Terms"));
        row(0).performClick();
        // With only the first required row checked, back leaves the screen open and the agree
        // button stays unclickable.
        stage.back();
        assertTrue(stage.top() instanceof JoyplePolicyActivity);
        assertFalse(stage.find("joyple_policy_agree_btn").isClickable());
        // Checking the second required row is enough to enable agree; the optional third row plays
        // no part.
        row(1).performClick();
        assertTrue(stage.find("joyple_policy_agree_btn").isClickable());
        stage.tap("joyple_policy_agree_btn");
        assertEquals("joyple_policy_end", data(stage.await("RequestJoypleServiceURL(branchURL, callbackId)")).getString("eventName"));
        JSONObject some = stage.await("ShowPolicyUI(callbackId)");
        // Night push was left unchecked, so it reports false while both required policies report
        // true.
        assertEquals("{\"SERVICE\":true,\"PRIVACY\":true,\"NIGHT_PUSH\":false}", agreed(some).toString());

        // Agreed once: no screen.
        plugin.ShowPolicyUI("cb-ui2");
        assertEquals(0, data(stage.await("ShowPolicyUI(callbackId)")).getJSONArray("info").length());

        // The agreement is cleared again so that the all-agree path can run on a fresh screen.
        JoypleSharedPreferenceManager.setAgreementStatus(stage.game, false);
        plugin.ShowPolicyUI("cb-ui3");
        stage.settle();
        // After agree-all, the no-touch overlay is visible. The answer is awaited only after the
        // main looper idles for 500 ms.
        stage.tap("joyple_policy_all_agree_btn");
        assertEquals(View.VISIBLE, stage.find("joyple_policy_no_touch").getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        JSONObject all = stage.await("ShowPolicyUI(callbackId)");
        assertEquals("{\"SERVICE\":true,\"PRIVACY\":true,\"NIGHT_PUSH\":true}", agreed(all).toString());
    }

    @Test
    public void noticesLoggedOut() throws Exception {
        start(1001);
        // Logged out: one notice, no userkey in the data, and the notice list request carries no
        // lv parameter.
        plugin.RequestNoticeInfos("cb-n");
        JSONObject plain = data(stage.await("RequestNoticeInfos(callbackId)"));
        assertEquals(1, plain.getJSONArray("notices").length());
        assertFalse(plain.has("userkey"));
        assertFalse(lastCall("/common/integrate/notice/list").params.containsKey("lv"));

        // With level 12 and vip 3 the backend returns two notices, and vip is sent as the string
        // "3".
        plugin.RequestNoticeInfosWithUserData(12, 3, "cb-n2");
        JSONObject levelled = data(stage.await("RequestNoticeInfosWithUserData(callbackId, lv, vip)"));
        assertEquals(2, levelled.getJSONArray("notices").length());
        assertEquals("3", lastCall("/common/integrate/notice/list").params.get("vip"));
    }

    @Test
    public void webViewOpensAndCloses() throws Exception {
        start(1001);
        String page = stage.backend.url() + "/pages/event";
        // true shows the loading view over the page. The reply is named just ShowWebview, not
        // after the full signature.
        plugin.ShowWebviewByUI(true, page, "cb-w");
        stage.settle();
        assertTrue(stage.top() instanceof JoypleWebViewActivity);
        assertEquals(page, shadowOf((WebView) stage.find("joyple_webview_web")).getLastLoadedUrl());
        assertEquals(View.VISIBLE, stage.find("joyple_webview_loading").getVisibility());
        stage.tap("joyple_webview_close_btn");
        assertEquals(1, stage.await("ShowWebview").getInt("status"));

        // With false the loading view is GONE, and back closes the page with the same status 1 as
        // the close button.
        plugin.ShowWebviewByUI(false, page, "cb-w2");
        stage.settle();
        assertEquals(View.GONE, stage.find("joyple_webview_loading").getVisibility());
        stage.back();
        assertEquals(1, stage.await("ShowWebview").getInt("status"));
    }

    @Test
    public void policyRequestsThatCannotBeSentAnswerWithTheNetworkError() throws Exception {
        // Init without RequestJoypleServiceURL leaves no server list loaded.
        plugin.Init("{\"game_code\":1001,\"client_secret_key\":\"secret-1001\",\"market\":1}");
        // no server list yet, as on a fresh start: the GET's URL doesn't parse, the POST's can't be built
        ReflectionHelpers.setField(JoypleServer.getInstance(), "mContentServerUrl", "");
        // The callback still fires for both the GET and the POST, carrying error_code -400 in
        // result.error.
        plugin.CheckUserPolicy("cb-check");
        JSONObject check = stage.await("CheckUserPolicy(callbackId)");
        assertEquals(-400, check.getJSONObject("result").getJSONObject("error").getInt("error_code"));
        plugin.UpdateUserPolicy("{}", "cb-up");
        JSONObject update = stage.await("UpdateUserPolicy(callbackId)");
        assertEquals(-400, update.getJSONObject("result").getJSONObject("error").getInt("error_code"));
    }

    @Test
    public void signedInUserJobs() throws Exception {
        start(1001);
        CommonPlugin.SetIgnoreEura(true);
        // Session and local data are reset before Login so that the userkey read after it comes
        // from this sign-in.
        JoypleSession.restoreSessionByTokenInfo(null, null);
        JoypleData.getInstance().clear();
        new AuthPlugin().Login(1, "cb-login");
        assertEquals(1, stage.await("Login(type, callbackId)").getInt("status"));
        String userkey = Profile.getLocalUser().getUserKey();
        CommonRoutes routes = CommonRoutes.of(stage.backend);

        plugin.RequestNoticeInfos("cb-n");
        // Once signed in, the notice data carries the signed-in userkey.
        assertEquals(userkey, data(stage.await("RequestNoticeInfos(callbackId)")).getString("userkey"));

        // The advertising id goes out once after sign-in, not again for the same id and user.
        for (int i = 0; i < 100 && routes.adids.isEmpty(); i++) {
            stage.settle();
        }
        JSONObject adid = routes.adids.get(0);
        assertEquals(userkey, adid.getString("userkey"));
        assertEquals(DeviceUtilsManager.getJoypleDeviceId(stage.game), adid.getString("udid"));
        assertEquals(1, adid.getInt("adid_state"));
        assertFalse(adid.getString("adid").isEmpty());
        stage.settle();
        // Asking again for the same user, then waiting a second and settling, must not record a
        // second post.
        JoypleGameInfoManager.GetInstance().settingGoogleAdid(userkey);
        Thread.sleep(1000);
        stage.settle();
        assertEquals(1, routes.adids.size());

        plugin.CheckUserPolicy("cb-check");
        assertTrue(data(stage.await("CheckUserPolicy(callbackId)")).toString().contains("\"type\":\"PRIVACY\",\"required\":\"Y\",\"agreed\":\"N\""));
        // NIGHT_PUSH has no agreed key and is stored as false.
        plugin.UpdateUserPolicy("{\"agreedPolicyList\":[{\"type\":\"PRIVACY\",\"agreed\":true},{\"type\":\"NIGHT_PUSH\"}]}", "cb-up");
        assertEquals(1, stage.await("UpdateUserPolicy(callbackId)").getInt("status"));
        // The TreeMap sorts the keys, so the string comparison does not depend on the order of the
        // stored map.
        assertEquals("{NIGHT_PUSH=false, PRIVACY=true}", new java.util.TreeMap<>(routes.userPolicies.get(userkey)).toString());
        // Malformed data sends an empty list.
        plugin.UpdateUserPolicy("not json", "cb-up2");
        assertEquals(1, stage.await("UpdateUserPolicy(callbackId)").getInt("status"));
        // The newest update call is the one from "not json". Its JSON body holds an empty
        // agreedPolicyList, yet the reply is still status 1.
        assertEquals(0, lastCall("/content/v2/users/policy/update").json.getJSONArray("agreedPolicyList").length());
    }
}
