/*
 * Singleton that ties push messaging together. Initialize creates a main-thread ResultReceiver and
 * asks for an FCM token on a worker thread; the token comes back through that receiver and is kept
 * in mRegistrationID. The Request methods build a POST to the message server for the logged-in
 * user through userRequest and hand the JSON reply to send, which reduces it to plain success or
 * failure. Local pushes are scheduled by event id with JobScheduler or AlarmManager, and the ids
 * are kept in shared preferences so they can be cancelled later.
 */
package com.galvano.platform.message;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.core.JoypleThreadManager;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.message.internal.RegistrationResultReceiver;
import com.galvano.platform.message.local.JoypleLocalPushJobService;
import com.galvano.platform.message.local.JoypleLocalPushReceiver;
import com.galvano.platform.message.model.JoyplePushMessage;
import com.galvano.platform.message.model.PushStatus;
import com.galvano.platform.message.model.RegistrationID;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

/**
 * Back end of Joyple.Message: the FCM token (through the registration receiver the FCM service
 * reports to), the message server's push requests, and local pushes.
 */
public class JoypleMessageImpl {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleMessageImpl.class);

    /** No logged-in user for a request that needs one. */
    private static final int ERROR_NOT_LOGIN = -3600;

    private static final class JoypleMessageImplHolder {
        static final JoypleMessageImpl INSTANCE = new JoypleMessageImpl();
    }

    public static JoypleMessageImpl GetInstance() {
        return JoypleMessageImplHolder.INSTANCE;
    }

    private RegistrationResultReceiver mReceiver;
    /**
     * Volatile because the receiver writes it on the main thread while requests may read it from
     * other threads.
     */
    private volatile RegistrationID mRegistrationID;
    /**
     * Token requests are skipped while this is empty.
     */
    private String mSenderId;

    /**
     * Creates the receiver the FCM service reports tokens to, then asks for the token of the
     * sender id set before.
     */
    public void Initialize(Activity activity) {
        // The receiver is made once; a second Initialize keeps it and only asks for a token again.
        if (mReceiver == null) {
            // A Handler on the main looper makes onReceiveResult run on the main thread, whichever
            // thread calls send.
            mReceiver = new RegistrationResultReceiver(new Handler(Looper.getMainLooper()));
            mReceiver.setReceiver(new RegistrationResultReceiver.IRegistrationReceiver() {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    // -1 carries the token; anything else is a failed registration.
                    if (resultCode == -1 && resultData != null && !TextUtils.isEmpty(resultData.getString("registration_id"))) {
                        mRegistrationID = new RegistrationID(RegistrationID.TYPE.FCM, resultData.getString("registration_id"));
                        JoypleLogger.d(TAG + "push token from %s", resultData.getString("service_tag"));
                    } else {
                        JoypleLogger.e(TAG + "push token registration failed (%d)", resultCode);
                    }
                }
            });
        }
        // The default FirebaseApp has to exist before requestToken can use
        // FirebaseInstanceId.getInstance.
        FirebaseApp.initializeApp(activity);
        requestToken();
    }

    public void SetFcmSenderId(Activity activity, String senderId) {
        // If Initialize has not run yet, the id is only stored, and Initialize asks for its token
        // later.
        mSenderId = senderId;
        // Set after Initialize: ask for this sender's token now.
        if (mReceiver != null) {
            requestToken();
        }
    }

    private void requestToken() {
        // Read once, so the worker thread uses the sender id current at this call even if
        // SetFcmSenderId changes it meanwhile.
        final String senderId = mSenderId;
        if (TextUtils.isEmpty(senderId)) {
            JoypleLogger.d(TAG + "no FCM sender id");
            return;
        }
        // getToken blocks on network work, so it runs through JoypleThreadManager rather than on
        // the caller's thread.
        JoypleThreadManager.GetInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("service_tag", TAG);
                    bundle.putString("registration_id", FirebaseInstanceId.getInstance().getToken(senderId, "FCM"));
                    // Code -1 with the token is what the receiver treats as success. A null token
                    // still fails there, because the receiver needs a non-empty registration_id.
                    mReceiver.send(-1, bundle);
                } catch (Exception e) {
                    JoypleLogger.e(TAG + "getToken failed: %s", e.toString());
                    // An exception is reported as code 1 with no bundle, which the receiver logs
                    // as a failed registration.
                    mReceiver.send(1, null);
                }
            }
        });
    }

    public void SetNotificationIconStyle(Context context, String smallIcon, String largeIcon) {
        JoypleSharedPreferenceManager.setNotificationIconName(context, smallIcon, largeIcon);
    }

    /**
     * Registers the token the caller passes, not mRegistrationID; a null noticeTag is sent as "".
     */
    public void RequestRegisterPushToken(Activity activity, String token, String noticeTag, final IJoypleResultCallback<Void> callback) {
        AbstractRequest.Builder builder = userRequest("/push/token/register", callback);
        if (builder != null) {
            send("RequestRegisterPushToken", builder
                    .addParameters("push_token", token)
                    .addParameters("push_type", RegistrationID.TYPE.FCM.getValue())
                    .addParameters("notice_tag", noticeTag == null ? "" : noticeTag), callback);
        }
    }

    /** Unregisters this device's token (the one RegistrationID holds). */
    public void RequestUnregisterPushToken(final IJoypleResultCallback<Void> callback) {
        RegistrationID id = mRegistrationID;
        if (id == null) {
            // Fails before any network call until a token has come back through the receiver.
            callback.onResult(JoypleResult.<Void>GetFailResult(-1, "NO_PUSH_TOKEN"));
            return;
        }
        AbstractRequest.Builder builder = userRequest("/push/token/unregister", callback);
        if (builder != null) {
            send("RequestUnregisterPushToken", builder.addParameters("push_token", id.getRegistrationID()), callback);
        }
    }

    public void RequestUpdatePushStatus(PushStatus pushStatus, final IJoypleResultCallback<Void> callback) {
        AbstractRequest.Builder builder = userRequest("/push/status/update", callback);
        if (builder != null) {
            send("RequestUpdatePushStatus", builder.addParameters("status", pushStatus.getValue()), callback);
        }
    }

    public void RequestPushStatus(final IJoypleResultCallback<PushStatus> callback) {
        AbstractRequest.Builder builder = userRequest("/push/status", callback);
        if (builder == null) {
            return;
        }
        // The same user request as the others, switched to GET and handled here because the reply
        // carries a status to decode.
        new JSONRequestRunner(builder.method(HttpMethod.GET)).call(new JoypleServerResponseHandler(TAG + "RequestPushStatus",
                new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.<PushStatus>GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }
                // Missing content and a missing status field both become -1, which then has to
                // match a PushStatus value like any other number.
                int status = result.getContent() == null ? -1 : result.getContent().optInt("status", -1);
                for (PushStatus pushStatus : PushStatus.values()) {
                    if (pushStatus.getValue() == status) {
                        callback.onResult(JoypleResult.GetSuccessResult(pushStatus));
                        return;
                    }
                }
                // A status that matches no PushStatus value ends as -500 INVALID_RESPONSE.
                callback.onResult(JoypleResult.<PushStatus>GetFailResult(-500, "INVALID_RESPONSE"));
            }
        }));
    }

    /** Sends message (the push body) to the comma-separated user keys, as app appId. */
    public void RequestSendMessage(String appId, String message, String userIds, final IJoypleResultCallback<Void> callback) {
        AbstractRequest.Builder builder = userRequest("/send", callback);
        if (builder != null) {
            send("RequestSendMessage", builder
                    .addParameters("app_id", appId)
                    .addParameters("message", message)
                    .addParameters("to_userkeys", userIds), callback);
        }
    }

    /**
     * The event id and the delay in seconds come from MessagePlugin through the facade. The push
     * fires once, through AlarmManager or JobScheduler, to JoypleLocalPushReceiver; its event id
     * is stored so that it can be cancelled.
     */
    public void SendLocalPush(Context context, int eventId, boolean isUseJobScheduler, long delaySecond, String strTitle, String strMsgText) {
        // Seconds to milliseconds; for example, delaySecond 90 gives 90000.
        long delayMillis = delaySecond * 1000L;
        if (isUseJobScheduler) {
            PersistableBundle extras = new PersistableBundle();
            extras.putInt(JoypleLocalPushReceiver.LOCAL_PUSH_EVENT_ID_TAG, eventId);
            extras.putString(JoyplePushMessage.TITLE_TAG, strTitle);
            extras.putString(JoyplePushMessage.MESSAGE_TAG, strMsgText);
            // The event id doubles as the job id, so scheduling the same id again replaces the
            // pending job. The deadline equals the minimum latency, which pins the run to the
            // delay.
            JobInfo job = new JobInfo.Builder(eventId, new ComponentName(context, JoypleLocalPushJobService.class))
                    .setMinimumLatency(delayMillis)
                    .setOverrideDeadline(delayMillis)
                    .setExtras(extras)
                    .build();
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
        } else {
            // The receiver gets the same three extras that the job path passes on through
            // JoypleLocalPushJobService.
            Intent intent = new Intent(context, JoypleLocalPushReceiver.class)
                    .putExtra(JoypleLocalPushReceiver.LOCAL_PUSH_EVENT_ID_TAG, eventId)
                    .putExtra(JoyplePushMessage.TITLE_TAG, strTitle)
                    .putExtra(JoyplePushMessage.MESSAGE_TAG, strMsgText);
            // The event id is the request code, so a later PendingIntent for the same receiver and
            // id matches this one: FLAG_UPDATE_CURRENT swaps in the new extras, and
            // AlarmManager.set replaces the earlier alarm. RTC_WAKEUP uses wall-clock time, now
            // plus 90000 ms in the example above, and wakes the device.
            PendingIntent operation = PendingIntent.getBroadcast(context, eventId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                    .set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, operation);
        }
        // A push sent again under the same id replaces the earlier one.
        if (!JoypleSharedPreferenceManager.getLocalPushEventIDs(context).contains(eventId)) {
            // The check keeps each id in the stored list at most once.
            JoypleSharedPreferenceManager.addLocalPushEventID(context, eventId);
        }
    }

    /** Cancels the local push with this event id, whichever way it was scheduled. */
    public void CancelLocalPush(Context context, int eventId) {
        // PendingIntent matching ignores extras, so this bare intent finds the one SendLocalPush
        // made with the same id. FLAG_NO_CREATE returns null instead of making a new one when none
        // exists.
        PendingIntent operation = PendingIntent.getBroadcast(context, eventId, new Intent(context, JoypleLocalPushReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (operation != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(operation);
            // Cancelling the PendingIntent as well stops it from being matched again later.
            operation.cancel();
        }
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(eventId);
        // The alarm and the job are both cancelled, because the id alone does not say which was
        // used; the id then leaves the stored list.
        JoypleSharedPreferenceManager.removeLocalPushEventID(context, eventId);
    }

    public void CancelAlllocalPush(Context context) {
        // Cancels each id that SendLocalPush stored; pushes scheduled any other way are not
        // touched.
        for (Integer eventId : JoypleSharedPreferenceManager.getLocalPushEventIDs(context)) {
            CancelLocalPush(context, eventId);
        }
    }

    public RegistrationID GetRegistrationID() {
        return mRegistrationID;
    }

    public ResultReceiver GetReceiver() {
        // Null before the first Initialize.
        return mReceiver;
    }

    /** A POST to the message server for the logged-in user; null (callback failed) without one. */
    private <T> AbstractRequest.Builder userRequest(String path, IJoypleResultCallback<T> callback) {
        // A missing user and a user without a key both count as not logged in.
        String userKey = loginUserKey();
        if (TextUtils.isEmpty(userKey)) {
            // The callback hears the failure here, so each caller stops on null without calling it
            // again.
            callback.onResult(JoypleResult.<T>GetFailResult(ERROR_NOT_LOGIN, "NOT_LOGIN_USER"));
            return null;
        }
        // The path is appended to the message server URL, which is "" until JoypleServer has
        // parsed its server list; every request carries the user key.
        return new AbstractRequest.Builder(JoypleServer.getInstance().getMessageServerUrl() + path)
                .method(HttpMethod.POST)
                .addParameters("userkey", userKey);
    }

    private String loginUserKey() {
        JoypleUser user = Profile.getLocalUser();
        return user == null ? null : user.getUserKey();
    }

    private void send(String desc, AbstractRequest.Builder builder, final IJoypleResultCallback<Void> callback) {
        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + desc, new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                // Any JSON content is dropped; only success, or the error code and message,
                // reaches the caller.
                callback.onResult(result.isSuccess() ? JoypleResult.<Void>GetSuccessResult()
                        : JoypleResult.<Void>GetFailResult(result.getErrorCode(), result.getErrorMessage()));
            }
        }));
    }
}
