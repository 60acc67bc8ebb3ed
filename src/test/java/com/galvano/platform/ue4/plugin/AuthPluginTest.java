/*
 * Tests sign-in, session and guest flows by calling AuthPlugin the way the engine does. It checks
 * replies, SDK flags, stored preferences and the stub AccountRoutes state. setUp runs start() and
 * then clears the session and cached data, so each test begins logged out. Login type 99 logs in
 * from stored tokens: it fails with -514 when none exist and reissues tokens after access-token
 * expiry. The final two tests cover the Joyple.Auth facade and the local broadcasts sent when a
 * session opens and closes.
 */
package com.galvano.platform.ue4.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvano.host.UE4Stage;
import com.galvano.platform.Joyple;
import com.galvano.platform.account.ExistUser;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.stub.backend.AccountRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Sign-in, session and guest jobs (issue 3), through AuthPlugin as the engine calls it. */
@RunWith(RobolectricTestRunner.class)
public class AuthPluginTest {
    private UE4Stage stage;
    private final AuthPlugin auth = new AuthPlugin();

    @Before
    public void setUp() throws Exception {
        stage = new UE4Stage();
        start(stage);
        JoypleSession.restoreSessionByTokenInfo(null, null);
        JoypleData.getInstance().clear();
    }

    @After
    public void tearDown() {
        stage.stop();
    }

    /** Init with EULA ignored, then the server list. */
    static void start(UE4Stage stage) {
        new CommonPlugin().Init(CommonPluginTest.INIT);
        stage.settle();
        new CommonPlugin().RequestJoypleServiceURL(stage.backend.url() + "/branch", "cb-start");
        stage.await("RequestJoypleServiceURL(branchUrl, callbackId)");
    }

    /**
     * Reads result.error.error_code from a failed reply. It expects both objects to be present.
     */
    static int code(JSONObject message) {
        return message.optJSONObject("result").optJSONObject("error").optInt("error_code");
    }

    private JSONObject login(int type) {
        auth.Login(type, "cb");
        return stage.await("Login(type, callbackId)");
    }

    /**
     * Joining and plain email login reply under different signatures, so each branch awaits its
     * own.
     */
    private JSONObject email(boolean join, String email, String password) {
        if (join) {
            auth.LoginWithJoin(email, password, "cb");
            return stage.await("LoginWithJoin(email, password, callbackId)");
        }
        auth.LoginWithEmail(email, password, "cb");
        return stage.await("LoginWithEmail(email, password, callbackId)");
    }

    private JSONObject logout() {
        auth.Logout("cb");
        return stage.await("Logout(callbackId)");
    }

    private AccountRoutes server() {
        return AccountRoutes.of(stage.backend);
    }

    @Test
    public void guestLoginAndLogout() throws Exception {
        assertEquals(1, login(1).getInt("status"));
        assertTrue(auth.HasAccessToken());
        assertTrue(auth.IsLoggedIn());
        assertTrue(auth.IsAlreadyLogin());
        assertTrue(auth.IsGuestUser());
        assertEquals(1, auth.GetCurrentAuthType());
        // The refresh token the SDK holds must be one the backend issued.
        assertTrue(server().refreshTokens.containsKey(auth.GetRefreshToken()));

        assertEquals(1, logout().getInt("status"));
        assertFalse(auth.HasAccessToken());
        assertFalse(auth.IsLoggedIn());
        assertFalse(auth.IsAlreadyLogin());
        assertFalse(auth.IsGuestUser());
    }

    @Test
    public void emailJoinAndLogin() throws Exception {
        assertEquals(1, email(true, "ann@example.com", "pw-1").getInt("status"));
        assertEquals(3, auth.GetCurrentAuthType());
        assertFalse(auth.IsGuestUser());
        // Joining again with an existing email fails with -113. After logout, a wrong password
        // gives -101, an empty email gives -100, and a correct login stores the email in
        // preferences.
        assertEquals(-113, code(email(true, "ann@example.com", "other")));
        logout();

        assertEquals(-101, code(email(false, "ann@example.com", "wrong")));
        assertFalse(auth.IsLoggedIn());
        assertEquals(-100, code(email(false, "", "pw-1")));
        assertEquals(1, email(false, "ann@example.com", "pw-1").getInt("status"));
        assertEquals("ann@example.com", JoypleSharedPreferenceManager.getLoginEmail(stage.game));
    }

    @Test
    public void kakaoLogin() throws Exception {
        auth.LoginWithKakao("kakao-token", "player-7", "cb");
        assertEquals(1, stage.await("LoginWithKakao(kakaoAccessToken, kakaoPlayerId, callbackId)").getInt("status"));
        assertEquals(7, auth.GetCurrentAuthType());
        assertEquals("player-7", JoypleGameInfoManager.GetInstance().getKakaoPlayerId());
        // The backend keys identities by auth type and player id joined with a colon, here
        // "7:player-7".
        assertTrue(server().identities.containsKey("7:player-7"));
    }

    @Test
    public void autoLoginReissuesTokensAfterAccessTokenExpiry() throws Exception {
        assertEquals(-514, code(login(99)));
        email(true, "bo@example.com", "pw");
        String oldRefresh = auth.GetRefreshToken();
        // Once the backend expires access tokens, profile requests fail with -401. Login type 99
        // then gets a new refresh token and keeps auth type 3.
        server().expireAccessTokens();
        new UserPlugin().RequestProfile("cb");
        assertEquals(-401, code(stage.await("RequestProfile(callbackId)")));

        assertEquals(1, login(99).getInt("status"));
        assertNotEquals(oldRefresh, auth.GetRefreshToken());
        assertEquals(3, auth.GetCurrentAuthType());
        new UserPlugin().RequestProfile("cb");
        assertEquals(1, stage.await("RequestProfile(callbackId)").getInt("status"));
    }

