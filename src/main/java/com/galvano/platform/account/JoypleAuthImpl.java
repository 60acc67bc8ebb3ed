/*
 * Account operations are exposed through one lazily created shared instance, and most work is
 * handed to the Joyple core object. checkExistUserWithJdid sends a GET to the common server with
 * the game code and device id, then turns the JSON reply into an ExistUser or a failure for the
 * caller's callback. login picks its path from stored preference tokens: refresh-token login when
 * any exist, otherwise the login UI. initialize has to run with an Activity before the core object
 * can be used for login.
 */
package com.galvano.platform.account;

import android.app.Activity;
import android.content.Context;

import com.galvano.platform.account.core.EmailOperationType;
import com.galvano.platform.account.core.JProfileUIState;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleUIType;
import com.galvano.platform.account.core.china.JoypleChineseRealNameInfo;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

public class JoypleAuthImpl {

    /**
     * Prefix for log and handler names, so requests from this class can be told apart by tag.
     */
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleAuthImpl.class);

    /**
     * The holder class is loaded only on the first call, so the instance is built lazily, and the
     * JVM's class initialization makes that happen exactly once even across threads.
     */
    public static JoypleAuthImpl GetInstance() {
        return JoypleAuthImplHolder.INSTANCE;
    }

    private static final class JoypleAuthImplHolder {
        static final JoypleAuthImpl INSTANCE = new JoypleAuthImpl();
    }

    /**
     * The Context is cast straight to Activity, so callers must pass an Activity; any other
     * Context throws ClassCastException here.
     */
    public void initialize(Context context) {
    	Joyple.getInstance().initialize((Activity)context);
    }

    /**
     * Asks the server whether a user already exists for this device id within the current game,
     * and reports the parsed reply asynchronously through the callback.
     */
    public void checkExistUserWithJdid(final IJoypleResultCallback<ExistUser> callback) {

        // The base URL is read on every call, so a server address change made before the call
        // takes effect without rebuilding anything.
        final String url = JoypleServer.getInstance().getCommonServerUrl()+"/user/services";

        // The game code and device id are sent as query parameters of a GET; the device id is what
        // ties the lookup to this device.
        final AbstractRequest.Builder builder = new AbstractRequest.Builder(url)
                .method(HttpMethod.GET)
                .addParameters("gcode",  JoypleGameInfoManager.GetInstance().getGameCode())
                .addParameters("jdid", DeviceUtilsManager.GetInstance().getDeviceId());

        JSONRequestRunner runner = new JSONRequestRunner(builder);
        // The handler name is TAG with the suffix appended directly, giving for example
        // "JoypleAuthImplCheckExistUserWithJdid" if TAG is the simple class name.
        runner.call(new JoypleServerResponseHandler(TAG+"CheckExistUserWithJdid",
                new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(final JoypleResult<JSONObject> result) {
                // Only failures whose code differs from -100 are passed on as failures; a failed
                // result with code -100 falls through to the success branch and its content is
                // still wrapped in an ExistUser.
                if(!result.isSuccess() && result.getErrorCode() != -100) {
                    callback.onResult(JoypleResult.GetFailResult(result.getErrorCode()
                            , result.getErrorMessage()));
                } else {
                    // Both real successes and the -100 case reach this line, so ExistUser receives
                    // whatever content the result carries in either case.
                    callback.onResult(
                            JoypleResult.GetSuccessResult(
                            new ExistUser(result.getContent())));
                }
            }
        }));

    }
    
    public void checkExistGuest(Activity activity, final IJoypleResultCallback<Boolean> callback) {
    	
    }
    
    public void linkServiceWithEmail(Activity activity, String email, String pw, final IJoypleResultCallback<Void> callback) {
    	
    }
    
    public void linkServiceWithAuthType(Activity activity, AuthType authType, String token, final IJoypleResultCallback<Void> callback) {
    	
    }
    
    public void linkServiceWithAuthType(Activity activity, AuthType authType, final IJoypleResultCallback<Void> callback) {
    	
    }
    
    public void linkServiceWithGuestByUI(Activity activity, IJoypleResultCallback<Void> callback) {
    	
    }
    
    public void withdraw(Activity activity, IJoypleResultCallback<Void> callback) {
    	
    }
    
    public void showProfileByUI(Activity activity, final IJoypleResultCallback<JProfileUIState> callback) {
    	
    }

    public void showChineseRealNameAuthByUI(IJoypleResultCallback<Void> callback) {
        
    }
    
    public void showCustomerServiceByUI(String inputData, String extraData, String tag, IJoypleResultCallback<Void> callback) {

    }
    
    public void updateProfileImage(Activity activity, IJoypleResultCallback<JSONObject> callback) {
    	
    }
    
    public void setCustomerServiceInfo(String userId, String userName, String userStatus) {

    }

    /**
     * Delegates, so isLoggedIn and isAlreadyLogin always agree; both return false here.
     */
    public boolean isLoggedIn() {
    	return this.isAlreadyLogin();
    }

    public boolean isAlreadyLogin() {
    	return false;
    }
    
    public boolean isGuestUser() {
    	return false;
    }

    public String getAccessToken() {
        return "";
    }

    public String getRefreshToken() {
        return "";
    }

    /**
     * Checks the stored preference tokens through the core object rather than getAccessToken,
     * which returns an empty string.
     */
    public boolean hasAccessToken() {
        return Joyple.getInstance().hasPreferencesToken();
    }
    
    /**
     * Returns GUEST whatever the login state is.
     */
    public AuthType getCurrentAuthType() {
    	return AuthType.GUEST;
    }

    /**
     * Signs in again with the stored tokens when there are any, else through the login screen.
     */
    public void login(final Activity activity,  final IJoypleResultCallback<Void> callback) {
        // Stored tokens decide the path: if any exist, a silent refresh-token login is tried and
        // its result goes straight to the caller's callback.
        if (hasAccessToken()) {
            Joyple.getInstance().loginWithType(activity, AuthType.REFRESH_TOKEN, callback);
        } else {
            // With no stored token the user must sign in interactively, so the standard login
            // screen is shown.
            loginByUI(activity, JoypleUIType.LOGIN_UI, callback);
        }
    }

    /**
     * Thin pass-through, so the UI type chosen here decides which screen the core object presents.
     */
    public void loginByUI(final Activity activity, JoypleUIType uiType, final IJoypleResultCallback<Void> callback) {
        Joyple.getInstance().loginByUI(activity, uiType, callback);
    }

    public void loginWithEmail(Activity activity, final IJoypleResultCallback<Void> callback) {
    }

    public void loginWithJoin(Activity activity, String email, String pw, IJoypleResultCallback<Void> callback) {
    	
    }

    public void loginWithKakao(Activity activity, String authToken, String email,  IJoypleResultCallback<Void> callback) {
    }

    public void logout(final Activity activity, final IJoypleResultCallback<Void> callback) {
    	
    }
    
    public void requestVerifyAccount(Activity activity) {
    	
    }
    
    public void resetGuest(Activity activity, IJoypleResultCallback<Void> callback) {
    	
    }
    
    public void addChineseRealName(Activity activity, String realName, String idNumber, IJoypleResultCallback<String> callback) {
    }
    
    public void checkExistChineseRealName(Activity activity, IJoypleResultCallback<JoypleChineseRealNameInfo> callback) {
    }
    
    public void checkDuplicateExistChineseIDNumber(String idNumber, IJoypleResultCallback<JoypleChineseRealNameInfo> callback) {
    }

    public void managementEmailAccount(Activity activity, EmailOperationType operationType, String inputEmail, String inputPassword, IJoypleResultCallback<Void> callback) {
    }
    
    public void requestMergeAccount(Activity activity, String email, IJoypleResultCallback<Void> callback) {
    }

}
