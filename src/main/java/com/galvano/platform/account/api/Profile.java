/*
 * Static helpers that send account-management requests to the server and read the user profile
 * cached on the device. The requests cover password reset, an email duplicate check, email change,
 * password check and change, verification email, email account linking, and profile image upload.
 * Each request method shows the shared loading indicator on the given activity and sends one GET
 * or POST. Each callback hides the indicator before reporting a JoypleResult. Most error paths
 * start from code -500 and a method-specific type, and replace them with the server's API error
 * when the response carries one. The getters read the profile held by the JoypleData singleton and
 * return null when it is empty.
 */
package com.galvano.platform.account.api;

import android.app.Activity;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.model.JoypleDevice;
import com.galvano.platform.account.model.JoypleGame;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleService;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.JoypleMultipartRequest;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile {

    private static final String TAG = JoypleUtil.GetClassTagName(Profile.class);

    /**
     * Parameter names for the email account check and the account link requests; login_type goes
     * to both.
     */
    private static final String LOGIN_UID_PARAM_KEY     = "uid";
    private static final String LOGIN_ID_PARAM_KEY      = "id";
    private static final String LOGIN_TYPE_PARAM_KEY    = "login_type";
    private static final String LOGIN_SNS_KEY           = "sns_key";
	
    /**
     * Sends the email with the device's mcc and the configured language as a GUEST-type GET. The
     * response body is ignored, so success carries no data.
     */
    public static void requestFindPassword(final Activity activity, String email, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest findPasswordRequest = new JoypleAppRequest(JoypleAccountAPI.FIND_PW_URI);
        findPasswordRequest.addParameter("email", email);
        findPasswordRequest.addParameter("mcc", DeviceUtilsManager.GetInstance().getMcc());
        findPasswordRequest.addParameter("lan", JoypleGameInfoManager.GetInstance().getJoypleLanguage());
        findPasswordRequest.setRequestType(Request.RequestType.GUEST);

        // Shown before the request goes out; each of the two callbacks hides it once, so every
        // show in this class is paired with exactly one hide per request.
        JoypleLoadingManager.GetInstance().showProgress(activity);

        findPasswordRequest.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {

                JoypleLoadingManager.GetInstance().hideProgress(activity);

                callback.onResult(JoypleResult.GetSuccessResult());
            }

            @Override
            public void onError(Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                // Fallback values: when getAPIError returns null, the callback gets a fail result
                // of (-500, "FIND_PASSWORD_FAILED"); otherwise both values come from the server
                // error.
                int errorCode = -500;
                String errorType = "FIND_PASSWORD_FAILED";

                JoypleAPIError error = response.getAPIError();

                if (error != null) {
                    errorCode = error.getErrorCode();
                    errorType = error.getErrorType();
                }

                callback.onResult(JoypleResult.GetFailResult(errorCode, errorType));
            }
        });
    }



    /**
     * Asks the server whether an email is already taken for the email login type. The request type
     * is COMMON, unlike the API type used by the edit requests below.
     */
    public static void requestCheckExistAccount(final Activity activity, String email, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest accountCheckRequest = new JoypleAppRequest(JoypleAccountAPI.ACCOUNT_CHECK_URI);
        accountCheckRequest.addParameter(LOGIN_TYPE_PARAM_KEY, AuthType.EMAIL.getLoginType());
        accountCheckRequest.addParameter("email", email);

        accountCheckRequest.setRequestType(Request.RequestType.COMMON);

        JoypleLoadingManager.GetInstance().showProgress(activity);

        accountCheckRequest.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) throws JSONException {
                // The indicator is hidden before the body is read, so it is dismissed even if
                // reading game_exists throws JSONException.
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                // Only the exact value 0 reaches success; a value such as 1 or 2 becomes a fail
                // result with JoypleException.DUPLICATED_EMAIL and type "DUPLICATED_EMAIL".
                int gameExists = data.getInt("game_exists");

                if (0 == gameExists) {  //0일때 가능
                    callback.onResult(JoypleResult.GetSuccessResult());
                } else {                //그 외 중복
                    callback.onResult(JoypleResult.GetFailResult(JoypleException.DUPLICATED_EMAIL, "DUPLICATED_EMAIL"));
                }
            }

            @Override
            public void onError(Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                int errorCode = -500;
                String errorType = "UNIQUE_ACCOUNT_FAILED";

                JoypleAPIError error = response.getAPIError();

                if (error != null) {
                    errorCode = error.getErrorCode();
                    errorType = error.getErrorType();
                }

                callback.onResult(JoypleResult.GetFailResult(errorCode, errorType));
            }
        });
    }

    /**
     * Posts the new email as an API-type request. On success only the callback is told; the cached
     * profile in JoypleData is not changed here.
     */
    public static void requestEditAccount(final Activity activity, String inputEmail, final IJoypleResultCallback<Void> callback) {

        JoypleAppRequest changeAccountRequest = new JoypleAppRequest(JoypleApp.EMAIL_CHANGE_URI);
        changeAccountRequest.addParameter("email", inputEmail);
        changeAccountRequest.setRequestType(Request.RequestType.API);

        JoypleLoadingManager.GetInstance().showProgress(activity);

        changeAccountRequest.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                callback.onResult(JoypleResult.GetSuccessResult());
            }

            @Override
            public void onError(Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);


                // Same fallback pattern as the other requests: -500 with "EDIT_ACCOUNT_FAILED"
                // unless the response holds an API error.
                int errorCode = -500;
                String errorType = "EDIT_ACCOUNT_FAILED";

                JoypleAPIError error = response.getAPIError();

                if (error != null) {
                    errorCode = error.getErrorCode();
                    errorType = error.getErrorType();
                }

                callback.onResult(JoypleResult.GetFailResult(errorCode, errorType));
            }
        });
    }

    /**
     * Posts the entered password as an API-type request. The callback gets a plain success with no
     * data, or the server's code and type on failure.
     */
    public static void requestCheckPassword(final Activity activity, String pw, final IJoypleResultCallback<Void> callback) {

        JoypleAppRequest passwordCheckRequest = new JoypleAppRequest(JoypleAccountAPI.PASSWORD_CHECK_URI);
        passwordCheckRequest.addParameter("pw", pw);
        passwordCheckRequest.setRequestType(Request.RequestType.API);

        JoypleLoadingManager.GetInstance().showProgress(activity);

        passwordCheckRequest.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                callback.onResult(JoypleResult.GetSuccessResult());
            }

            @Override
            public void onError(Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                int errorCode = -500;
                String errorType = "CHECK_PASSWORD_FAILED";

                JoypleAPIError error = response.getAPIError();

                if (error != null) {
                    errorCode = error.getErrorCode();
                    errorType = error.getErrorType();
                }

                callback.onResult(JoypleResult.GetFailResult(errorCode, errorType));
            }
        });
    }

    /**
     * Posts the new password under the same "pw" key that the password check uses, but to the
     * change endpoint.
     */
    public static void requestEditPassword(final Activity activity, String pw, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest passwordChangeRequest = new JoypleAppRequest(JoypleAccountAPI.PASSWORD_CHANGE_URI);
        passwordChangeRequest.addParameter("pw", pw);
        passwordChangeRequest.setRequestType(Request.RequestType.API);

        JoypleLoadingManager.GetInstance().showProgress(activity);

        passwordChangeRequest.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                callback.onResult(JoypleResult.GetSuccessResult());
            }

            @Override
            public void onError(Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                int errorCode = -500;
                String errorType = "EDIT_PASSWORD_FAILED";

                JoypleAPIError error = response.getAPIError();

                if (error != null) {
                    errorCode = error.getErrorCode();
                    errorType = error.getErrorType();
                }

                callback.onResult(JoypleResult.GetFailResult(errorCode, errorType));
            }
        });
    }

    /**
     * Sends no address of its own; only the device mcc and the configured language go with this
     * API-type GET.
     */
    public static void requestSendAuthEmail(final Activity activity, final IJoypleResultCallback<Void> callback) {

        JoypleAppRequest authEmailSendRequest = new JoypleAppRequest(JoypleAccountAPI.AUTH_EMAIL_SEND_URI);
        authEmailSendRequest.addParameter("mcc", DeviceUtilsManager.GetInstance().getMcc());
        authEmailSendRequest.addParameter("lan", JoypleGameInfoManager.GetInstance().getJoypleLanguage());
        authEmailSendRequest.setRequestType(Request.RequestType.API);

        JoypleLoadingManager.GetInstance().showProgress(activity);

        authEmailSendRequest.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                callback.onResult(JoypleResult.GetSuccessResult());
            }

            @Override
            public void onError(Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                int errorCode = -500;
                String errorType = "SEND_AUTH_EMAIL_FAILED";

                JoypleAPIError error = response.getAPIError();

                if (error != null) {
                    errorCode = error.getErrorCode();
                    errorType = error.getErrorType();
                }

                callback.onResult(JoypleResult.GetFailResult(errorCode, errorType));
            }
        });
    }

    /**
     * Links an email login through the third-party link endpoint. The password travels under
     * sns_key and the email under uid, and each is left out entirely when empty rather than sent
     * blank.
     */
    public static void requestEnrollAccount(final Activity activity, String email, String password, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest enrollAccountRequest = new JoypleAppRequest(JoypleAccountAPI.THIRD_PARTY_ACCOUNT_LINK_URI);
        enrollAccountRequest.addParameter(LOGIN_TYPE_PARAM_KEY, AuthType.EMAIL.getLoginType());
        if (!ObjectUtils.isEmpty(password)) {
            enrollAccountRequest.addParameter(LOGIN_SNS_KEY, password);
        }
        if (!ObjectUtils.isEmpty(email)) {
            enrollAccountRequest.addParameter(LOGIN_UID_PARAM_KEY, email);
        }
        enrollAccountRequest.setRequestType(Request.RequestType.API);

        JoypleLoadingManager.GetInstance().showProgress(activity);

        enrollAccountRequest.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                // Records EMAIL as the current auth type on the Joyple singleton before the
                // callback runs, so code reached from the callback already sees the new type.
                Joyple.getInstance().setAuthType(AuthType.EMAIL);

                callback.onResult(JoypleResult.GetSuccessResult());
            }

            @Override
            public void onError(Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                // Fallback of -500 and "ENROLL_ACCOUNT_FAILED", overwritten by the server's error
                // when present; the auth type is left unchanged on this path.
                int errorCode = -500;
                String errorType = "ENROLL_ACCOUNT_FAILED";

                JoypleAPIError error = response.getAPIError();

                if (error != null) {
                    errorCode = error.getErrorCode();
                    errorType = error.getErrorType();
                }

                callback.onResult(JoypleResult.GetFailResult(errorCode, errorType));
            }
        });
    }

    /**
     * Uploads the image as a multipart POST, passing the file's absolute path. imageFile must be
     * non-null, since getAbsolutePath is called on it. No request type is set on this request.
     */
    public static void requestUpdateProfileImage(final Activity activity, File imageFile, final IJoypleResultCallback<JSONObject> resultCallback) {

        // The indicator is shown before the request object is built, unlike the other methods, so
        // building it happens while the indicator is visible.
        JoypleLoadingManager.GetInstance().showProgress(activity);

        JoypleMultipartRequest profileImgChangeRequest = new JoypleMultipartRequest(JoypleApp.PROFILE_IMG_CHANGE_URI, imageFile.getAbsolutePath());

        profileImgChangeRequest.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {

                JoypleLoadingManager.GetInstance().hideProgress(activity);

                // Success forwards the server's JSON body to the caller, unlike the other requests
                // which return no data.
                resultCallback.onResult(JoypleResult.GetSuccessResult(data));
            }

            @Override
            public void onError(Response response) {

                JoypleLoadingManager.GetInstance().hideProgress(activity);

                JoypleAPIError error = response.getAPIError();

                int errorCode = error.getErrorCode();
                String errorType = error.getErrorType();

                // The failure is reported only when a callback was given; the success path above
                // calls it without this check.
                if (resultCallback != null) {
                    resultCallback.onResult(JoypleResult.GetFailResult(errorCode, errorType));
                }

            }
        });
    }

    /**
     * Returns the profile cached in the JoypleData singleton without any network call; the other
     * getters all go through this.
     */
    public static JoypleProfile getProfile() {

        return JoypleData.getInstance().getProfile();
    }

    public static JoypleUser getLocalUser() {

        // getProfile is read twice, once for the check and once for the value, so both reads go to
        // the singleton.
        if (ObjectUtils.isEmpty(getProfile())) {

            return null;
        }

        return getProfile().getUserInfo();
    }

    /**
     * Returns an empty string instead of null when there is no profile or no user. For example,
     * before any profile is stored, getLocalUser returns null and the result is "".
     */
    public static String getLoginUserKey() {

        String memberKey = "";
        JoypleUser user = getLocalUser();
        if (null != user) {
            memberKey = user.getUserKey();
        }
        return memberKey;
    }

    public static List<JoypleService> getServices() {

        if (ObjectUtils.isEmpty(getProfile())) {

            return null;
        }

        return getProfile().getServices();
    }

    /**
     * Scans the profile's services in list order and returns the first whose code matches. When
     * two services share a code, the earlier one wins. The result is null when there is no profile
     * or no match.
     */
    public static JoypleService getService(int serviceCode) {

        List<JoypleService> services = getServices();

        if (services == null) {

            return null;
        }

        // A null list from getServices was handled above, so an empty list simply skips the loop
        // and falls through to null.
        for (JoypleService service : services) {

            if (service.getServiceCode() == serviceCode) {

                return service;
            }
        }

        return null;
    }

    /**
     * Null when the profile is empty; otherwise whatever list the cached profile returns for its
     * devices.
     */
    public static List<JoypleDevice> getDevices() {

        if (ObjectUtils.isEmpty(getProfile())) {

            return null;
        }

        return getProfile().getDevices();
    }

    /**
     * Null when the profile is empty; otherwise the profile's own game list as it returns it.
     */
    public static List<JoypleGame> getGames() {

        if (ObjectUtils.isEmpty(getProfile())) {

            return null;
        }

        return getProfile().getGames();
    }

}
