package com.galvano.platform.ue4.plugin;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.permission.IPermissionCallback;
import com.galvano.platform.common.permission.JoyplePermissionException;
import com.galvano.platform.common.permission.JoyplePermissionHelper;
import com.galvano.platform.common.permission.PermissionStatus;
import com.galvano.platform.common.permission.RuntimePermissions;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.ue4.JoypleConfig;
import com.galvano.platform.ue4.UE4SendObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge from UE4 to JoyplePermissionHelper. Every asynchronous request returns its outcome
 * through SendMessage under the given callbackID.
 */
public class PermissionPlugin {
    private static String TAG = JoypleUtil.GetClassTagName(PermissionPlugin.class);

    /**
     * (Native -> UE4) Permission의 SimpleName으로 콜백처리하는 함수 호출함수
     * 파라미터: callbackID, permission의 SimpleName, 권한 체크 성공/실패여부, 권한 상태, 에러코드, 메시지
     * @param methodName : methodName
     * @param callbackID : callbackKey 값
     * @param status : 권한 status 값
     * @param runtimePermissions : runtimePermission 배열
     * @param joyplePermissionException : 퍼미션 메니저에서 발생한 에러
     */
    private static void SendMessage(String methodName, String callbackID, PermissionStatus status, RuntimePermissions[] runtimePermissions, JoyplePermissionException joyplePermissionException){

        // The reply shape is {"permissions": [{"permission_name", "permission_status"}, ...],
        // "permisison_status": overall status name}. UE4 must read the keys exactly as spelled
        // here.
        JSONObject responseData = new JSONObject();

        Integer errorCode = null;
        String errorMessage = null;
        // The result stays 1 unless an exception object is passed. A JSONException is only logged,
        // and whatever was put before it is still sent as success.
        int responseResult = 1;
        try {
            JSONArray permissionArrayJSON = new JSONArray();
            // runtimePermissions and status must not be null here. A null makes the loop or
            // status.name() throw NullPointerException, which the JSONException catch does not
            // handle.
            for(RuntimePermissions permission : runtimePermissions){
                JSONObject runtimePermissionJSON = new JSONObject();
                runtimePermissionJSON.put("permission_name", permission.getSimplePermissionName());
                runtimePermissionJSON.put("permission_status", permission.getStatus().name());
                permissionArrayJSON.put(runtimePermissionJSON);
            }
            responseData.put("permissions", permissionArrayJSON);
            responseData.put("permisison_status", status.name());
        } catch (JSONException ex) {
            JoypleLogger.d(TAG+"JSONException = %s", ex.getMessage());
        }

        // A non-null exception turns the result into 0 and supplies its code and message. Without
        // one, errorCode and errorMessage stay null.
        if (joyplePermissionException != null) {
            errorCode = joyplePermissionException.getErrorCode();
            errorMessage = joyplePermissionException.getErrorMessage();
            responseResult = 0;
        }

        new UE4SendObject.Builder(callbackID, responseResult).methodName(methodName).responseData(responseData).errorCode(errorCode).errorMessage(errorMessage).logTag(TAG).build().SendUE4Message();
    }

    /**
     * 권한상태페이지 자동 열기 기능 사용여부를 설정한다.
     * @param enabled : 설정값(true/false)
     */
    public static void SetAutoOpenPermissionView(boolean enabled) {
        JoypleLogger.v(TAG+"SetAutoOpenPermissionView ( enabled : %s )", enabled);
        JoyplePermissionHelper.SetAutoOpenPermissionView(enabled);
    }

    /**
     * 권한상태페이지 자동 열기 기능 사용여부에 대한 값을 가져온다.
     * @return 설정값
     */
    public static boolean IsAutoOpenPermissionView() {
        JoypleLogger.v(TAG+"IsAutoOpenPermissionView ()");
        return JoyplePermissionHelper.IsAutoOpenPermissionView();
    }

    /**
     * Permission의 SimpleName으로 해당 권한이 승인 되었는지 여부 확인
     * @param permission : 확인할 권한
     * @return 승인 여부
     */
    public static boolean IsPermissionGranted(String permission) {
        // permission is the simple permission name, the same form the callbacks report as
        // "permission_name".
        JoypleLogger.v(TAG+"IsPermissionGranted ( permissionsJson : %s )", permission);
        return JoyplePermissionHelper.IsPermissionGranted(JoypleConfig.UEGameActivity, permission);
    }

