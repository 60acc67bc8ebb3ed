/*
 * Drives permission requests through a small state machine held in the static sRequest. A public
 * entry point builds a PermissionRequest whose ask() picks the prompt, and start() checks support
 * and the current grant first. The prompt then either finishes the request or hands it to
 * requestSystemPermission or openSettings, which park it in sRequest. The host activity must
 * forward onRequestPermissionsResult and onResume here; they take the parked request, clear
 * sRequest, and then report through finish or ask again.
 */
package com.galvano.platform.common.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Runtime permissions by simple name (see RuntimePermissions). A request shows the person the way
 * to grant the permission (the system dialog, the detail view or the snack); after a denial it asks
 * again when enableChoice is set, else it stops. After a denial for good the app's settings page is
 * opened when auto open is on, and the status is reported on the return from it.
 */
public class JoyplePermissionHelper {
    private static final String TAG = JoypleUtil.GetClassTagName(JoyplePermissionHelper.class);

    /** Request code of the system permission dialog. */
    public static final int PERMISSION_REQUEST_CODE = 15020;

    /**
     * Read only when the system dialog ends in a denial for good; it decides between opening
     * settings and reporting DENIED_FOREVER at once.
     */
    private static boolean sAutoOpenPermissionView = false;
    /** The request waiting for the system dialog's answer or for the return from the settings page. */
    private static PermissionRequest sRequest;

    /** One request for one permission; ask() shows the person the way to grant it. */
    private abstract static class PermissionRequest {
        final Activity activity;
        final String permission;
        /**
         * When true, a plain denial (rationale still showable) runs ask() again and shows the same
         * prompt, so the person keeps being asked until they grant or deny for good.
         */
        final boolean enableChoice;
        final IPermissionCallback callback;
        /** The status reported if the permission is still not granted on the return from the settings page; null until it is opened. */
        PermissionStatus settingsStatus;

        PermissionRequest(Activity activity, String permission, boolean enableChoice, IPermissionCallback callback) {
            this.activity = activity;
            this.permission = permission;
            this.enableChoice = enableChoice;
            this.callback = callback;
        }

        /**
         * Called by start once the permission is known to be supported and not granted, and again
         * by onRequestPermissionsResult after a repeatable denial.
         */
        abstract void ask();
    }

    public static void SetAutoOpenPermissionView(boolean enabled) {
        sAutoOpenPermissionView = enabled;
    }

    public static boolean IsAutoOpenPermissionView() {
        return sAutoOpenPermissionView;
    }

    /**
     * False for a name outside the supported list, without asking the system.
     */
    public static boolean IsPermissionGranted(Activity activity, String permission) {
        return RuntimePermissions.IsSupported(permission) && isGranted(activity, permission);
    }

    /**
     * True after a plain denial; false both before any request and after a denial for good, so on
     * its own it cannot tell those two apart.
     */
    public static boolean ShouldShowRequestPermissionRationale(Activity activity, String permission) {
        return RuntimePermissions.IsSupported(permission)
                && ActivityCompat.shouldShowRequestPermissionRationale(activity, RuntimePermissions.GetPermissionName(permission));
    }

    /** Shows the system permission dialog. */
    public static void RequestPermission(Activity activity, String permission, boolean enableChoice, IPermissionCallback callback) {
        start(new PermissionRequest(activity, permission, enableChoice, callback) {
            @Override
            void ask() {
                requestSystemPermission(this);
            }
        });
    }

    /** Shows a full-screen explanation first; its confirm button goes on to the system dialog. */
    public static void ShowDetailPermissionView(Activity activity, String permission, boolean enableChoice, IPermissionCallback callback) {
        start(new PermissionRequest(activity, permission, enableChoice, callback) {
            @Override
            void ask() {
                showDetailView(this);
            }
        });
    }

    /** Shows a bar at the bottom for durationMs; its action goes on to the system dialog, else the request ends denied. */
    public static void ShowPermissionSnack(Activity activity, String permission, boolean enableChoice, final long durationMs, IPermissionCallback callback) {
        start(new PermissionRequest(activity, permission, enableChoice, callback) {
            @Override
            void ask() {
                showSnack(this, durationMs);
            }
        });
    }

