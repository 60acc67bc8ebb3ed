/*
 * Bridges push-message calls from the game side to the Joyple.Message API and reports results back
 * through UE4SendObject. Setters and local-push methods pass their arguments straight through,
 * adding JoypleConfig.UEGameActivity wherever the API takes an activity. The token getters build a
 * JSON string from the current RegistrationID, or return an empty string. Each asynchronous
 * request captures its callbackId in an anonymous callback. That callback builds a UE4SendObject
 * with result 1 on success, or 0 on failure plus the error code and message, labels it with a
 * method string, and calls SendUE4Message.
 */
package com.galvano.platform.ue4.plugin;

import com.galvano.platform.Joyple;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.message.model.PushStatus;
import com.galvano.platform.message.model.RegistrationID;
import com.galvano.platform.ue4.JoypleConfig;
import com.galvano.platform.ue4.UE4SendObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagePlugin {
    /**
     * Prefixes every log line here and is passed as logTag on each reply, so replies can be traced
     * to this class.
     */
    private static final String TAG = JoypleUtil.GetClassTagName(MessagePlugin.class);

	public MessagePlugin(){}
	
	public void SetFCMSenderID(String senderID){

		JoypleLogger.v(TAG+"SetFCMSenderID ( %s )", senderID);
		// JoypleConfig.UEGameActivity is read each time this runs, so it holds whatever activity
		// is stored there at that moment.
		Joyple.Message.SetFcmSenderId(JoypleConfig.UEGameActivity, senderID);
	}

	public void SetNotificationIconStyle(String smallIcon, String largeIcon){
        JoypleLogger.v(TAG+"SetNotificationIconStyle ( smallIcon :  %s, largeIcon : %s )", smallIcon, largeIcon);
        Joyple.Message.SetNotificationIconStyle(JoypleConfig.UEGameActivity, smallIcon, largeIcon);
    }

	/**
	 * Returns a JSON string such as {"type":<type value>,"push_token":<id>}. With no registration
	 * ID, or if a put fails, it returns "" rather than null.
	 */
	public String GetPushToken(){
	    JoypleLogger.v(TAG+"GetPushToken ( )");
        RegistrationID id = Joyple.Message.GetRegistrationID();
        if(id == null){
            return "";
        }

        JSONObject object = new JSONObject();
        try {
            object.put("type", id.getType().getValue());
            object.put("push_token", id.getRegistrationID());
        } catch (JSONException e) {
            JoypleLogger.d(TAG+"JSONException = %s", e.getMessage());
            return "";
        }
        return object.toString();
    }

    /**
     * Works like GetPushToken, but returns "" unless isEqualPushType confirms the stored
     * registration has the requested push type. Passing a type that does not match the current
     * registration gives "" even when a token exists.
     */
    public String GetPushTokenWithType(int pushTypeValue){
		JoypleLogger.v(TAG+"GetPushToken ( pushTypeValue : %s )", pushTypeValue);
        RegistrationID registrationID = Joyple.Message.GetRegistrationID();
        if (registrationID != null && registrationID.isEqualPushType(pushTypeValue)) {
            JSONObject object = new JSONObject();
            try {
                object.put("type", registrationID.getType().getValue());
                object.put("push_token", registrationID.getRegistrationID());
            } catch (JSONException e) {
                JoypleLogger.d(TAG+"JSONException = %s", e.getMessage());
                return "";
            }
            return object.toString();
        } else {
            return "";
        }
    }

	public void RequestRegisterPushToken(String userKey, String pushToken, final String callbackId){
		JoypleLogger.v(TAG+"RequestRegisterPushToken ( userKey : %s, pushToken : %s, callbackId : %s )", userKey, pushToken, callbackId);
		// The SDK takes pushToken before userKey, the reverse of this method's parameters, so the
		// two are swapped here on purpose.
		Joyple.Message.RequestRegisterPushToken(JoypleConfig.UEGameActivity, pushToken, userKey, new IJoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
                UE4SendObject.Builder ue4SendObjectBuilder;
                if(result.isSuccess()){
                    // Success replies carry only callbackId and 1. Error fields are added only on
                    // the failure branch.
                    ue4SendObjectBuilder = new UE4SendObject.Builder(callbackId, 1);
                }else{
                    ue4SendObjectBuilder = new UE4SendObject.Builder(callbackId, 0);
                    ue4SendObjectBuilder.errorCode(result.getErrorCode());
                    ue4SendObjectBuilder.errorMessage(result.getErrorMessage());
                }
                // This label is the text sent with the reply, not the Java method name.
                ue4SendObjectBuilder.methodName("RequestRegisterPushToken(callbackID, userKey, pushToken)");
                ue4SendObjectBuilder.logTag(TAG);
                ue4SendObjectBuilder.build().SendUE4Message();
			}
		});
	}

	/**
	 * 푸시 수신 여부
	 * @param isEnable: 푸시 수신 여부
     */
	public void SetPushEnabled(boolean isEnable, final String callbackId) {
		JoypleLogger.v(TAG+"SetPushEnabled ( isEnable : %s, callbackId : %s )", isEnable, callbackId);
		PushStatus status;
		// Maps the boolean onto the two PushStatus values: true gives PUSH_ON, false gives
		// PUSH_OFF.
		if (isEnable)
			status = PushStatus.PUSH_ON;
		else
			status = PushStatus.PUSH_OFF;

		// This request takes no activity, unlike registration and local push.
		Joyple.Message.RequestUpdatePushStatus(status, new IJoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
                UE4SendObject.Builder ue4SendObjectBuilder;
                if (result.isSuccess()) {
                    ue4SendObjectBuilder = new UE4SendObject.Builder(callbackId, 1);
                } else {
                    ue4SendObjectBuilder = new UE4SendObject.Builder(callbackId, 0);
					ue4SendObjectBuilder.errorCode(result.getErrorCode());
					ue4SendObjectBuilder.errorMessage(result.getErrorMessage());
                }
                // The reply label is "MessageOnOff(callbackID, isEnable)", not this method's name.
                // Changing it changes what the receiver of the reply sees.
                ue4SendObjectBuilder.methodName("MessageOnOff(callbackID, isEnable)");
                ue4SendObjectBuilder.logTag(TAG);
                ue4SendObjectBuilder.build().SendUE4Message();
			}
		});
	}

	public void SendToUser(String userKey, String title, String message,  final String callbackId) {
		JoypleLogger.v(TAG+"SendToUser ( userkey : %s, title : %s, message : %s, callbackId : %s )",userKey, title, message, callbackId );

		// The game code comes from JoypleGameInfoManager and is passed as a string, ahead of
		// message and userKey.
		Joyple.Message.RequestSendMessage(String.valueOf(JoypleGameInfoManager.GetInstance().getGameCode()), message, userKey, new IJoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
                UE4SendObject.Builder ue4SendObjectBuilder;
                if(result.isSuccess()){
                    ue4SendObjectBuilder = new UE4SendObject.Builder(callbackId, 1);
                }else{
                    ue4SendObjectBuilder = new UE4SendObject.Builder(callbackId, 0);
					ue4SendObjectBuilder.errorCode(result.getErrorCode());
					ue4SendObjectBuilder.errorMessage(result.getErrorMessage());
                }
                ue4SendObjectBuilder.methodName("SendToUser(callbackID, userkey, title, message)");
                ue4SendObjectBuilder.logTag(TAG);
                ue4SendObjectBuilder.build().SendUE4Message();
			}
		});
	}

    public void RequestPushStatus(final String callbackId) {
		JoypleLogger.v(TAG+"RequestPushStatus ( callbackId : %s )", callbackId);
		Joyple.Message.RequestPushStatus(new IJoypleResultCallback<PushStatus>() {
			@Override
			public void onResult(JoypleResult<PushStatus> result) {
                UE4SendObject.Builder ue4SendObjectBuilder;
                if(result.isSuccess()){
                    ue4SendObjectBuilder = new UE4SendObject.Builder(callbackId, 1);
					// On success the PushStatus is reduced to its getValue() and sent under the
					// key "status". Failure replies carry no status at all.
					Map<String, Object> map = new HashMap<String,Object>();
					map.put("status", result.getContent().getValue());
					ue4SendObjectBuilder.responseData(map);

                }else{
                    ue4SendObjectBuilder = new UE4SendObject.Builder(callbackId, 0);
					ue4SendObjectBuilder.errorCode(result.getErrorCode());
					ue4SendObjectBuilder.errorMessage(result.getErrorMessage());
                }
                ue4SendObjectBuilder.methodName("RequestPushStatus(callbackID)");
                ue4SendObjectBuilder.logTag(TAG);
                ue4SendObjectBuilder.build().SendUE4Message();
			}
		});
	}

	public void SendLocalPush(int eventID, boolean useJobScheduler, int delaySecond, String title, String messageForAOS) {
		JoypleLogger.v(TAG+"SendLocalPush ( eventId : %d, alwaysIsShown : %s, delaySecond : %d, title : %s, content : %s )", eventID, useJobScheduler, delaySecond, title,  messageForAOS);
		// All arguments go through unchanged; delaySecond and eventID are not checked here.
		Joyple.Message.SendLocalPush(JoypleConfig.UEGameActivity, eventID, useJobScheduler, delaySecond, title, messageForAOS);
	}

	public void CancelLocalPush(int eventID) {
		JoypleLogger.v(TAG+"CancelLocalPush ( eventId : %d )", eventID);
		// eventID picks out the local push that CancelLocalPush removes.
		Joyple.Message.CancelLocalPush(JoypleConfig.UEGameActivity, eventID);
	}

	public void CancelAllLocalPush() {
		JoypleLogger.v(TAG+"CancelAllLocalPush ()");
		// Cancels every scheduled local push by calling CancelAlllocalPush on the current
		// activity.
		Joyple.Message.CancelAlllocalPush(JoypleConfig.UEGameActivity);
	}
}
