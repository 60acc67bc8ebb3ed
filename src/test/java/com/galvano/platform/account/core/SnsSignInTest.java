package com.galvano.platform.account.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvano.host.UE4Stage;
import com.galvano.host.WebPage;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.common.idp.google.JoypleGoogleService;
import com.galvano.stub.backend.AccountRoutes;
import com.galvano.stub.signin.LocalAccount;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * Google, Facebook, Apple and VTC sign-in and link through AuthPlugin (called by name, as JNI does)
 * with the sign-in stand-ins and the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SnsSignInTest {
    private static final String LOGIN = "Login(type, callbackId)";
    private static final String LINK = "Link(joypleAuthType, callbackId)";
    private static final String LOGIN_TOKEN = "LoginWithSnsAccessToken(type, snsAccessToken, callbackID)";
    private static final String LINK_TOKEN = "LinkWithSnsAccessToken(joypleAuthType, snsAccessToken, callbackId)";

    private UE4Stage stage;
    private AccountRoutes accounts;

    @Before
    public void setUp() throws Exception {
        stage = new UE4Stage();
        accounts = AccountRoutes.of(stage.backend);
        plugin("CommonPlugin", "Init", "{\"game_code\":1001,\"client_secret_key\":\"secret-1001\",\"market\":1,\"ignore_eula\":true,"
                + "\"auth_provider\":[{\"auth_type\":4,\"google_server_id\":\"web-1\"},{\"auth_type\":2,\"facebook_app_id\":\"fb-1\"},"
                + "{\"auth_type\":5},{\"auth_type\":6,\"vtc_client_id\":\"vtc-1\",\"vtc_client_secret\":\"vtc-s\"}]}");
        plugin("CommonPlugin", "RequestJoypleServiceURL", stage.backend.url() + "/branch", "cb");
        stage.await("RequestJoypleServiceURL(branchUrl, callbackId)");
    }

    @After
    public void tearDown() throws Exception {
        plugin("AuthPlugin", "Logout", "out");
        stage.settle();
        stage.stop();
    }

    private static Object plugin(String name, String method, Object... args) throws Exception {
        Class<?> type = Class.forName("com.galvano.platform.ue4.plugin." + name);
        for (Method m : type.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(type.getConstructor().newInstance(), args);
            }
        }
        throw new AssertionError(name + "." + method);
    }

    private JSONObject reply(String methodName) {
        return stage.await(methodName);
    }

    private static int error(JSONObject message) {
        return message.optJSONObject("result").optJSONObject("error").optInt("error_code");
    }

    /** The person confirms the stand-in's sign-in screen with this account. */
    private void confirm(String account) {
        stage.settle();
        stage.type("stand_in_account", account);
        stage.tap("stand_in_ok");
    }

    private String userOf(String loginType, String provider, String name) {
        return accounts.identities.get(loginType + ":" + LocalAccount.of(provider, name).id);
    }

    private void joinEmail(String email) throws Exception {
        plugin("AuthPlugin", "LoginWithJoin", email, "pw-123456", "join");
        assertEquals(1, reply("LoginWithJoin(email, password, callbackId)").getInt("status"));
    }

    @Test
    public void googleLoginNewKnownAndCancelled() throws Exception {
        plugin("AuthPlugin", "Login", 4, "new");
        confirm("ann@example.com");
        assertEquals(1, reply(LOGIN).getInt("status"));
        String user = userOf("4", LocalAccount.GOOGLE, "ann@example.com");
        assertEquals(4, plugin("AuthPlugin", "GetCurrentAuthType"));
        plugin("AuthPlugin", "Logout", "out");
        reply("Logout(callbackId)");
        assertEquals("", JoypleGoogleService.getInstance().getIdToken());

        plugin("AuthPlugin", "Login", 4, "known");
        confirm("ann@example.com");
        assertEquals(1, reply(LOGIN).getInt("status"));
        assertEquals(user, userOf("4", LocalAccount.GOOGLE, "ann@example.com"));
        assertEquals(1, accounts.accounts.size());
        plugin("AuthPlugin", "Logout", "out");
        reply("Logout(callbackId)");

        plugin("AuthPlugin", "Login", 4, "cancel");
        stage.settle();
        stage.back();
        assertEquals(-501, error(reply(LOGIN)));
        assertEquals(false, plugin("AuthPlugin", "IsLoggedIn"));
    }

    @Test
    public void facebookLoginTokenLoginAndLinks() throws Exception {
        plugin("AuthPlugin", "LoginWithSnsAccessToken", 2, "no-such-token", "refused");
        assertEquals(-129, error(reply(LOGIN_TOKEN)));
        plugin("AuthPlugin", "Login", 2, "fb");
        confirm("fay@example.com");
        assertEquals(1, reply(LOGIN).getInt("status"));
        assertTrue(userOf("2", LocalAccount.FACEBOOK, "fay@example.com") != null);
        plugin("AuthPlugin", "Logout", "out");
        reply("Logout(callbackId)");

        // after the sign-out, the token alone signs its own account in, with no sign-in screen
        plugin("AuthPlugin", "LoginWithSnsAccessToken", 2, "facebook-token-hal@example.com", "token");
        assertEquals(1, reply(LOGIN_TOKEN).getInt("status"));
        assertEquals(userOf("2", LocalAccount.FACEBOOK, "hal@example.com"), Profile.getLocalUser().getUserKey());
        plugin("AuthPlugin", "Logout", "out");
        reply("Logout(callbackId)");

        // an email account links Facebook by a token; Google offers no link by token
        joinEmail("em@example.com");
        plugin("AuthPlugin", "LinkWithSnsAccessToken", 2, "facebook-token-gus@example.com", "link");
        assertEquals(1, reply(LINK_TOKEN).getInt("status"));
        assertEquals(accounts.identities.get("3:em@example.com"), userOf("2", LocalAccount.FACEBOOK, "gus@example.com"));
        plugin("AuthPlugin", "LinkWithSnsAccessToken", 4, "google-token-gus@example.com", "google");
        assertEquals(-500, error(reply(LINK_TOKEN)));
        // a Facebook account already held by another account
        plugin("AuthPlugin", "Logout", "out");
        reply("Logout(callbackId)");
        joinEmail("em2@example.com");
        plugin("AuthPlugin", "Link", 2, "taken");
        confirm("fay@example.com");
        assertEquals(-121, error(reply(LINK)));
    }

    @Test
    public void appleLoginReadsTheJwtSubAndCanBeClosed() throws Exception {
        plugin("AuthPlugin", "Login", 5, "closed");
        stage.settle();
        stage.tap("joyple_webview_close_btn");
        assertEquals(-501, error(reply(LOGIN)));

        plugin("AuthPlugin", "Login", 5, "apple");
        stage.settle();
        WebPage.navigate(stage, stage.backend.url() + "/account/auth/apple/callback?email=al@example.com");
        assertEquals(1, reply(LOGIN).getInt("status"));
        // the id sent is the JWT's sub, which the backend checks against the token
        assertTrue(userOf("5", LocalAccount.APPLE, "al@example.com") != null);
        plugin("AuthPlugin", "Logout", "out");
        reply("Logout(callbackId)");

        joinEmail("ap@example.com");
        plugin("AuthPlugin", "Link", 5, "link");
        stage.settle();
        WebPage.navigate(stage, stage.backend.url() + "/account/auth/apple/callback?email=ap2@example.com");
        assertEquals(1, reply(LINK).getInt("status"));
        assertEquals(accounts.identities.get("3:ap@example.com"), userOf("5", LocalAccount.APPLE, "ap2@example.com"));
    }

    @Test
    public void vtcRefusedUntilEnabledThenLinkAndLogin() throws Exception {
        plugin("AuthPlugin", "Login", 6, "off");
        assertEquals(-699, error(reply(LOGIN)));
        Class.forName("com.galvano.platform.Joyple$Common").getMethod("SetVTCEnabled", boolean.class).invoke(null, true);

        joinEmail("vt@example.com");
        plugin("AuthPlugin", "Link", 6, "link");
        confirm("van");
        assertEquals(1, reply(LINK).getInt("status"));
        plugin("AuthPlugin", "Logout", "out");
        reply("Logout(callbackId)");

        plugin("AuthPlugin", "Login", 6, "known");
        confirm("van");
        assertEquals(1, reply(LOGIN).getInt("status"));
        assertEquals(accounts.identities.get("3:vt@example.com"), accounts.identities.get("6:" + LocalAccount.of(LocalAccount.VTC, "van").id));
        plugin("AuthPlugin", "Logout", "out");
        reply("Logout(callbackId)");
        plugin("AuthPlugin", "Login", 6, "cancel");
        stage.settle();
        stage.back();
        assertEquals(-501, error(reply(LOGIN)));
    }
}