    /**
     * 해당 권한 요청에 대한 설명을 보여줘야 하는지 여부 확인
     * @param permission : 확인할 권한
     * @return 확인 결과
     */
    public static boolean ShouldShowRequestPermissionRationale(String permission) {
        JoypleLogger.v(TAG+"IsPermissionGranted ( permission : %s )", permission);
        return JoyplePermissionHelper.ShouldShowRequestPermissionRationale(JoypleConfig.UEGameActivity, permission);
    }

    /**
     * UI를 사용하지않고 runtime permission 권한요청
     * @param permission : 요청할 권한
     * @param enableChoice : 권한체크 실패 시 권한 승인요청 Flow를 계속진행할지 멈출지의 여부
     * @param callbackID : 권한체크 콜백요청값
     */
    public static void RequestPermission(String permission, boolean enableChoice, final String callbackID) {
        JoypleLogger.v(TAG+"RequestPermission ( permissionName : %s, enableChoiceStr : %s, callbackID : %s )", permission, enableChoice, callbackID);
        JoyplePermissionHelper.RequestPermission(JoypleConfig.UEGameActivity, permission, enableChoice, new IPermissionCallback() {

            @Override
            public void callback(PermissionStatus status, RuntimePermissions[] runtimePermissions, JoyplePermissionException joyplePermissionException) {
                // Replies are labelled "RequestPermission", matching this method.
                SendMessage("RequestPermission", callbackID, status, runtimePermissions, joyplePermissionException);
            }
        });
    }

    /**
     * 상세 권한 화면(UI)을 사용해서 runtime permission 권한요청
     * @param permission : 요청할 권한
     * @param enableChoice : 권한체크 실패 시 권한 승인요청 Flow를 계속진행할지 멈출지의 여부
     * @param callbackID : 콜백요청값
     */
    public static void ShowDetailPermissionViewByUI(String permission, boolean enableChoice, final String callbackID) {
        JoypleLogger.v(TAG+"ShowDetailPermissionView ( permissionName : %s, enableChoiceStr : %s, callbackID : %s )", permission, enableChoice, callbackID);
        JoyplePermissionHelper.ShowDetailPermissionView(JoypleConfig.UEGameActivity, permission, enableChoice, new IPermissionCallback() {
            @Override
            public void callback(PermissionStatus status, RuntimePermissions[] runtimePermissions, JoyplePermissionException joyplePermissionException) {
                // The reply is labelled ShowDetailPermissionView, not
                // ShowDetailPermissionViewByUI.
                SendMessage("ShowDetailPermissionView", callbackID, status, runtimePermissions, joyplePermissionException);
            }
        });
    }

    /**
     * snackbar UI를 사용해서 runtime permission 권한요청
     * @param permission : 요청할 권한
     * @param enableChoice : 권한체크 실패 시 권한 승인요청 Flow를 계속진행할지 멈출지의 여부
     * @param callbackID : 콜백요청값
     */
    public static void ShowPermissionSnack(String permission, boolean enableChoice, final String callbackID) {
        JoypleLogger.v(TAG+"ShowPermissionSnack ( permission : %s, enableChoiceStr : %s, callbackID : %s )", permission, enableChoice, callbackID);
        // The 2000L argument is fixed here, so UE4 callers cannot set it.
        JoyplePermissionHelper.ShowPermissionSnack(JoypleConfig.UEGameActivity, permission, enableChoice, 2000L, new IPermissionCallback() {
            @Override
            public void callback(PermissionStatus status, RuntimePermissions[] runtimePermissions, JoyplePermissionException joyplePermissionException) {
                SendMessage("ShowPermissionSnack", callbackID, status, runtimePermissions, joyplePermissionException);
            }
        });
    }

    /**
     * 앱 상세 설정(Setting) 화면으로 이동
     * @param permission : 확인할 권한
     * @param callbackID : 권한체크 콜백요청값
     */
    public static void ShowApplicationDetailSetting(String permission, final String callbackID) {
        JoypleLogger.v(TAG+"ShowApplicationDetailSetting ( permission : %s, callbackID : %s )", permission, callbackID);
        // Unlike the other requests, this one takes no enableChoice. The result still goes through
        // the same SendMessage shape.
        JoyplePermissionHelper.ShowApplicationDetailSetting(JoypleConfig.UEGameActivity, permission, new IPermissionCallback() {
            @Override
            public void callback(PermissionStatus status, RuntimePermissions[] runtimePermissions, JoyplePermissionException joyplePermissionException) {
                SendMessage("ShowApplicationDetailSetting", callbackID, status, runtimePermissions, joyplePermissionException);
            }
        });
    }

}
