/*
 * Drives PlayGamePlugin through the stage's Play Games screens: tests type into the account field,
 * tap the ok button or press back, and read each call's answer with stage.await. setUp signs out
 * and checks that the answer has status 1, so every test starts signed out, and SignOut must
 * succeed even with no account. Errors come as result.error.error_code: -500 for a call made while
 * signed out and -501 for a sign-in closed with back.
 */
package com.galvano.platform.ue4.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvano.host.UE4Stage;
import com.galvano.platform.account.core.JoypleGooglePlayGame;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** PlayGamePlugin with the Play Games stand-in: sign-in, progress, scores, its screens, signed-out errors. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamePluginTest {
    private UE4Stage stage;
    private final PlayGamePlugin plugin = new PlayGamePlugin();

    @Before
    public void setUp() throws Exception {
        stage = new UE4Stage();
        plugin.SignOut("out");
        assertEquals(1, stage.await("SignOut(callbackID)").getInt("status"));
    }

    @After
    public void tearDown() {
        stage.stop();
    }

    /**
     * A missing error_code gives 0 through optInt. A message without result or error throws
     * NullPointerException at the chained call.
     */
    private static int errorCode(JSONObject message) {
        return message.optJSONObject("result").optJSONObject("error").optInt("error_code");
    }

    /**
     * The sign-in screen has to be up before the account is typed, hence the settle before the
     * account field is filled in.
     */
    private void signIn(String account) throws Exception {
        plugin.SignIn("in");
        stage.settle();
        stage.type("stand_in_account", account);
        stage.tap("stand_in_ok");
        assertEquals(1, stage.await("SignIn(callbackID)").getInt("status"));
    }

    @Test
    public void signInProgressScoresScreensAndSignOut() throws Exception {
        assertFalse(plugin.IsAuthenticated());
        plugin.SignIn("cancelled");
        stage.settle();
        stage.back();
        assertEquals(-501, errorCode(stage.await("SignIn(callbackID)")));
        assertFalse(plugin.IsAuthenticated());

        signIn("ann@example.com");
        assertTrue(plugin.IsAuthenticated());

        // two reports on one achievement add up
        plugin.ReportProgress("ach-1", 30f, "p1");
        plugin.ReportProgress("ach-1", 50f, "p2");
        // Each report is answered on its own, so there are two awaits. The achievements screen
        // must then show 30 + 50 = 80 out of 100 steps.
        assertEquals(1, stage.await("ReportProgress(achId, step, callbackID)").getInt("status"));
        assertEquals(1, stage.await("ReportProgress(achId, step, callbackID)").getInt("status"));
        plugin.ShowAchievementsByUI("ach");
        stage.settle();
        assertTrue(stage.screen(), stage.screen().contains("ach-1: 80/100"));
        // Closing the achievements screen with ok answers status 1.
        stage.tap("stand_in_ok");
        assertEquals(1, stage.await("ShowAchievementsUI(callbackID)").getInt("status"));

        // the best score is kept
        plugin.ReportScore("board-1", 1200);
        // 900 comes after 1200 and is lower, so the leaderboard still lists 1200 for the account.
        plugin.ReportScore("board-1", 900);
        plugin.ShowLeaderboardByUI("board-1", "lb");
        stage.settle();
        assertTrue(stage.screen(), stage.screen().contains("ann@example.com: 1200"));
        // Back closes the leaderboard and still answers status 1, unlike back on the sign-in
        // screen, which gave -501.
        stage.back();
        assertEquals(1, stage.await("ShowLeaderboardUI(leaderboardId, callbackID)").getInt("status"));

        plugin.VideoRecording("video");
        stage.settle();
        // The recording screen names the signed-in account.
        assertTrue(stage.screen(), stage.screen().contains("Record gameplay as ann@example.com"));
        stage.tap("stand_in_ok");
        assertEquals(1, stage.await("VideoRecording(callbackID)").getInt("status"));

        plugin.SignOut("out");
        assertEquals(1, stage.await("SignOut(callbackID)").getInt("status"));
        assertFalse(plugin.IsAuthenticated());
    }

    @Test
    public void signedOutCallsFailAndAutoLoginSignsInSilentlyAfterAnEarlierSignIn() throws Exception {
        plugin.ShowLeaderboardByUI("board-1", "lb");
        assertEquals(-500, errorCode(stage.await("ShowLeaderboardUI(leaderboardId, callbackID)")));
        plugin.ShowAchievementsByUI("ach");
        assertEquals(-500, errorCode(stage.await("ShowAchievementsUI(callbackID)")));
        plugin.ReportProgress("ach-1", 10f, "p");
        assertEquals(-500, errorCode(stage.await("ReportProgress(achId, step, callbackID)")));
        plugin.VideoRecording("video");
        assertEquals(-500, errorCode(stage.await("VideoRecording(callbackID)")));

        // auto login (99) signs in to Play Games silently, only after a sign-in the person confirmed
        AuthPluginTest.start(stage);
        AuthPlugin auth = new AuthPlugin();
        auth.Login(1, "guest");
        assertEquals(1, stage.await("Login(type, callbackId)").getInt("status"));
        // Auto login (type 99) succeeds after the guest login but leaves Play Games signed out,
        // because no Play Games sign-in has been confirmed yet.
        auth.Login(99, "auto");
        assertEquals(1, stage.await("Login(type, callbackId)").getInt("status"));
        assertFalse(plugin.IsAuthenticated());

        signIn("bo@example.com");
        // the game starts again: the preference stays, the signed-in account is gone
        ReflectionHelpers.setField(JoypleGooglePlayGame.getInstance(), "mAccount", null);
        auth.Login(99, "auto");
        assertEquals(1, stage.await("Login(type, callbackId)").getInt("status"));
        assertTrue(plugin.IsAuthenticated());
    }
}
