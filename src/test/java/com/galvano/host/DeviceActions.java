package com.galvano.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galvano.stub.backend.TrackerRoutes;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * What the device does around the game beyond taps: the system permission dialog and the app's
 * settings page answered as a person does, the OBB download alarm and the services it starts, a file
 * in the app's OBB directory; and the game's settings (manifest meta-data) pointed at the backend stand-in.
 * Script lines: ui.permission ["grant"|"deny"|"never"], ui.settings ["grant"|"deny", "android.permission.X"],
 * ui.alarm ["receiver class"], ui.obb ["file name"].
 */
public class DeviceActions {
    private static ShadowActivity.PermissionsRequest sAnswered;

    /** The tracker's log servers: the stand-in's /tracker/live, /tracker/qa, /tracker/review. */
    static void configure(UE4Stage stage) {
        Bundle metaData = shadowOf(stage.game.getPackageManager())
                .getInternalMutablePackageInfo(stage.game.getPackageName()).applicationInfo.metaData;
        for (String server : TrackerRoutes.SERVERS) {
            metaData.putString("com.galvano.tracker.LOG_SERVER_" + server.toUpperCase(Locale.ROOT), stage.backend.url() + "/tracker/" + server);
        }
    }

    static boolean run(UE4Stage stage, String action, JSONArray args) {
        switch (action) {
            case "permission":
                permission(stage, args.optString(0));
                return true;
            case "settings":
                settings(stage, args.optString(0), args.optString(1));
                return true;
            case "alarm":
                alarm(stage, args.optString(0));
                return true;
            case "obb":
                File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + stage.game.getPackageName() + "/" + args.optString(0));
                obb.getParentFile().mkdirs();
                try {
                    obb.createNewFile();
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                return true;
            default:
                return false;
        }
    }

    /** Answers the system permission dialog: grant, deny, or deny and don't ask again ("never"). */
    public static void permission(UE4Stage stage, String answer) {
        ShadowActivity.PermissionsRequest request = shadowOf(stage.game).getLastRequestedPermission();
        if (request == null || request == sAnswered) {
            throw new AssertionError("no permission dialog is showing");
        }
        sAnswered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = set(stage, request.requestedPermissions[i], answer);
        }
        // the dialog's answer comes back as the system delivers it: an activity result, then the resume
        Intent answerData = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(stage.game);
        ReflectionHelpers.callInstanceMethod(Activity.class, stage.game, "dispatchActivityResult",
                ClassParameter.from(String.class, ReflectionHelpers.getStaticField(Activity.class, "REQUEST_PERMISSIONS_WHO_PREFIX")),
                ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, answerData),
                ClassParameter.from(String.class, "permission dialog"));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(stage.game);
        stage.settle();
    }

    /** On the app's settings page: grants or revokes the permission, then goes back to the game. */
    public static void settings(UE4Stage stage, String answer, String permission) {
        set(stage, permission, answer);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(stage.game);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(stage.game);
        stage.settle();
    }

    private static int set(UE4Stage stage, String permission, String answer) {
        Application app = stage.game.getApplication();
        if (answer.equals("grant")) {
            shadowOf(app).grantPermissions(permission);
            return PackageManager.PERMISSION_GRANTED;
        }
        shadowOf(app).denyPermissions(permission);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, answer.equals("deny"));
        return PackageManager.PERMISSION_DENIED;
    }

    /** Broadcasts the alarm to the receiver, then runs each service that started, as the system does; says what happened. */
    @SuppressWarnings("unchecked")
    public static String alarm(UE4Stage stage, String receiver) {
        stage.game.sendBroadcast(new Intent().setClassName(stage.game, receiver));
        stage.settle();
        StringBuilder out = new StringBuilder();
        Intent started;
        while ((started = shadowOf(stage.game.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                ServiceController<? extends Service> controller = Robolectric.buildService(type, started).create().startCommand(0, 1);
                out.append("service ").append(type.getName()).append(" started\n");
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    out.append("service ").append(type.getName()).append(" stopped itself\n");
                    controller.destroy();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        System.out.print(out);
        return out.toString();
    }
}
