package com.galvano.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galvano.platform.Joyple;
import com.galvano.platform.message.model.RegistrationID;
import com.galvano.stub.backend.TrackerRoutes;
import com.google.firebase.messaging.FcmStandIn;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * What the device does around the game beyond taps: the system permission dialog and the app's
 * settings page answered as a person does, the OBB download alarm and the services it starts, the next
 * AlarmManager alarm, a file in the app's OBB directory, FCM messages and token refreshes, the notifications
 * showing, the game going to the background and back, the SIM operator; and the game's settings (manifest meta-data) pointed
 * at the backend stand-in.
 * Script lines: ui.permission ["grant"|"deny"|"never"], ui.settings ["grant"|"deny", "android.permission.X"],
 * ui.alarm ["receiver class"], ui.alarm [] (time passes to the next AlarmManager alarm, which fires, or else
 * to the next JobScheduler job, which runs),
 * ui.obb ["file name"], ui.push [{"data": {...}, "notification": {"title", "body"}}] (FCM delivers it to this
 * device's token), ui.newtoken [] (FCM refreshes the token), ui.notifications [] (title, text and icon of
 * each one showing), ui.background [] / ui.foreground [] (the person leaves the game and comes back),
 * ui.pick ["file name"] (the image picker answers with a small PNG of that name in the app's files),
 * ui.meta ["name", value] (an int in the game's manifest meta-data), ui.sim ["MCC", "MNC"] (the device's SIM
 * operator, read at Init).
 */
public class DeviceActions {
    private static ShadowActivity.PermissionsRequest sAnswered;

    /** The tracker's log servers: the stand-in's /tracker/live, /tracker/qa, /tracker/review. */
    static void configure(UE4Stage stage) {
        Bundle metaData = metaData(stage);
        for (String server : TrackerRoutes.SERVERS) {
            metaData.putString("com.galvano.tracker.LOG_SERVER_" + server.toUpperCase(Locale.ROOT), stage.backend.url() + "/tracker/" + server);
        }
    }

    private static Bundle metaData(UE4Stage stage) {
        return shadowOf(stage.game.getPackageManager())
                .getInternalMutablePackageInfo(stage.game.getPackageName()).applicationInfo.metaData;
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
                if (args.length() == 0) {
                    nextAlarm(stage);
                } else {
                    alarm(stage, args.optString(0));
                }
                return true;
            case "push":
                push(args.optJSONObject(0));
                return true;
            case "newtoken":
                System.out.println("new token " + FcmStandIn.refresh(pushToken()));
                return true;
            case "notifications":
                notifications(stage);
                return true;
            case "background":
            case "foreground":
                stage.background(action.equals("background"));
                return true;
            case "sim":
                shadowOf((TelephonyManager) stage.game.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE))
                        .setSimOperator(args.optString(0) + args.optString(1));
                return true;
            case "meta":
                metaData(stage).putInt(args.optString(0), args.optInt(1));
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
            case "pick":
                pick(stage, args.optString(0));
                return true;
            default:
                return false;
        }
    }

    /** The person picks an image in the picker the SDK opened: a 1x1 PNG written to the app's files. */
    public static void pick(UE4Stage stage, String name) {
        File image = new File(stage.game.getFilesDir(), name);
        try {
            Files.write(image.toPath(), Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        stage.answerOutside(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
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

    /**
     * Time passes until the next AlarmManager alarm is due; it fires (its PendingIntent is sent).
     * With no alarm, the next JobScheduler job runs.
     */
    public static void nextAlarm(UE4Stage stage) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) stage.game.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        if (alarm == null) {
            nextJob(stage);
            return;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis())));
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        System.out.println("alarm fires: " + intent.getComponent().getClassName() + " " + intent.getExtras());
        alarms.fireAlarm(alarm);
        stage.settle();
    }

    @SuppressWarnings("unchecked")
    private static void nextJob(UE4Stage stage) {
        JobScheduler scheduler = (JobScheduler) stage.game.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler.getAllPendingJobs().isEmpty()) {
            System.out.println("no alarm scheduled");
            return;
        }
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(job.getMinLatencyMillis()));
        System.out.println("job runs: " + job.getService().getClassName() + " " + job.getExtras());
        scheduler.cancel(job.getId());
        try {
            JobService service = Robolectric.buildService((Class<? extends JobService>) Class.forName(job.getService().getClassName())).create().get();
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        stage.settle();
    }

    /** This device's push token as the SDK holds it; null if none. */
    public static String pushToken() {
        RegistrationID id = Joyple.Message.GetRegistrationID();
        return id == null ? null : id.getRegistrationID();
    }

    /** FCM delivers a message with the payload's data and notification parts to this device's token. */
    public static void push(JSONObject payload) {
        Map<String, String> data = new HashMap<>();
        JSONObject json = payload.optJSONObject("data");
        for (Iterator<String> keys = json == null ? new JSONObject().keys() : json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, json.optString(key));
        }
        JSONObject n = payload.optJSONObject("notification");
        if (!FcmStandIn.send(pushToken(), new RemoteMessage(payload.optString("from", null), data,
                n == null ? null : new RemoteMessage.Notification(n.optString("title", null), n.optString("body", null))))) {
            System.out.println("no push token on this device");
        }
    }

    /** The notifications showing (group summaries left out): title, text and small icon. */
    public static void notifications(UE4Stage stage) {
        for (Notification n : shadowOf((NotificationManager) stage.game.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                System.out.println("notification \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + "\" \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" icon "
                        + stage.game.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
            }
        }
    }
}
