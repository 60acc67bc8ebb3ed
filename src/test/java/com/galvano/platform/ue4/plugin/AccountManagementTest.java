/*
 * Tests account management and user features through AuthPlugin, UserPlugin and the Joyple.User
 * facade against the stub backend's AccountRoutes. setUp reuses AuthPluginTest.start for Init and
 * the server list, then clears the session and cached local data so each test begins logged out.
 * Plugin calls report back through stage.await, keyed by the engine-side signature string. Facade
 * calls go through call(), which settles the stage until the callback fills a holder. UI flows for
 * the image picker, customer service web view, click-wrap and real-name dialog are driven by
 * tapping and typing into views found by resource name.
 */
package com.galvano.platform.ue4.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.galvano.host.DeviceActions;
import com.galvano.host.UE4Stage;
import com.galvano.platform.Joyple;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.model.JoypleFriends;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleUsers;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.webview.JoypleWebViewActivity;
import com.galvano.stub.backend.AccountRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Account management and user jobs (issue 4), through AuthPlugin, UserPlugin and Joyple.User. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagementTest {
    private UE4Stage stage;
    /**
     * The same signature string keys every LinkWithSnsAccessToken reply, so it is kept in one
     * constant.
     */
    private static final String LINK_TOKEN = "LinkWithSnsAccessToken(joypleAuthType, snsAccessToken, callbackId)";
    private final AuthPlugin auth = new AuthPlugin();

    @Before
    public void setUp() throws Exception {
        stage = new UE4Stage();
        AuthPluginTest.start(stage);
        // Passing null tokens and clearing JoypleData drops any session or cached user, which
        // userPluginProfile relies on when it expects an empty local user.
        JoypleSession.restoreSessionByTokenInfo(null, null);
        JoypleData.getInstance().clear();
    }

    @After
    public void tearDown() {
        stage.stop();
    }

    private void guest() {
        auth.Login(1, "cb");
        assertEquals(1, stage.await("Login(type, callbackId)").optInt("status"));
    }

    /**
     * Sends one ManagementEmailAccount request built from operationType, email and password. It
     * folds the outcome into a single int: 1 on success, otherwise the reply's error_code, such as
     * -113.
     */
    private int emailOp(String operation, String email, String password) throws Exception {
        auth.ManagementEmailAccount(new JSONObject().put("operationType", operation).put("email", email)
                .put("password", password).toString(), "cb");
        JSONObject reply = stage.await("ManagementEmailAccount(emailData)");
        return reply.getInt("status") == 1 ? 1 : AuthPluginTest.code(reply);
    }

    private static JSONObject data(JSONObject reply) throws Exception {
        return reply.getJSONObject("result").getJSONObject("data");
    }

    /** Runs a facade call and gives its result. */
    private <T> JoypleResult<T> call(FacadeCall<T> facadeCall) {
        final Object[] out = new Object[1];
        facadeCall.run(new IJoypleResultCallback<T>() {
            @Override
            public void onResult(JoypleResult<T> result) {
                out[0] = result;
            }
        });
        for (int i = 0; i < 200 && out[0] == null; i++) {
            stage.settle();
        }
        @SuppressWarnings("unchecked")
        JoypleResult<T> result = (JoypleResult<T>) out[0];
        return result;
    }

    /**
     * Lets each test pass a facade call as an anonymous class that receives the callback to hand
     * on.
     */
    private interface FacadeCall<T> {
        void run(IJoypleResultCallback<T> callback);
    }

    @Test
    public void emailOperations() throws Exception {
        guest();
        // As a guest, PASSWORD_CHECK fails with -111 and the new address is still free. After
        // LinkWithEmail the auth type is 3 and the same address reports -113. The following edit,
        // check, send and find steps then succeed against the new address.
        assertEquals(-111, emailOp("PASSWORD_CHECK", "", "x"));
        assertEquals(1, emailOp("EMAIL_CHECK_EXIST", "dee@example.com", ""));
        auth.LinkWithEmail("dee@example.com", "pw-1", "cb");
        assertEquals(1, stage.await("LinkServiceWithAuthType(email, password, callbackId)").getInt("status"));
        assertEquals(3, auth.GetCurrentAuthType());
        assertEquals(-113, emailOp("EMAIL_CHECK_EXIST", "dee@example.com", ""));
        assertEquals(1, emailOp("PASSWORD_EDIT", "", "pw-2"));
        assertEquals(1, emailOp("PASSWORD_CHECK", "", "pw-2"));
        assertEquals(1, emailOp("EMAIL_EDIT", "dee2@example.com", ""));
        assertEquals(1, emailOp("EMAIL_SEND_AUTH", "", ""));
        assertEquals(1, emailOp("PASSWORD_FIND", "dee2@example.com", ""));
        // PASSWORD_FIND for the old address fails with -100 after the email edit. EMAIL_REGISTER
        // fails with -122 on an account that already has an email.
        assertEquals(-100, emailOp("PASSWORD_FIND", "dee@example.com", ""));
        assertEquals(-122, emailOp("EMAIL_REGISTER", "dee3@example.com", "pw"));
        // The backend recorded exactly two auth mails, both to the edited address.
        assertEquals("[dee2@example.com, dee2@example.com]", AccountRoutes.of(stage.backend).authMails.toString());

        int before = stage.messages().size();
        // A request without operationType sends nothing back to the engine, so the stage's message
        // count stays the same.
        auth.ManagementEmailAccount("{\"email\":\"x@example.com\"}", "cb");
        stage.settle();
        assertEquals(before, stage.messages().size());
    }

    @Test
    public void verifyThenMergeAccount() throws Exception {
        // Eve is created with both an email account and an SNS link of type 2, then logged out so
        // a fresh guest can collide with her.
        auth.LoginWithJoin("eve@example.com", "pw", "cb");
        stage.await("LoginWithJoin(email, password, callbackId)");
        String eve = Profile.getLoginUserKey();
        auth.LinkWithSnsAccessToken(2, "facebook-token-eve@example.com", "cb");
        assertEquals(1, stage.await(LINK_TOKEN).getInt("status"));
        auth.Logout("cb");
        stage.await("Logout(callbackId)");
        guest();
        auth.RequestVerifyAccount(3, "cb");
        // Before any conflict, verifying auth type 3 gives dup_type 0.
        assertEquals(0, data(stage.await("RequestVerifyAccount(authType, callbackId)")).getInt("dup_type"));

        // Linking eve's email and SNS token to the guest fails with -137 and -121. The next verify
        // is expected to give dup_type 2 and eve's user key.
        auth.LinkWithEmail("eve@example.com", "pw", "cb");
        assertEquals(-137, AuthPluginTest.code(stage.await("LinkServiceWithAuthType(email, password, callbackId)")));
        auth.LinkWithSnsAccessToken(2, "facebook-token-eve@example.com", "cb");
        assertEquals(-121, AuthPluginTest.code(stage.await(LINK_TOKEN)));
        auth.RequestVerifyAccount(3, "cb");
        JSONObject verify = data(stage.await("RequestVerifyAccount(authType, callbackId)"));
        assertEquals(2, verify.getInt("dup_type"));
        assertEquals(eve, verify.getJSONObject("user").getString("userkey"));

        // After merging into eve, the refreshed profile lists eve's email service and keeps the
        // guest service connected (1).
        auth.RequestMergeAccount(eve, "cb");
        assertEquals(1, stage.await("RequestMergeAccount(userKey, callbackId)").getInt("status"));
        new UserPlugin().RequestProfile("cb");
        stage.await("RequestProfile(callbackId)");
        assertEquals("eve@example.com", Profile.getService(AuthType.EMAIL.getLoginType()).getServiceId());
        assertEquals(1, Profile.getService(AuthType.GUEST.getLoginType()).isConnected());
    }

    @Test
    public void updateProfileImageUploadsThePickedFile() throws Exception {
        guest();
        auth.UpdateProfileImage("cb");
        // Settling first lets the picker request start before DeviceActions.pick answers it. The
        // reply's size must equal the picked file's length in the app files directory.
        stage.settle();
        DeviceActions.pick(stage, "face.png");
        JSONObject reply = data(stage.await("UpdateProfileImage(callbackID)"));
        assertEquals(new File(stage.game.getFilesDir(), "face.png").length(), reply.getInt("size"));
        new UserPlugin().RequestProfile("cb");
        stage.await("RequestProfile(callbackId)");
        assertEquals(reply.getString("profile_img"), Profile.getProfile().getInnerJSONObject().getJSONObject("user").getString("profile_img"));

        auth.UpdateProfileImage("cb");
        stage.settle();
        // Cancelling the picker gives error -501.
        stage.answerOutside(Activity.RESULT_CANCELED, null);
        assertEquals(-501, AuthPluginTest.code(stage.await("UpdateProfileImage(callbackID)")));
    }

    @Test
    public void customerServiceOpensThePageForTheGivenUser() throws Exception {
        guest();
        auth.ShowCustomerServiceByUI("Hero", "Asia-1", "{\"level\":7}", "cb");
        // The web view URL must carry nickname, server_name and the logged-in user key as query
        // parameters. Closing the page replies with status 1.
        stage.settle();
        assertTrue(stage.top() instanceof JoypleWebViewActivity);
        String page = shadowOf((WebView) stage.find("joyple_webview_web")).getLastLoadedUrl();
        assertTrue(page, page.contains("nickname=Hero&server_name=Asia-1&userkey=" + Profile.getLoginUserKey()));
        stage.tap("joyple_webview_close_btn");
        assertEquals(1, stage.await("ShowCustomerServiceByUI(callbackID)").getInt("status"));
    }

    @Test
    public void clickWrapShowsUntilAgreed() throws Exception {
        auth.ShowClickWrapByUI("cb");
        stage.settle();
        // Agreeing in the dialog returns two info entries. The second call is awaited without any
        // tap and returns an empty info array, so the dialog is not shown again.
        stage.tap("galvano_agreement_agree_btn");
        assertEquals(2, data(stage.await("ShowClickWrapByUI(callbackId)")).getJSONArray("info").length());
        auth.ShowClickWrapByUI("cb");
        assertEquals(0, data(stage.await("ShowClickWrapByUI(callbackId)")).getJSONArray("info").length());
    }

    @Test
    public void chineseRealName() throws Exception {
        guest();
        auth.CheckExistChineseRealName("cb");
        // A short name and ID are rejected with -101. The full ID is accepted as "adult", and that
        // ID is then reported as a duplicate. Entering a different ID through the dialog yields
        // exists 1 and adult 0.
        assertEquals(0, data(stage.await("CheckExistChineseRealName(callbackId)")).getInt("exists"));
        auth.AddChineseRealName("Li", "1101", "cb");
        assertEquals(-101, AuthPluginTest.code(stage.await("AddChineseRealName(realName, idNumber, callbackId)")));
        auth.AddChineseRealName("Li Lei", "110101199001011234", "cb");
        assertEquals("adult", data(stage.await("AddChineseRealName(realName, idNumber, callbackId)")).getString("value"));
        auth.CheckDuplicateExistChineseIDNumber("110101199001011234", "cb");
        assertEquals(1, data(stage.await("CheckDuplicateExistChineseIDNumber(idNumber, callbackId)")).getInt("duplicate"));

        auth.ShowChineseRealNameAuthByUI("cb");
        stage.settle();
        stage.type("joyple_realname_name", "Han Mei");
        stage.type("joyple_realname_id_number", "110101201501011234");
        stage.tap("joyple_realname_ok");
        JSONObject info = data(stage.await("ShowChineseRealNameAuthByUI(callbackId)"));
        assertEquals(1, info.getInt("exists"));
        assertEquals(0, info.getInt("adult"));
    }

    @Test
    public void userPluginProfile() throws Exception {
        // With no logged-in user, GetJoypleLocalUser returns an empty string, not JSON.
        assertEquals("", new UserPlugin().GetJoypleLocalUser());
        guest();
        new UserPlugin().RequestProfile("cb");
        JSONObject profile = data(stage.await("RequestProfile(callbackId)"));
        // A guest profile's first service has service_code 1. After the request,
        // GetJoypleLocalUser returns the same JSON as the reply data.
        assertEquals(1, profile.getJSONArray("services").getJSONObject(0).getInt("service_code"));
        assertEquals(profile.toString(), new UserPlugin().GetJoypleLocalUser());
        assertEquals(profile.getJSONObject("user").getString("userkey"), Joyple.User.GetLocalUser().getUserKey());
    }

    @Test
    public void facadeUserAndFriends() throws Exception {
        // Kim is created through Kakao and his user_no read before logging out. The search then
        // uses "user" plus that number, for example kimNo 5 gives "user5".
        auth.LoginWithKakao("k-token", "kim", "cb");
        stage.await("LoginWithKakao(kakaoAccessToken, kakaoPlayerId, callbackId)");
        final int kimNo = Profile.getLocalUser().getInnerJSONObject().getInt("user_no");
        auth.Logout("cb");
        stage.await("Logout(callbackId)");
        guest();

        JoypleResult<JoypleProfile> profile = call(new FacadeCall<JoypleProfile>() {
            public void run(IJoypleResultCallback<JoypleProfile> cb) {
                Joyple.User.RequestProfile(stage.game, cb);
            }
        });
        assertEquals(profile.getContent().getUserInfo().getUserKey(), Joyple.User.GetProfile().getUserInfo().getUserKey());

        JoypleResult<JoypleUsers> found = call(new FacadeCall<JoypleUsers>() {
            public void run(IJoypleResultCallback<JoypleUsers> cb) {
                Joyple.User.RequestSearchedUsers(stage.game, "user" + kimNo, cb);
            }
        });
        assertEquals(kimNo, found.getContent().getInnerJSONObject().getJSONArray("users").getJSONObject(0).getInt("user_no"));

        // Adding Kim and setting the friend status to 2 must both succeed. The friends list then
        // shows status 2 on its first entry, and the invited count is 0.
        assertTrue(call(new FacadeCall<Void>() {
            public void run(IJoypleResultCallback<Void> cb) {
                Joyple.User.RequestAddFriends(stage.game, kimNo, cb);
            }
        }).isSuccess());
        assertTrue(call(new FacadeCall<Void>() {
            public void run(IJoypleResultCallback<Void> cb) {
                Joyple.User.RequestUpdateFriendsStatus(stage.game, kimNo, 2, cb);
            }
        }).isSuccess());
        JoypleFriends friends = call(new FacadeCall<JoypleFriends>() {
            public void run(IJoypleResultCallback<JoypleFriends> cb) {
                Joyple.User.RequestFriends(stage.game, cb);
            }
        }).getContent();
        assertEquals(2, friends.getInnerJSONObject().getJSONArray("friends").getJSONObject(0).getInt("status"));
        assertEquals(0, call(new FacadeCall<JSONObject>() {
            public void run(IJoypleResultCallback<JSONObject> cb) {
                Joyple.User.RequestInvitedUserCount(stage.game, cb);
            }
        }).getContent().getInt("invited_count"));

        // After logout the local user is null and friend requests fail with -401.
        auth.Logout("cb");
        stage.await("Logout(callbackId)");
        assertNull(Joyple.User.GetLocalUser());
        assertEquals(-401, call(new FacadeCall<JoypleFriends>() {
            public void run(IJoypleResultCallback<JoypleFriends> cb) {
                Joyple.User.RequestFriends(stage.game, cb);
            }
        }).getErrorCode());
    }
}
