package com.galvano.platform.message;

import android.app.Activity;
import android.content.Context;
import android.os.ResultReceiver;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.message.internal.RegistrationResultReceiver;
import com.galvano.platform.message.model.PushStatus;
import com.galvano.platform.message.model.RegistrationID;

/**
 * Back end of Joyple.Message: push token, message server requests and local pushes.
 * (Interim: the full version lands once JoypleLocalPushReceiver's dependencies compile.)
 */
public class JoypleMessageImpl {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleMessageImpl.class);

    private static final class JoypleMessageImplHolder {
        static final JoypleMessageImpl INSTANCE = new JoypleMessageImpl();
    }

    public static JoypleMessageImpl GetInstance() {
        return JoypleMessageImplHolder.INSTANCE;
    }

    private RegistrationResultReceiver mReceiver;
    private RegistrationID mRegistrationID;
    private String mSenderId;

    public void Initialize(Activity activity) {
    }

    public void SetFcmSenderId(Activity activity, String senderId) {
        mSenderId = senderId;
    }

    public void SetNotificationIconStyle(Context context, String smallIcon, String largeIcon) {
    }

    public void RequestRegisterPushToken(Activity activity, String token, String noticeTag, IJoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.<Void>GetFailResult(0, "not ready"));
    }

    public void RequestUnregisterPushToken(IJoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.<Void>GetFailResult(0, "not ready"));
    }

    public void RequestUpdatePushStatus(PushStatus pushStatus, IJoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.<Void>GetFailResult(0, "not ready"));
    }

    public void RequestPushStatus(IJoypleResultCallback<PushStatus> callback) {
        callback.onResult(JoypleResult.<PushStatus>GetFailResult(0, "not ready"));
    }

    public void RequestSendMessage(String appId, String message, String userIds, IJoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.<Void>GetFailResult(0, "not ready"));
    }

    public void SendLocalPush(Context context, int nTriggerSecond, boolean isUseJobScheduler, long nRepeatSecond, String strTitle, String strMsgText) {
    }

    public void CancelLocalPush(Context context, int nType) {
    }

    public void CancelAlllocalPush(Context context) {
    }

    public RegistrationID GetRegistrationID() {
        return mRegistrationID;
    }

    public ResultReceiver GetReceiver() {
        return mReceiver;
    }
}
