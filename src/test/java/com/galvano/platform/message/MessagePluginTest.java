/*
 * Tests the message plugin under Robolectric against a local backend. It covers push tokens and
 * their refresh, server-side register, send, mute and unregister, how incoming FCM payloads become
 * notifications or get dropped, JoyplePushMessage field rules, and local pushes scheduled through
 * AlarmManager or JobScheduler. Each test starts from setUp, which runs Init with an FCM sender
 * id, fetches the service URL, sets the notification icon and clears stored local pushes. Plugin
 * replies are collected with stage.await, keyed by the engine-side signature string. Shown
 * notifications are found by body text in the shadow NotificationManager.
 */
package com.galvano.platform.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;

import com.galvano.host.UE4Stage;
import com.galvano.platform.Joyple;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.message.model.JoyplePushMessage;
import com.galvano.platform.common.internal.JoypleAppStatus;
import com.galvano.platform.ue4.plugin.AuthPlugin;
import com.galvano.platform.ue4.plugin.CommonPlugin;
import com.galvano.platform.ue4.plugin.MessagePlugin;
import com.google.firebase.messaging.FcmStandIn;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessagePluginTest {
    /**
     * A new stage is built for each test in setUp and stopped in tearDown.
     */
    private UE4Stage stage;
    private final MessagePlugin plugin = new MessagePlugin();
    private final CommonPlugin common = new CommonPlugin();

    @Before
    public void setUp() throws Exception {
        stage = new UE4Stage();
        // Init hands the sender id to the message impl before initializing it.
        common.Init("{\"game_code\":1001,\"client_secret_key\":\"secret-1001\",\"market\":1,\"log_level\":1,"
                + "\"ignore_eula\":true,\"fcm_sender_id\":\"1234\"}");
        // await returns only once the plugin has replied under this signature, so setUp does not
        // finish before the branch reply arrives.
        common.RequestJoypleServiceURL(stage.backend.url() + "/branch", "cb-0");
        stage.await("RequestJoypleServiceURL(branchUrl, callbackId)");
        // fcmMessagesShownOrDropped compares the small icon of a shown notification with this
        // drawable name's resource id.
        plugin.SetNotificationIconStyle("joyple_ui_button", "joyple_ui_button");
        // Clears local pushes and their stored event ids, so the local push tests can assert exact
        // id lists starting from empty.
        plugin.CancelAllLocalPush();
    }

    @After
    public void tearDown() {
        stage.stop();
    }

    /**
     * Login type 1 gives a guest session, as AuthPluginTest.guestLoginAndLogout shows. The
     * returned user key is what the register and send calls address.
     */
    private String login() {
        new AuthPlugin().Login(1, "cb-login");
        assertEquals(1, stage.await("Login(type, callbackId)").optInt("status"));
        return Profile.getLoginUserKey();
    }

    /** The game going to the background (or back), as the system reports it to the SDK's tracker. */
    private void background(boolean background) {
        // The SDK's foreground tracker is read by reflection. Calling its stop or start hooks with
        // the game activity makes the SDK see the app as backgrounded or foregrounded without a
        // real lifecycle change.
        JoypleAppStatus status = ReflectionHelpers.getField(JoypleGameInfoManager.GetInstance(), "mAppStatus");
        if (background) {
            status.onActivityStopped(stage.game);
        } else {
            status.onActivityStarted(stage.game);
        }
    }

    private String token() throws Exception {
        // GetPushToken returns JSON such as {"type":0,"push_token":"fcm-..."}, and only the token
        // string is kept.
        return new JSONObject(plugin.GetPushToken()).getString("push_token");
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) stage.game.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The message notification (not the group summary) showing this text, or null. */
    private Notification shown(String text) {
        for (Notification n : notifications()) {
            // Group summaries are skipped even if their text matches, so only the per-message
            // notification is returned.
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0 && text.equals(text(n, Notification.EXTRA_TEXT))) {
                return n;
            }
        }
        return null;
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the string "null", so comparisons never throw
        // here. Passing a null notification from shown() still fails with a NullPointerException.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void pushTokenByTypeAndRefresh() throws Exception {
        // Type 0 is the FCM token. Asking for type 1 gives an empty string because no token of
        // that type exists.
        JSONObject id = new JSONObject(plugin.GetPushToken());
        assertEquals(0, id.getInt("type"));
        assertTrue(id.getString("push_token").startsWith("fcm-"));
        assertEquals(id.toString(), plugin.GetPushTokenWithType(0));
        assertEquals("", plugin.GetPushTokenWithType(1));

        // refresh hands out a new token for the old one. settle lets the SDK take it in before
        // token() reads it again.
        String refreshed = FcmStandIn.refresh(id.getString("push_token"));
        stage.settle();
        assertEquals(refreshed, token());

        // A sender id set after Init gets its own token.
        plugin.SetFCMSenderID("5678");
        stage.settle();
        assertFalse(token().equals(refreshed));
    }

    @Test
    public void registerSendStatusAndUnregister() throws Exception {
        String user = login();
        // Status 1 in a reply marks success throughout these tests.
        plugin.RequestRegisterPushToken(user, token(), "cb-1");
        assertEquals(1, stage.await("RequestRegisterPushToken(callbackID, userKey, pushToken)").getInt("status"));

        plugin.SendToUser(user, "Title", "hello", "cb-2");
        assertEquals(1, stage.await("SendToUser(callbackID, userkey, title, message)").getInt("status"));
        // The send reply arrives before the FCM delivery has been processed, so the stage is
        // settled before looking for the notification.
        stage.settle();
        assertNotNull(shown("hello"));

        // With push disabled, RequestPushStatus is expected to report data.status 2, and a later
        // send to the same user shows nothing. Re-enabling brings the status back to 0.
        plugin.SetPushEnabled(false, "cb-3");
        assertEquals(1, stage.await("MessageOnOff(callbackID, isEnable)").getInt("status"));
        plugin.RequestPushStatus("cb-4");
        assertEquals(2, stage.await("RequestPushStatus(callbackID)").getJSONObject("result").getJSONObject("data").getInt("status"));
        plugin.SendToUser(user, "Title", "muted", "cb-5");
        // The reply to the muted send is awaited but not checked; the assertion that matters is
        // that no notification appears.
        stage.await("SendToUser(callbackID, userkey, title, message)");
        stage.settle();
        assertNull(shown("muted"));

        plugin.SetPushEnabled(true, "cb-6");
        stage.await("MessageOnOff(callbackID, isEnable)");
        plugin.RequestPushStatus("cb-7");
        assertEquals(0, stage.await("RequestPushStatus(callbackID)").getJSONObject("result").getJSONObject("data").getInt("status"));

        // After unregistering through the Joyple.Message facade, sends no longer reach the device.
        // A second unregister is expected to fail with error code -201.
        assertTrue(unregister().isSuccess());
        plugin.SendToUser(user, "Title", "gone", "cb-8");
        stage.await("SendToUser(callbackID, userkey, title, message)");
        stage.settle();
        assertNull(shown("gone"));
        assertEquals(-201, unregister().getErrorCode());
    }

    /**
     * Waits up to 10 seconds for the facade callback and fails the test if it never comes. The
     * one-slot array carries the result out of the anonymous callback.
     */
    private JoypleResult<Void> unregister() throws InterruptedException {
        final JoypleResult<?>[] out = new JoypleResult<?>[1];
        final CountDownLatch done = new CountDownLatch(1);
        Joyple.Message.RequestUnregisterPushToken(new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                out[0] = result;
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The holder is typed with a wildcard, so the result is cast back to JoypleResult<Void>
        // here.
        @SuppressWarnings("unchecked") JoypleResult<Void> result = (JoypleResult<Void>) out[0];
        return result;
    }

    @Test
    public void requestsNeedLoggedInUser() throws Exception {
        login();
        new AuthPlugin().Logout("cb-logout");
        stage.await("Logout(callbackId)");
        // After logout, registering with an empty user key must answer with status 0 and
        // error_code -3600 rather than reach the server.
        plugin.RequestRegisterPushToken("", token(), "cb-1");
        JSONObject reply = stage.await("RequestRegisterPushToken(callbackID, userKey, pushToken)");
        assertEquals(0, reply.getInt("status"));
        assertEquals(-3600, reply.getJSONObject("result").getJSONObject("error").getInt("error_code"));
    }

    private void deliver(Map<String, String> data, RemoteMessage.Notification notification) throws Exception {
        // Sends to the current token with the same sender id that setUp passed to Init.
        // FcmStandIn.send returning false fails the test before settling.
        assertTrue(FcmStandIn.send(token(), new RemoteMessage("1234", data, notification)));
        stage.settle();
    }

    /**
     * Builds a map from alternating keys and values, for example ("title","T1","body","B1") gives
     * {title=T1, body=B1}. An odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void fcmMessagesShownOrDropped() throws Exception {
        // A data-only message takes its title and body from the data map and uses the icon set in
        // setUp.
        deliver(data("title", "T1", "body", "B1"), null);
        assertEquals("T1", text(shown("B1"), Notification.EXTRA_TITLE));
        assertEquals(stage.game.getResources().getIdentifier("joyple_ui_button", "drawable", stage.game.getPackageName()),
                shown("B1").getSmallIcon().getResId());

        // A notification-only message with no data map is also shown, using the notification's
        // title and body.
        deliver(null, new RemoteMessage.Notification("T2", "B2"));
        assertEquals("T2", text(shown("B2"), Notification.EXTRA_TITLE));

        // display_type 2: dropped in the foreground, shown in the background.
        deliver(data("body", "B3", "display_type", "2"), null);
        assertNull(shown("B3"));
        // The try/finally restores the foreground state even when the assertion fails, so later
        // deliveries in this test run in the foreground.
        background(true);
        try {
            deliver(data("body", "B4", "display_type", "2"), null);
            assertNotNull(shown("B4"));
        } finally {
            background(false);
        }

        // A disableJoyplePush value of "true" suppresses the notification entirely.
        deliver(data("body", "B5", "disableJoyplePush", "true"), null);
        assertNull(shown("B5"));

        // An image that can't be loaded still gives the text notification.
        deliver(data("body", "B6", "img", stage.backend.url() + "/no-image.png"), null);
        // The image fetch from the backend fails asynchronously, so the loop keeps settling for up
        // to 10 seconds until the text-only notification appears.
        long deadline = System.currentTimeMillis() + 10000;
        while (shown("B6") == null && System.currentTimeMillis() < deadline) {
            stage.settle();
        }
        assertNotNull(shown("B6"));
    }

    @Test
    public void pushPayloadRules() {
        // The message is built once and the bundle is changed afterwards. The later asserts show
        // that the getters read the bundle's current values. With only the GCM tag present,
        // content comes from it. An int display type of 2 means not shown in the foreground, and
        // "TRUE" in upper case does not disable the push.
        Bundle bundle = new Bundle();
        bundle.putString(JoyplePushMessage.MESSAGE_GCM_TAG, "legacy");
        bundle.putInt(JoyplePushMessage.DISPLAY_TYPE_TAG, 2);
        bundle.putString(JoyplePushMessage.DISABLE_JOYPLE_PUSH_TAG, "TRUE");
        JoyplePushMessage message = new JoyplePushMessage(stage.game, bundle);
        assertEquals("legacy", message.getContent());
        assertFalse(message.isShowForground());
        assertFalse(message.disableJoyplePush());

        // Once MESSAGE_TAG is present, it wins over the GCM tag. A string display type of "1"
        // allows showing in the foreground.
        bundle.putString(JoyplePushMessage.MESSAGE_TAG, "body");
        bundle.putString(JoyplePushMessage.DISPLAY_TYPE_TAG, "1");
        assertEquals("body", message.getContent());
        assertTrue(message.isShowForground());
    }

    @Test
    public void localPushAlarmFires() throws Exception {
        // Passing false schedules through AlarmManager, and 60 seconds gives a trigger time about
        // 60000 ms ahead, checked to within 1000 ms. The event id 7 is stored in shared
        // preferences.
        plugin.SendLocalPush(7, false, 60, "Local", "wake up");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) stage.game.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(60000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 1000);
        assertEquals(Collections.singletonList(7), JoypleSharedPreferenceManager.getLocalPushEventIDs(stage.game));

        // Firing the alarm posts the notification and removes id 7 from the stored list.
        alarms.fireAlarm(alarm);
        stage.settle();
        assertEquals("Local", text(shown("wake up"), Notification.EXTRA_TITLE));
        assertTrue(JoypleSharedPreferenceManager.getLocalPushEventIDs(stage.game).isEmpty());
    }

    @Test
    public void localPushIdsAndCancel() {
        // Passing true schedules a JobScheduler job under the event id, with a minimum latency of
        // 30 s = 30000 ms. Sending id 9 twice leaves one alarm and one stored entry, so the list
        // stays [8, 9].
        plugin.SendLocalPush(8, true, 30, "Job", "later");
        plugin.SendLocalPush(9, false, 30, "Alarm", "later");
        plugin.SendLocalPush(9, false, 40, "Alarm", "again");
        JobScheduler jobs = (JobScheduler) stage.game.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = jobs.getPendingJob(8);
        assertEquals(30000, job.getMinLatencyMillis());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) stage.game.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(Arrays.asList(8, 9), JoypleSharedPreferenceManager.getLocalPushEventIDs(stage.game));

        // Cancelling id 9 removes its alarm and its stored id but leaves job 8. CancelAllLocalPush
        // then clears both the jobs and the list.
        plugin.CancelLocalPush(9);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(Collections.singletonList(8), JoypleSharedPreferenceManager.getLocalPushEventIDs(stage.game));

        plugin.CancelAllLocalPush();
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertTrue(JoypleSharedPreferenceManager.getLocalPushEventIDs(stage.game).isEmpty());
    }
}