    @Test
    public void failedAutoLoginKeepsTokensOnlyForNetworkErrors() throws Exception {
        login(1);
        String refresh = auth.GetRefreshToken();
        // With the backend down, auto-login fails with -400. The access token and stored refresh
        // token are kept, but the user is not logged in.
        stage.backend.stop();
        assertEquals(-400, code(login(99)));
        assertFalse(auth.IsLoggedIn());
        assertTrue(auth.HasAccessToken());
        assertEquals(refresh, JoypleSharedPreferenceManager.getRefreshToken(stage.game));

        // A new stage brings up a new backend that does not know the old tokens. Auto-login then
        // fails with -402 and the access token is dropped.
        stage = new UE4Stage();
        start(stage);
        assertEquals(-402, code(login(99)));
        assertFalse(auth.HasAccessToken());
    }

    @Test
    public void withdrawnAccountCannotLogIn() throws Exception {
        email(true, "cy@example.com", "pw");
        // After withdrawing, the session closes and the same email and password no longer log in
        // (-100).
        auth.Withdraw("cb");
        assertEquals(1, stage.await("Withdraw(callbackId)").getInt("status"));
        assertFalse(auth.IsLoggedIn());
        assertEquals(-100, code(email(false, "cy@example.com", "pw")));
    }

    @Test
    public void guestCheckAndReset() throws Exception {
        auth.CheckExistGuest("cb");
        // game_exists reads 0 before a guest login, 1 after it, and 0 again once ResetGuest has
        // logged the guest out.
        assertEquals(0, stage.await("CheckExistGuest(callbackId)").getJSONObject("result").getJSONObject("data").getInt("game_exists"));
        login(1);
        auth.CheckExistGuest("cb");
        assertEquals(1, stage.await("CheckExistGuest(callbackId)").getJSONObject("result").getJSONObject("data").getInt("game_exists"));

        auth.ResetGuest("cb");
        assertEquals(1, stage.await("GuestReset(callbackId)").getInt("status"));
        assertFalse(auth.IsLoggedIn());
        auth.CheckExistGuest("cb");
        assertEquals(0, stage.await("CheckExistGuest(callbackId)").getJSONObject("result").getJSONObject("data").getInt("game_exists"));
    }

    @Test
    public void existUserWithJdid() throws Exception {
        auth.CheckExistUserWithJDID("cb");
        JSONObject none = stage.await("CheckExistUserWithJDID(callbackId)");
        assertEquals(1, none.getInt("status"));
        // Before login, the reply succeeds but carries no users array. After a guest login, the
        // first user's first service is 1.
        assertFalse(none.getJSONObject("result").has("data") && none.getJSONObject("result").getJSONObject("data").has("users"));
        login(1);
        auth.CheckExistUserWithJDID("cb");
        JSONObject data = stage.await("CheckExistUserWithJDID(callbackId)").getJSONObject("result").getJSONObject("data");
        assertEquals(1, data.getJSONArray("users").getJSONObject(0).getJSONArray("services").getInt(0));
    }

    @Test
    public void facadeAuth() throws Exception {
        // Both facade results land in one list. The loop settles up to 100 times until two have
        // arrived, then each collected result must be successful.
        final List<JoypleResult<?>> results = new ArrayList<>();
        IJoypleResultCallback<Void> onLogin = new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                results.add(result);
            }
        };
        assertFalse(Joyple.Auth.HasAccessToken());
        login(1);
        assertTrue(Joyple.Auth.HasAccessToken());
        Joyple.Auth.Login(stage.game, onLogin);
        Joyple.Auth.CheckExistUserWithJdid(new IJoypleResultCallback<ExistUser>() {
            @Override
            public void onResult(JoypleResult<ExistUser> result) {
                results.add(result);
            }
        });
        for (int i = 0; i < 100 && results.size() < 2; i++) {
            stage.settle();
        }
        for (JoypleResult<?> result : results) {
            assertTrue(result.toString(), result.isSuccess());
        }
        assertTrue(auth.IsLoggedIn());
    }

    @Test
    public void sessionStateIsBroadcastAndStoredUnderItsNames() throws Exception {
        final List<String> actions = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        };
        // Listens for both session actions on the local broadcast manager. The test expects the
        // first received action to be open and the last to be closed.
        IntentFilter filter = new IntentFilter(JoypleSession.SESSION_OPEN_ACTION);
        filter.addAction(JoypleSession.SESSION_CLOSED_ACTION);
        LocalBroadcastManager.getInstance(stage.game).registerReceiver(receiver, filter);

        login(1);
        assertEquals(AuthType.GUEST, JoypleSession.getLoginType());
        assertTrue(JoypleSharedPreferenceManager.getIsGuest(stage.game));
        assertTrue(JoypleSharedPreferenceManager.getAlreadyLoginStatus(stage.game));
        assertEquals(auth.GetAccessToken(), JoypleSharedPreferenceManager.getAccessToken(stage.game));
        logout();
        // Settling after logout delivers the pending local broadcast before the actions list is
        // checked.
        stage.settle();
        assertEquals(JoypleSession.SESSION_OPEN_ACTION, actions.get(0));
        assertEquals(JoypleSession.SESSION_CLOSED_ACTION, actions.get(actions.size() - 1));
        assertEquals(JoypleSession.State.CLOSED, JoypleSession.getState());
    }
}