    /** Opens the app's settings page and reports the permission's status on the return from it. */
    public static void ShowApplicationDetailSetting(Activity activity, String permission, IPermissionCallback callback) {
        // Unlike the other entry points, this one skips start: the settings page opens even if the
        // permission is already granted, and the return reports GRANTED or DENIED.
        PermissionRequest request = new PermissionRequest(activity, permission, false, callback) {
            @Override
            void ask() {
                openSettings(this, PermissionStatus.DENIED);
            }
        };
        // Checked here by hand, because start, which does this for the other entry points, is not
        // used.
        if (!RuntimePermissions.IsSupported(permission)) {
            unsupported(request);
            return;
        }
        request.ask();
    }

    /** The system dialog's answer, from JoypleActivityHelper. */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequest request = sRequest;
        // Answers with another request code, or arriving with nothing parked, are ignored and
        // leave sRequest as it is.
        if (requestCode != PERMISSION_REQUEST_CODE || request == null) {
            return;
        }
        // Cleared before any branch runs, so a branch that asks again or opens settings parks the
        // request anew and no stale request is left.
        sRequest = null;
        JoypleLogger.d(TAG + "onRequestPermissionsResult ( permission : %s )", request.permission);
        if (grantResults.length == 0) {
            // the dialog was interrupted: taken as a refusal, not asked again
            finish(request, PermissionStatus.DENIED);
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Reading grantResults[0] is enough, because requestSystemPermission always asks for
            // exactly one permission.
            finish(request, PermissionStatus.GRANTED);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(request.activity, RuntimePermissions.GetPermissionName(request.permission))) {
            // A showable rationale means a plain denial: with enableChoice the same prompt is
            // shown again, e.g. the detail view reappears before a second system dialog; without
            // it the request ends DENIED.
            if (request.enableChoice) {
                request.ask();
            } else {
                finish(request, PermissionStatus.DENIED);
            }
        } else if (sAutoOpenPermissionView) {
            // No rationale after a refusal means the person chose not to be asked again, so
            // settings is the only way left; the return from it reports DENIED_FOREVER if the
            // permission is still not granted.
            openSettings(request, PermissionStatus.DENIED_FOREVER);
        } else {
            finish(request, PermissionStatus.DENIED_FOREVER);
        }
    }

    /** The game activity is back; if the settings page was open, reports what the person left there. */
    public static void onResume(Activity activity) {
        PermissionRequest request = sRequest;
        // Only a request parked by openSettings has settingsStatus set; one still waiting for the
        // system dialog is left for onRequestPermissionsResult.
        if (request == null || request.settingsStatus == null) {
            return;
        }
        sRequest = null;
        // The permission is checked again here: e.g. after a DENIED_FOREVER refusal, a person who
        // enabled it in settings gets GRANTED, and one who did not gets DENIED_FOREVER.
        finish(request, isGranted(request.activity, request.permission) ? PermissionStatus.GRANTED : request.settingsStatus);
    }

    private static void start(PermissionRequest request) {
        JoypleLogger.d(TAG + "start ( permission : %s, enableChoice : %s )", request.permission, request.enableChoice);
        // The order matters: an unsupported name never reaches the system calls, and an already
        // granted permission reports GRANTED without any prompt.
        if (!RuntimePermissions.IsSupported(request.permission)) {
            unsupported(request);
        } else if (isGranted(request.activity, request.permission)) {
            finish(request, PermissionStatus.GRANTED);
        } else {
            request.ask();
        }
    }

    private static boolean isGranted(Activity activity, String permission) {
        // The simple name is expanded before the system is asked, e.g. CAMERA becomes
        // android.permission.CAMERA.
        return ContextCompat.checkSelfPermission(activity, RuntimePermissions.GetPermissionName(permission)) == PackageManager.PERMISSION_GRANTED;
    }

    private static void finish(PermissionRequest request, PermissionStatus status) {
        JoypleLogger.d(TAG + "finish ( permission : %s, status : %s )", request.permission, status);
        // The callback always gets one entry, the requested permission with the same status, and
        // no error.
        request.callback.callback(status, new RuntimePermissions[]{new RuntimePermissions(request.permission, status)}, null);
    }

    private static void unsupported(PermissionRequest request) {
        request.callback.callback(PermissionStatus.DENIED, new RuntimePermissions[0],
                new JoyplePermissionException(JoyplePermissionException.UNSUPPORTED_PERMISSION, "unsupported permission: " + request.permission));
    }

    private static void requestSystemPermission(PermissionRequest request) {
        // Parked before the dialog is requested, so the answer coming back through
        // onRequestPermissionsResult finds it.
        sRequest = request;
        ActivityCompat.requestPermissions(request.activity, new String[]{RuntimePermissions.GetPermissionName(request.permission)}, PERMISSION_REQUEST_CODE);
    }

    /** Posted, so that the resume which follows the system dialog's answer is not taken for the return from settings. */
    private static void openSettings(final PermissionRequest request, final PermissionStatus notGrantedStatus) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // settingsStatus is what marks the request as waiting on the settings page for
                // onResume.
                request.settingsStatus = notGrantedStatus;
                sRequest = request;
                // Opens this app's own details page, named by a package: URI built from the
                // activity's package name.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", request.activity.getPackageName(), null));
                request.activity.startActivity(intent);
            }
        });
    }

    private static void showDetailView(final PermissionRequest request) {
        request.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built inside runOnUiThread, so the view work happens on the UI thread whatever
                // thread called ask.
                final Dialog dialog = new Dialog(request.activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(JR.layout("joyple_permission_detail"));
                setText(dialog.findViewById(JR.id("joyple_permission_detail_title")), text("permission_detail"));
                setText(dialog.findViewById(JR.id("joyple_permission_detail_name")), request.permission);
                setText(dialog.findViewById(JR.id("joyple_permission_detail_message")), text("permission_detail_message"));
                View confirm = dialog.findViewById(JR.id("joyple_permission_detail_confirm"));
                setText(confirm, text("permission_confirm"));
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // dismiss, not cancel, so the cancel listener does not report DENIED while
                        // the system dialog is on its way.
                        dialog.dismiss();
                        requestSystemPermission(request);
                    }
                });
                View close = dialog.findViewById(JR.id("joyple_permission_detail_close"));
                setText(close, text("ui_common_cancel_btn_title"));
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // cancel fires the cancel listener below, the same path as the back key,
                        // so both end the request DENIED.
                        dialog.cancel();
                    }
                });
                // Reports DENIED without parking the request, so neither
                // onRequestPermissionsResult nor onResume acts on it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        finish(request, PermissionStatus.DENIED);
                    }
                });
                dialog.show();
            }
        });
    }

    private static void showSnack(final PermissionRequest request, final long durationMs) {
        request.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bar goes into the activity's content frame, a FrameLayout, which is why
                // FrameLayout params with bottom gravity place it.
                final ViewGroup content = (ViewGroup) request.activity.findViewById(android.R.id.content);
                final View snack = request.activity.getLayoutInflater().inflate(JR.layout("joyple_permission_snack"), content, false);
                setText(snack.findViewById(JR.id("joyple_permission_snack_text")), request.permission + " : " + text("permission_snack_message"));
                // A main-looper handler, so the timeout runs on the UI thread, where it may remove
                // the view.
                final Handler handler = new Handler(Looper.getMainLooper());
                // If the action is not pressed within durationMs, the bar goes away and the
                // request ends DENIED; e.g. 3000 gives the person three seconds.
                final Runnable timeout = new Runnable() {
                    @Override
                    public void run() {
                        content.removeView(snack);
                        finish(request, PermissionStatus.DENIED);
                    }
                };
                View action = snack.findViewById(JR.id("joyple_permission_snack_action"));
                setText(action, text("permission_confirm"));
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The timeout is removed first so it cannot remove the bar again or report
                        // DENIED after the system dialog was requested.
                        handler.removeCallbacks(timeout);
                        content.removeView(snack);
                        requestSystemPermission(request);
                    }
                });
                content.addView(snack, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
                // The timer starts only after the bar is added, so durationMs counts from the
                // moment it appears.
                handler.postDelayed(timeout, durationMs);
            }
        });
    }

    private static String text(String name) {
        return LanguageDataAdapter.GetInstance().getLocalizeString(name);
    }

    /**
     * Every view passed here is cast to TextView, so each id used must name a TextView or a
     * subclass such as Button.
     */
    private static void setText(View view, String text) {
        ((TextView) view).setText(text);
    }
}
