/*
 * Drives PermissionPlugin's static calls for the camera permission on Robolectric. A request is
 * started, settle brings up its dialog or view, DeviceActions answers as a person would, and the
 * reply named after the call is awaited and its status read. setUp turns auto-open of the settings
 * page off, so each test starts with it off; only the test that needs it turns it on. Tests that
 * show the detail view or the snack call init first.
 */
package com.galvano.platform.common.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.galvano.host.DeviceActions;
import com.galvano.host.UE4Stage;
import com.galvano.platform.ue4.plugin.CommonPlugin;
import com.galvano.platform.ue4.plugin.PermissionPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PermissionPluginTest {
    /**
     * The full permission string, needed by the shadow grant and deny calls; the plugin itself
     * takes the short name CAMERA.
     */
    private static final String CAMERA = "android.permission.CAMERA";
    private UE4Stage stage;

    @Before
    public void setUp() throws Exception {
        stage = new UE4Stage();
        PermissionPlugin.SetAutoOpenPermissionView(false);
    }

    @After
    public void tearDown() {
        stage.stop();
    }

    /** The detail view and the snack read their layouts and texts through the SDK, which Init starts. */
    private void init() {
        new CommonPlugin().Init("{\"game_code\":1001,\"client_secret_key\":\"secret-1001\",\"market\":1}");
        stage.settle();
    }

    /** The overall status of the reply, after checking the one permission in it has the same. */
    private String status(JSONObject reply) throws Exception {
        JSONObject data = reply.getJSONObject("result").getJSONObject("data");
        assertEquals("CAMERA", data.getJSONArray("permissions").getJSONObject(0).getString("permission_name"));
        assertEquals(data.getString("permisison_status"), data.getJSONArray("permissions").getJSONObject(0).getString("permission_status"));
        return data.getString("permisison_status");
    }

    /**
     * Takes started intents in order until one has the app-details settings action. The intents it
     * passes are consumed, so a later call sees only activities started after them.
     */
    private boolean settingsOpened() {
        Intent started = shadowOf(stage.game).getNextStartedActivity();
        while (started != null && !Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(started.getAction())) {
            started = shadowOf(stage.game).getNextStartedActivity();
        }
        return started != null;
    }

    @Test
    public void grantedAndRationaleQueries() {
        // Before any request the permission is not granted and no rationale is due.
        assertFalse(PermissionPlugin.IsPermissionGranted("CAMERA"));
        assertFalse(PermissionPlugin.ShouldShowRequestPermissionRationale("CAMERA"));

        PermissionPlugin.RequestPermission("CAMERA", false, "cb");
        stage.settle();
        DeviceActions.permission(stage, "deny");
        // One denial is enough for the rationale to be due.
        assertTrue(PermissionPlugin.ShouldShowRequestPermissionRationale("CAMERA"));
        // Granting through the shadow application changes IsPermissionGranted without another
        // request.
        shadowOf(stage.game.getApplication()).grantPermissions(CAMERA);
        assertTrue(PermissionPlugin.IsPermissionGranted("CAMERA"));
    }

    @Test
    public void requestPermissionGrantedThenDenied() throws Exception {
        PermissionPlugin.RequestPermission("CAMERA", false, "cb-1");
        stage.settle();
        DeviceActions.permission(stage, "grant");
        assertEquals("GRANTED", status(stage.await("RequestPermission")));

        // Denying through the shadow resets the grant, so the second request raises the dialog
        // again. Its reply carries the newer callback id, cb-2.
        shadowOf(stage.game.getApplication()).denyPermissions(CAMERA);
        PermissionPlugin.RequestPermission("CAMERA", false, "cb-2");
        stage.settle();
        DeviceActions.permission(stage, "deny");
        JSONObject reply = stage.await("RequestPermission");
        assertEquals("cb-2", reply.getString("callback_id"));
        assertEquals("DENIED", status(reply));
    }

    @Test
    public void withChoiceTheRequestGoesOnAfterADenialAndADenialForGoodOpensTheSettingsWhenAutoOpenIsOn() throws Exception {
        PermissionPlugin.SetAutoOpenPermissionView(true);
        // With choice set, the first denial does not end the request. The dialog comes back, and
        // "never" opens settings without sending any reply yet.
        PermissionPlugin.RequestPermission("CAMERA", true, "cb");
        stage.settle();
        DeviceActions.permission(stage, "deny");
        DeviceActions.permission(stage, "never");
        assertTrue(settingsOpened());
        assertTrue(stage.messages().isEmpty());
        // The reply is sent only once the person grants the permission in settings.
        DeviceActions.settings(stage, "grant", CAMERA);
        assertEquals("GRANTED", status(stage.await("RequestPermission")));
    }

    @Test
    public void detailViewConfirmGoesOnToTheSystemDialog() throws Exception {
        init();
        PermissionPlugin.ShowDetailPermissionViewByUI("CAMERA", false, "cb");
        stage.settle();
        // Confirming the detail view leads to the system dialog, and the reply is named
        // ShowDetailPermissionView.
        stage.tap("joyple_permission_detail_confirm");
        DeviceActions.permission(stage, "grant");
        assertEquals("GRANTED", status(stage.await("ShowDetailPermissionView")));
    }

    @Test
    public void snackActionGoesOnToTheSystemDialog() throws Exception {
        init();
        PermissionPlugin.ShowPermissionSnack("CAMERA", false, "cb");
        stage.settle();
        // The snack's action leads to the system dialog. A "never" answer there reports
        // DENIED_FOREVER.
        stage.tap("joyple_permission_snack_action");
        DeviceActions.permission(stage, "never");
        assertEquals("DENIED_FOREVER", status(stage.await("ShowPermissionSnack")));
    }

    @Test
    public void applicationDetailSettingReportsWhatThePersonLeftThere() throws Exception {
        // This opens settings directly, and the reply reports whatever state is left there.
        PermissionPlugin.ShowApplicationDetailSetting("CAMERA", "cb");
        stage.settle();
        assertTrue(settingsOpened());
        DeviceActions.settings(stage, "deny", CAMERA);
        assertEquals("DENIED", status(stage.await("ShowApplicationDetailSetting")));
    }

    @Test
    public void anUnknownNameIsAnError() throws Exception {
        // The reply comes without any settle: status 0, UNSUPPORTED_PERMISSION as the error code,
        // and an empty permissions list.
        PermissionPlugin.RequestPermission("LOCATION", true, "cb");
        JSONObject reply = stage.await("RequestPermission");
        assertEquals(0, reply.getInt("status"));
        assertEquals(JoyplePermissionException.UNSUPPORTED_PERMISSION, reply.getJSONObject("result").getJSONObject("error").getInt("error_code"));
        assertEquals(0, reply.getJSONObject("result").getJSONObject("data").getJSONArray("permissions").length());
        assertFalse(PermissionPlugin.IsPermissionGranted("LOCATION"));
    }

    @Test
    public void statusRules() throws Exception {
        init();
        // denied for good without auto open: reported, no settings page
        PermissionPlugin.RequestPermission("CAMERA", true, "cb");
        stage.settle();
        DeviceActions.permission(stage, "never");
        assertEquals("DENIED_FOREVER", status(stage.await("RequestPermission")));
        assertFalse(settingsOpened());

        // closing the detail view, or letting the snack time out, is a refusal
        PermissionPlugin.ShowDetailPermissionViewByUI("CAMERA", true, "cb");
        stage.settle();
        stage.tap("joyple_permission_detail_close");
        assertEquals("DENIED", status(stage.await("ShowDetailPermissionView")));
        PermissionPlugin.ShowPermissionSnack("CAMERA", true, "cb");
        stage.settle();
        // Two seconds of main-looper time are enough for the snack to time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("DENIED", status(stage.await("ShowPermissionSnack")));

        // already granted: answered at once, no dialog
        shadowOf(stage.game.getApplication()).grantPermissions(CAMERA);
        // The last dialog request is kept so assertSame can show that no new one was raised.
        ShadowActivity.PermissionsRequest lastDialog = shadowOf(stage.game).getLastRequestedPermission();
        PermissionPlugin.RequestPermission("CAMERA", false, "cb");
        assertEquals("GRANTED", status(stage.await("RequestPermission")));
        assertSame(lastDialog, shadowOf(stage.game).getLastRequestedPermission());
    }
}
