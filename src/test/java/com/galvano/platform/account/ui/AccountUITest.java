/*
 * Drives the account screens end to end. Each test calls CommonPlugin and AuthPlugin methods by
 * name through reflection, taps and types into views found by id on the UE4Stage, and then waits
 * for the JSON callback the plugin sends back. Every test calls init first: it configures the
 * game, turns on guest login in the UI and waits for the service URL answer from the local
 * backend. Helpers settle the stage after each plugin call, so screens and callbacks are in place
 * before the next assertion. tearDown logs out before stopping the stage.
 */
package com.galvano.platform.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galvano.host.UE4Stage;
import com.galvano.platform.account.ui.custom.SlideMenu;
import com.galvano.stub.backend.AccountRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The account screens through AuthPlugin (called by name, as JNI does), clicking the real views,
 * with the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountUITest {
    /**
     * These are the callback signatures that stage.await matches to pick up LoginByUI and
     * ShowProfileByUI results.
     */
    private static final String LOGIN_BY_UI = "LoginByUI(loginUItype, callbackId)";
    private static final String PROFILE = "ShowProfileByUI(callbackID)";

    /**
     * A new stage is built in setUp and stopped in tearDown, and every helper works through it.
     */
    private UE4Stage stage;

    @Before
    public void setUp() throws Exception {
        stage = new UE4Stage();
    }

    @After
    public void tearDown() throws Exception {
        // The session is ended and settled before the stage stops; the callback id "out" is never
        // awaited.
        plugin("AuthPlugin", "Logout", "out");
        stage.settle();
        stage.stop();
    }

    private void init(String extra) throws Exception {
        // extra is spliced in before the closing brace, so it must be empty or start with a comma.
        // The ignore_eula form adds the flag, while init("") leaves it out, and the legacy test
        // then expects the agreement screen.
        plugin("CommonPlugin", "Init", "{\"game_code\":1001,\"client_secret_key\":\"secret-1001\",\"market\":1" + extra + "}");
        plugin("CommonPlugin", "SetActiveGuestTypeInLoginUI", true);
        // The branch URL points at the stage's local backend, and awaiting its callback means
        // service URLs are set before any login flow starts.
        plugin("CommonPlugin", "RequestJoypleServiceURL", stage.backend.url() + "/branch", "cb");
        stage.await("RequestJoypleServiceURL(branchUrl, callbackId)");
    }

    /** Calls the plugin as the engine does, then lets the device settle. */
    private void plugin(String name, String method, Object... args) throws Exception {
        // The first public method with a matching name and argument count is invoked, so overloads
        // of equal arity cannot be told apart. Boxed arguments are unboxed by reflection: for
        // example, LoginByUI(1, "join") reaches a two-parameter method, and the Integer 1 fills an
        // int parameter.
        Class<?> type = Class.forName("com.galvano.platform.ue4.plugin." + name);
        for (Method m : type.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // Each call gets a fresh plugin instance from the no-argument constructor.
                m.invoke(type.getConstructor().newInstance(), args);
                stage.settle();
                return;
            }
        }
        // When nothing matches, the test fails and names the plugin and method.
        throw new AssertionError(name + "." + method);
    }

    private String text(String id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) stage.find(id)).getText().toString();
    }

    private boolean shown(String id) {
        // isShown is false when the view or any ancestor is not visible, so this checks what the
        // user sees, not only the view's own flag.
        return stage.find(id).isShown();
    }

    private static int error(JSONObject message) {
        // optInt gives 0 when error_code is absent, but a missing result or error object makes the
        // chained call throw NullPointerException.
        return message.optJSONObject("result").optJSONObject("error").optInt("error_code");
    }

    /** On the login screen: opens the sign-up form through the email form. */
    private void openRegister() {
        stage.tap("joyple_login_email_btn");
        stage.tap("joyple_email_register_btn");
    }

    /** Fills the sign-up (or enroll) form and sends it. */
    private void register(String email, String password, String confirm) {
        stage.type("joyple_register_email_edit", email);
        stage.type("joyple_register_password_edit", password);
        stage.type("joyple_register_confirm_password_edit", confirm);
        // The policy checkbox is tapped only when it is visible, so one helper fills forms with or
        // without it.
        if (shown("joyple_register_policy_checkBox")) {
            stage.tap("joyple_register_policy_checkBox");
        }
        stage.tap("joyple_register_try_btn");
    }

    private void loginEmail(String email, String password) {
        stage.type("joyple_email_account_edit", email);
        stage.type("joyple_email_password_edit", password);
        stage.tap("joyple_email_login_try_btn");
    }

    private void joinByUI(String email) throws Exception {
        plugin("AuthPlugin", "LoginByUI", 1, "join");
        openRegister();
        register(email, "abcd1234", "abcd1234");
        // Tests that need an existing account call this right after init; it uses a valid
        // eight-character password and expects status 1.
        assertEquals(1, stage.await(LOGIN_BY_UI).optInt("status"));
    }

    @Test
    public void loginByUIJoinsThenLogsInWithEmail() throws Exception {
        init(",\"ignore_eula\":true");
        joinByUI("new@example.com");
        // A successful login puts the game activity back on top, which shows the account UI has
        // closed.
        assertTrue(stage.top() == stage.game);

        plugin("AuthPlugin", "LoginByUI", 2, "switch");
        // Login type 2 opens the same screens under the switch-account title.
        assertEquals("Switch Account", text("joyple_main_title_text"));
        openRegister();
        register("new@example.com", "abcd1234", "abcd1234");
        // Each failed sign-up leaves the form open. The failures come in turn from a duplicate
        // email, a mismatched confirmation, and then a five-character password.
        assertEquals("This email is already registered.", text("joyple_register_email_error_text"));
        register("new@example.com", "abcd1234", "abcd9999");
        assertEquals("The email or password is incorrect.", text("joyple_register_confirm_password_error_text"));
        register("other@example.com", "short", "short");
        assertEquals("Use 8 to 20 characters with letters and numbers.", text("joyple_register_password_error_text"));

        // Back from sign-up returns to the email login form, which shows no previous-screen button
        // here.
        stage.back();
        assertEquals("Switch Account", text("joyple_main_title_text"));
        assertFalse(shown("joyple_main_pre_btn"));
        // Each check shows its own error text, in turn for an empty email, a malformed one, an
        // unknown account and a wrong password; only then does the correct pair log in.
        loginEmail("", "abcd1234");
        assertEquals("Enter your email.", text("joyple_email_account_error_text"));
        loginEmail("new@", "abcd1234");
        assertEquals("The email address is not valid.", text("joyple_email_account_error_text"));
        loginEmail("nobody@example.com", "abcd1234");
        assertEquals("No account uses this email.", text("joyple_email_account_error_text"));
        loginEmail("new@example.com", "wrong999");
        assertEquals("The password is incorrect.", text("joyple_email_password_error_text"));
        loginEmail("new@example.com", "abcd1234");
        assertEquals(1, stage.await(LOGIN_BY_UI).optInt("status"));
    }

    @Test
    public void guestLoginThenLinkWithGuestByUIEnrollsEmail() throws Exception {
        init(",\"ignore_eula\":true");
        plugin("AuthPlugin", "LoginByUI", 1, "guest");
        // The guest button logs in with no form to fill.
        stage.tap("joyple_login_guest_btn");
        assertEquals(1, stage.await(LOGIN_BY_UI).optInt("status"));

        plugin("AuthPlugin", "LinkWithGuestByUI", "link");
        assertEquals("Link Account", text("joyple_main_title_text"));
        // For a guest the connect layout is hidden, and only the add-email entry is offered.
        assertFalse(shown("joyple_account_setting_connect_layout"));
        stage.tap("joyple_account_add_email_btn");
        // register fills the enroll form, which uses the same field ids as sign-up.
        register("guest@example.com", "abcd1234", "abcd1234");
        assertEquals(1, stage.await(LOGIN_BY_UI).optInt("status"));
        // The enrolled email must now be in the backend identities, under the key built with
        // prefix 3 and a colon.
        assertTrue(AccountRoutes.of(stage.backend).identities.containsKey("3:guest@example.com"));
    }

    @Test
    public void findPasswordThenBackSkipsTheSentScreen() throws Exception {
        init(",\"ignore_eula\":true");
        joinByUI("me@example.com");
        plugin("AuthPlugin", "LoginByUI", 1, "find");
        stage.tap("joyple_login_email_btn");
        stage.tap("joyple_email_forgot_password_btn");
        assertEquals("Find Password", text("joyple_main_title_text"));
        // Before any email is typed, the disabled variant of the next button is shown.
        assertTrue(shown("joyple_find_password_next_disable_btn"));
        stage.type("joyple_find_password_email_edit", "nobody@example.com");
        stage.tap("joyple_find_password_next_btn");
        assertEquals("No account uses this email.", text("joyple_find_password_email_error_text"));

        stage.type("joyple_find_password_email_edit", "me@example.com");
        stage.tap("joyple_find_password_next_btn");
        assertTrue(shown("joyple_find_send_finish_text"));
        // Back from the sent screen skips the find-password form and lands on the screen titled
        // Log in.
        stage.back();
        assertEquals("Log in", text("joyple_main_title_text"));
        assertFalse(shown("joyple_main_pre_btn"));

        stage.back();
        // A second back closes the UI. LoginByUI then reports status 0 with error -501 instead of
        // a login.
        JSONObject closed = stage.await(LOGIN_BY_UI);
        assertEquals(0, closed.optInt("status"));
        assertEquals(-501, error(closed));
    }

    @Test
    public void profileChangesPasswordThenDeletesAccount() throws Exception {
        init(",\"ignore_eula\":true");
        joinByUI("me@example.com");
        plugin("AuthPlugin", "ShowProfileByUI", "profile");
        assertEquals("me@example.com", text("joyple_account_connect_email_account"));
        assertFalse(shown("joyple_account_add_email_layout"));

        // The same try button is pressed for each step: first the current password, then the new
        // one and its confirmation. A wrong current password and a mismatched confirmation show
        // the same error text.
        stage.tap("joyple_account_connect_email_change_pwd");
        stage.type("joyple_change_password_edit", "wrong999");
        stage.tap("joyple_change_password_next_try_btn");
        assertEquals("The email or password is incorrect.", text("joyple_change_password_error_text"));
        stage.type("joyple_change_password_edit", "abcd1234");
        stage.tap("joyple_change_password_next_try_btn");
        stage.type("joyple_change_email_n_pwd_edit", "efgh5678");
        stage.type("joyple_change_password_edit", "efgh0000");
        stage.tap("joyple_change_password_next_try_btn");
        assertEquals("The email or password is incorrect.", text("joyple_change_password_error_text"));
        stage.type("joyple_change_password_edit", "efgh5678");
        stage.tap("joyple_change_password_next_try_btn");
        // A completed change returns to Account Settings with the menu button visible.
        assertEquals("Account Settings", text("joyple_main_title_text"));
        assertTrue(shown("joyple_menu_btn"));

        // joyple_main_base is a SlideMenu that holds the menu and the content as children.
        SlideMenu menu = (SlideMenu) stage.find("joyple_main_base");
        // the menu sits just left of the content
        assertEquals(0, menu.getChildAt(1).getRight());
        // A tap or a back only starts the slide, so slide must run before isShowMenu reflects the
        // new position.
        stage.tap("joyple_menu_btn");
        slide(menu);
        assertTrue(menu.isShowMenu());
        stage.back();
        slide(menu);
        assertFalse(menu.isShowMenu());
        assertEquals("Account Settings", text("joyple_main_title_text"));
        stage.tap("joyple_menu_btn");
        slide(menu);
        stage.tap("joyple_menu_delete_btn");
        stage.tap("joyple_delete_account_delete_btn");
        // Deleting reports profile_ui_state 15004 through the ShowProfileByUI callback and removes
        // the email identity from the backend.
        JSONObject deleted = stage.await(PROFILE);
        assertEquals(15004, deleted.optJSONObject("result").optJSONObject("data").optInt("profile_ui_state"));
        assertFalse(AccountRoutes.of(stage.backend).identities.containsKey("3:me@example.com"));
    }

    /** Lets the menu's slide run to its end, as frames do on a device. */
    private void slide(SlideMenu menu) {
        // Advances the main looper's clock by one second, running what was posted. computeScroll
        // is then called by hand so the scroller's final position is applied, as a drawn frame
        // would do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        menu.computeScroll();
    }

    @Test
    public void closingTheProfileIsItsState() throws Exception {
        init(",\"ignore_eula\":true");
        joinByUI("me@example.com");
        plugin("AuthPlugin", "ShowProfileByUI", "profile");
        stage.tap("joyple_main_close_btn");
        // Closing the profile with the close button is reported as profile_ui_state 15012 in data,
        // not as an error.
        assertEquals(15012, stage.await(PROFILE).optJSONObject("result").optJSONObject("data").optInt("profile_ui_state"));
    }

    @Test
    public void autoLoginUsesStoredTokensElseOpensLogin() throws Exception {
        init(",\"ignore_eula\":true");
        // Login type 0 with no earlier login opens the login screen.
        plugin("AuthPlugin", "LoginByUI", 0, "auto");
        assertEquals("Log in", text("joyple_main_title_text"));
        stage.tap("joyple_login_guest_btn");
        assertEquals(1, stage.await(LOGIN_BY_UI).optInt("status"));

        // After the guest login, type 0 completes with status 1 and the game activity stays on
        // top.
        plugin("AuthPlugin", "LoginByUI", 0, "auto");
        assertEquals(1, stage.await(LOGIN_BY_UI).optInt("status"));
        assertTrue(stage.top() == stage.game);
    }

    @Test
    public void legacyClickWrapAgreementLeadsToSignUp() throws Exception {
        init("");
        // Without ignore_eula, opening sign-up first shows the agree button, and agreeing leads on
        // to the Sign Up form.
        plugin("AuthPlugin", "LoginByUI", 1, "legacy");
        openRegister();
        assertEquals(View.VISIBLE, stage.find("galvano_agreement_agree_btn").getVisibility());
        stage.tap("galvano_agreement_agree_btn");
        assertEquals("Sign Up", text("joyple_main_title_text"));
    }
}
