/*
 * Process-wide singleton behind the account API. initialize stores the application context that
 * the preference-backed getters and setters need, so it must run before them. Sign-in calls pick
 * an AuthClient through client() and call authorizeByType, while UI sign-ins open
 * JoypleMainActivity for a result and translate its result code in loginUIResult. Account jobs
 * each build one JoypleAppRequest and map the answer through voidResponse, jsonResponse,
 * realNameResponse or a response of their own. Logout, withdraw and guest reset end the local
 * session through expireSession, which uses the client of the stored sign-in type.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.china.JoypleChineseRealNameInfo;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.JoypleMainActivity;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.ActivityResultHelper;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;
import com.galvano.platform.common.webview.JoypleWebViewInfo;
import com.galvano.platform.common.webview.JoypleWebViewManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The account core: the game's context, sign-in providers, EULA flags, the signed-in state, and
 * the sign-in, account and customer-service jobs, each handed to its AuthClient or request.
 */
public final class Joyple {
    private static final String TAG = JoypleUtil.GetClassTagName(Joyple.class);

    /**
     * Request code for every JoypleMainActivity launch; each launch hands its own listener to
     * ActivityResultHelper.
     */
    private static final int JOYPLE_MAIN_UI_REQUEST_CODE = 15000;

    /**
     * Static and set by initialize; holds the application context, not the activity.
     */
    private static Context sContext;

    /**
     * Filled by setAuthProviders; getIAuthProviders returns this same list, not a copy, so callers
     * see later changes.
     */
    private final List<IIdpAuthInfo> mAuthProviders = new ArrayList<IIdpAuthInfo>();
    /**
     * Set true by showJoypleMainUI each time it opens a screen.
     */
    private boolean mAsyncJoypleUI;
    /**
     * Kept by setCustomerServiceInfo; never null.
     */
    private String mNickName = "";
    private String mServerName = "";
    private String mUserFields = "";

    private static final class JoypleHolder {
        static final Joyple INSTANCE = new Joyple();
    }

    public static Joyple getInstance() {
        return JoypleHolder.INSTANCE;
    }

    /** The application context; null before initialize. */
    public static Context getContext() {
        return sContext;
    }

    public void initialize(Activity activity) {
        sContext = activity.getApplicationContext();
        // Must run before any method that reads sContext: the EULA, sign-in type, token and
        // login-flag accessors all pass it to JoypleSharedPreferenceManager.
        DeviceUtilsManager.GetInstance().initialize(activity);
    }

    public String getClientSecret() {
        return JoypleGameInfoManager.GetInstance().getClientSecret();
    }

    /** Whether an SDK screen is running. */
    public void setAsyncJoypleUI(boolean running) {
        mAsyncJoypleUI = running;
    }

    // ---- sign-in providers

    public void setAuthProviders(IIdpAuthInfo... authProviders) {
        // Replaces the list; null entries in the array are kept and skipped later by
        // getAuthProvider.
        mAuthProviders.clear();
        if (authProviders != null) {
            mAuthProviders.addAll(Arrays.asList(authProviders));
        }
    }

    public List<IIdpAuthInfo> getIAuthProviders() {
        return mAuthProviders;
    }

    /** Null when the game gave no settings for this provider. */
    public IIdpAuthInfo getAuthProvider(AuthType authType) {
        // The first match wins, so with two entries of one type the later one is never returned.
        for (IIdpAuthInfo info : mAuthProviders) {
            if (info != null && info.getAuthType() == authType) {
                return info;
            }
        }
        return null;
    }

    /** IdP sign-ins need the game's provider settings; guest, email and Kakao need none. */
    public boolean enableAuthProvider(AuthType authType) {
        // Example: GOOGLE with no matching provider entry gives false, while GUEST, EMAIL or
        // REFRESH_TOKEN give true without looking at the list.
        switch (authType) {
            case GOOGLE:
            case FACEBOOK:
            case APPLE:
            case VTC:
                return getAuthProvider(authType) != null;
            default:
                return true;
        }
    }

    // ---- EULA

    /** Kept as the stored agreement status, which the policy screens write too. */
    public void setAllowedEULA(boolean allowed) {
        // AuthClient.authorizeWithPolicy calls this after each successful account check.
        JoypleSharedPreferenceManager.setAgreementStatus(sContext, allowed);
    }

    public boolean isAllowedEULA() {
        return JoypleSharedPreferenceManager.getAgreementStatus(sContext);
    }

    public void setIgnoreEURA(boolean ignore) {
        JoypleGameInfoManager.GetInstance().setIgnoreEula(ignore);
    }

    public boolean isIgnoreEURA() {
        return JoypleGameInfoManager.GetInstance().isIgnoreEula();
    }

    // ---- signed-in state

    /** The sign-in type of the account, stored for the next start. */
    public void setAuthType(AuthType authType) {
        // The type and the guest flag are written together so isGuestUser matches the last
        // sign-in.
        JoypleSharedPreferenceManager.setLoginType(sContext, authType);
        JoypleSharedPreferenceManager.setIsGuest(sContext, authType == AuthType.GUEST);
    }

    /** The stored sign-in type; null if none. */
    public AuthType getAuthType() {
        // The stored value is only checked for presence; the type returned is the session's.
        return JoypleSharedPreferenceManager.getLoginType(sContext) == null ? null : JoypleSession.getLoginType();
    }

    /** The sign-in type of the open session; null when signed out. */
    public AuthType getCurrentAuthType() {
        // A closed session gives null even when a type is stored.
        return JoypleSession.getActiveSession().isOpened() ? getAuthType() : null;
    }

    public boolean hasPreferencesToken() {
        // Both tokens must be non-empty; loginByUI uses this to decide whether to try the stored
        // tokens first.
        return !ObjectUtils.isEmpty(JoypleSharedPreferenceManager.getAccessToken(sContext))
                && !ObjectUtils.isEmpty(JoypleSharedPreferenceManager.getRefreshToken(sContext));
    }

    /** Signed in on this device and not signed out since, across starts. */
    public boolean isAlreadyLogin() {
        return JoypleSharedPreferenceManager.getAlreadyLoginStatus(sContext);
    }

    public boolean isGuestUser() {
        // Needs an open session as well as the stored guest flag, so a guest who signed out reads
        // false.
        return JoypleSession.getActiveSession().isOpened() && JoypleSharedPreferenceManager.getIsGuest(sContext);
    }

    public String getAccessToken() {
        return JoypleSession.getActiveSession().getAccessToken();
    }

    public String getRefreshToken() {
        return JoypleSession.getActiveSession().getRefreshToken();
    }

    // ---- sign-in

    public void loginWithType(Activity activity, AuthType authType, IJoypleResultCallback<Void> callback) {
        // When client() returns null it has already answered the callback with the failure.
        AuthClient client = client(authType, callback);
        if (client != null) {
            client.authorizeByType(activity, AuthClient.SERVICE_TYPE_LOGIN, callback);
        }
    }

    public void loginWithType(Activity activity, AuthType authType, String snsToken, IJoypleResultCallback<Void> callback) {
        AuthClient client = client(authType, callback);
        if (client != null) {
            // The token reaches the client only through setExtraData; AuthClientLocal ignores it,
            // and AuthClientKakao replaces its token with it.
            Bundle extra = new Bundle();
            extra.putString("sns_access_token", snsToken);
            client.setExtraData(extra);
            // type 2: the Facebook client authorizes with the token alone, with no sign-in screen
            client.authorizeByType(activity, AuthClient.SERVICE_TYPE_JOIN, callback);
        }
    }

    public void loginWithEmail(Activity activity, String email, String password, IJoypleResultCallback<Void> callback) {
        AuthClientEmail.getInstance().setAccount(email, password);
        AuthClientEmail.getInstance().authorizeByType(activity, AuthClient.SERVICE_TYPE_LOGIN, callback);
    }

    public void loginWithJoin(Activity activity, String email, String password, IJoypleResultCallback<Void> callback) {
        AuthClientEmail.getInstance().setAccount(email, password);
        // Differs from loginWithEmail only in passing service type 2 to the same client.
        AuthClientEmail.getInstance().authorizeByType(activity, AuthClient.SERVICE_TYPE_JOIN, callback);
    }

    public void loginWithKakao(Activity activity, String kakaoToken, String kakaoPlayerId, IJoypleResultCallback<Void> callback) {
        AuthClientKakao.getInstance().setAccount(kakaoToken, kakaoPlayerId);
        AuthClientKakao.getInstance().authorizeByType(activity, AuthClient.SERVICE_TYPE_LOGIN, callback);
    }

    /**
     * AUTO_LOGIN signs in with the stored tokens first; without them, or when that fails, the
     * login screen opens.
     */
    public void loginByUI(final Activity activity, JoypleUIType uiType, final IJoypleResultCallback<Void> callback) {
        // Example: AUTO_LOGIN with both tokens stored tries REFRESH_TOKEN; success is returned as
        // is, while failure opens LOGIN_UI and the screen's outcome replaces the refresh error.
        if (uiType == JoypleUIType.AUTO_LOGIN && hasPreferencesToken()) {
            loginWithType(activity, AuthType.REFRESH_TOKEN, new IJoypleResultCallback<Void>() {
                @Override
                public void onResult(JoypleResult<Void> result) {
                    if (result.isSuccess()) {
                        callback.onResult(result);
                    } else {
                        showJoypleMainUI(activity, JoypleUIType.LOGIN_UI, loginUIResult(callback));
                    }
                }
            });
            return;
        }
        // The screen has no page of its own for AUTO_LOGIN.
        showJoypleMainUI(activity, uiType == JoypleUIType.AUTO_LOGIN ? JoypleUIType.LOGIN_UI : uiType, loginUIResult(callback));
    }

    /**
     * The account setting screen; how it ended is the state type (its result code) and the
     * screen's data (the duplicate account's JSON for 15009, the link error for 15019).
     */
    public void showProfileByUI(Activity activity, final IJoypleResultCallback<JProfileUIState> callback) {
        showJoypleMainUI(activity, JoypleUIType.ACCOUNT_SETTING_UI, new ActivityResultHelper.ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // A canceled activity result fails with -500 before any state is built.
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onResult(JoypleResult.<JProfileUIState>GetFailResult(-500, "JOYPLE_UI_NOT_SHOWN"));
                    return;
                }
                Object stateData = null;
                // Other result codes, or a missing Intent, give a state with null data.
                if (resultCode == 15009 && data != null) {
                    stateData = data.getStringExtra("data");
                } else if (resultCode == 15019 && data != null && data.getBundleExtra("error") != null) {
                    Bundle error = data.getBundleExtra("error");
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("errorCode", error.getInt("errorCode"));
                    map.put("errorMsg", error.getString("errorMsg"));
                    // The error bundle becomes a JSON object with errorCode and errorMsg keys.
                    stateData = new JSONObject(map);
                }
                callback.onResult(JoypleResult.GetSuccessResult(new JProfileUIState(resultCode, stateData)));
            }
        });
    }

    public void linkServiceWithGuestByUI(Activity activity, IJoypleResultCallback<Void> callback) {
        // Same result mapping as loginByUI, so 15010 after the link counts as success.
        showJoypleMainUI(activity, JoypleUIType.GUEST_ACCOUNT_LINK_UI, loginUIResult(callback));
    }

    /** Opens the account screens; the listener gets the screen's result code. */
    private void showJoypleMainUI(Activity activity, JoypleUIType uiType, ActivityResultHelper.ActivityResultListener listener) {
        // The flag is set before launching; the screen type travels as the joyple_main_ui_type
        // extra.
        setAsyncJoypleUI(true);
        Intent intent = new Intent(activity, JoypleMainActivity.class);
        intent.putExtra("joyple_main_ui_type", uiType.getLoginUIType());
        ActivityResultHelper.startActivityForResult(activity, JOYPLE_MAIN_UI_REQUEST_CODE, intent, listener);
    }

    /**
     * 15010 (signed in or linked) and 15011 (joined) succeed; closing fails as a cancel (-501),
     * or with the error the screen closed on (-104, -517).
     */
    private static ActivityResultHelper.ActivityResultListener loginUIResult(final IJoypleResultCallback<Void> callback) {
        return new ActivityResultHelper.ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                JoypleLogger.d(TAG + "Joyple UI result : %d", resultCode);
                // Example: 15012 with an error_code extra fails with that code and error_msg,
                // 15012 without it is a cancel, and any code not listed, RESULT_CANCELED included,
                // fails with -500.
                if (resultCode == 15010 || resultCode == 15011) {
                    callback.onResult(JoypleResult.<Void>GetSuccessResult());
                } else if (resultCode == 15012 && data != null && data.hasExtra("error_code")) {
                    callback.onResult(JoypleResult.<Void>GetFailResult(data.getIntExtra("error_code", 0), data.getStringExtra("error_msg")));
                } else if (resultCode == 15012) {
                    callback.onResult(JoypleResult.<Void>GetFailResult(-501, "User canceled."));
                } else if (resultCode == 15018) {
                    callback.onResult(JoypleResult.<Void>GetFailResult(-517, "LOGIN_FAILED"));
                } else {
                    callback.onResult(JoypleResult.<Void>GetFailResult(-500, "JOYPLE_UI_NOT_SHOWN"));
                }
            }
        };
    }

    /** The client of a sign-in type; a failure answered when it is not in the build. */
    private static AuthClient client(AuthType authType, IJoypleResultCallback<Void> callback) {
        // A null type skips the lookup, and the failure message then ends in "null".
        AuthClient client = authType == null ? null : AuthClient.getInstance(authType.getLoginType());
        if (client == null) {
            callback.onResult(JoypleResult.<Void>GetFailResult(-500, "NOT_SUPPORTED_AUTH_TYPE " + authType));
        }
        return client;
    }

    // ---- link and account

    public void linkServiceWithAuthType(Activity activity, AuthType authType, IJoypleResultCallback<Void> callback) {
        AuthClient client = client(authType, callback);
        if (client != null) {
            // AuthClientLocal clients answer -500 "Not Supported API" here.
            client.linkService(activity, callback);
        }
    }

    public void linkServiceWithAuthType(Activity activity, AuthType authType, String snsToken, IJoypleResultCallback<Void> callback) {
        AuthClient client = client(authType, callback);
        if (client != null) {
            // The token is passed straight to the client; local clients reject it the same way.
            client.linkServiceBySnsToken(activity, snsToken, callback);
        }
    }

    public void managementEmailAccount(Activity activity, EmailOperationType operationType, String email, String password, IJoypleResultCallback<Void> callback) {
        // Each operation passes on only the arguments its Profile call takes; the others are
        // ignored.
        switch (operationType) {
            case EMAIL_REGISTER:
                Profile.requestEnrollAccount(activity, email, password, callback);
                break;
            case EMAIL_CHECK_EXIST:
                Profile.requestCheckExistAccount(activity, email, callback);
                break;
            case EMAIL_EDIT:
                Profile.requestEditAccount(activity, email, callback);
                break;
            case EMAIL_SEND_AUTH:
                Profile.requestSendAuthEmail(activity, callback);
                break;
            case PASSWORD_CHECK:
                Profile.requestCheckPassword(activity, password, callback);
                break;
            case PASSWORD_EDIT:
                Profile.requestEditPassword(activity, password, callback);
                break;
            case PASSWORD_FIND:
                Profile.requestFindPassword(activity, email, callback);
                break;
        }
    }

    /** Moves the game data of the account with this user key to the signed-in account. */
    public void requestMergeAccount(Activity activity, String userKey, IJoypleResultCallback<Void> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.MERGE_ACCOUNT_URI);
        request.addParameter("userkey", userKey);
        // No local state changes; the callback only reports the server's answer.
        request.post(voidResponse(callback));
    }

    /** Whether the signed-in account has a duplicate: the answer carries "dup_type". */
    public void requestVerityAccount(Activity activity, IJoypleResultCallback<JSONObject> callback) {
        // The JSON is passed on unread, so the caller reads "dup_type" itself.
        new JoypleAppRequest(JoypleAccountAPI.VERIFY_ACCOUNT_URI).get(jsonResponse(callback));
    }

    public void logout(Activity activity, final IJoypleResultCallback<Void> callback) {
        new JoypleAppRequest(JoypleAccountAPI.LOGOUT_URI).post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                // The local session ends before answering, so the callback runs in a signed-out
                // state.
                expireSession();
                callback.onResult(JoypleResult.<Void>GetSuccessResult());
            }

            @Override
            public void onError(Response response) {
                // signed out here whatever the server says
                expireSession();
                // The server's error is still reported after the local sign-out.
                callback.onResult(JoypleResult.<Void>GetFailResult(AuthClient.errorCode(response), AuthClient.errorMessage(response)));
            }
        });
    }

    public void withdraw(Activity activity, final IJoypleResultCallback<Void> callback) {
        new JoypleAppRequest(JoypleAccountAPI.WITHDRAW_URI).post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                // Only a successful withdraw ends the local session; a failure leaves it open.
                expireSession();
                callback.onResult(JoypleResult.<Void>GetSuccessResult());
            }

            @Override
            public void onError(Response response) {
                callback.onResult(JoypleResult.<Void>GetFailResult(AuthClient.errorCode(response), AuthClient.errorMessage(response)));
            }
        });
    }

    /** Deletes this device's guest account; a guest session ends with it. */
    public void resetGuest(Activity activity, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.GUEST_RESET_URI);
        // Keyed by this device's id, not by the signed-in user.
        request.addParameter("jdid", DeviceUtilsManager.getJoypleDeviceId(activity));
        request.setRequestType(Request.RequestType.COMMON);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                // Only a guest session ends; a signed-in non-guest user stays signed in.
                if (isGuestUser()) {
                    expireSession();
                }
                callback.onResult(JoypleResult.<Void>GetSuccessResult());
            }

            @Override
            public void onError(Response response) {
                callback.onResult(JoypleResult.<Void>GetFailResult(AuthClient.errorCode(response), AuthClient.errorMessage(response)));
            }
        });
    }

    /** Whether this device has a guest account. */
    public void checkExistGuest(Activity activity, final IJoypleResultCallback<Boolean> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.GUEST_CHECK_URI);
        request.addParameter("jdid", DeviceUtilsManager.getJoypleDeviceId(activity));
        request.setRequestType(Request.RequestType.COMMON);
        request.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                // optInt gives 0 when "exists" is missing, which reads as no guest account.
                callback.onResult(JoypleResult.GetSuccessResult(data.optInt("exists") == 1));
            }

            @Override
            public void onError(Response response) {
                callback.onResult(JoypleResult.<Boolean>GetFailResult(AuthClient.errorCode(response), AuthClient.errorMessage(response)));
            }
        });
    }

    private void expireSession() {
        // Example: a stored EMAIL type expires through AuthClientEmail; no stored type, or a
        // client not in the build, falls back to AuthClientGuest, whose authExpires only logs.
        AuthType authType = getAuthType();
        AuthClient client = authType == null ? null : AuthClient.getInstance(authType.getLoginType());
        (client != null ? client : AuthClientGuest.getInstance()).doExpiresSession();
    }

    public void showClickWrap(Activity activity, IJoypleResultCallback<List<JoyplePolicyInfo>> callback) {
        JoyplePolicyManager.GetInstance().showClickWrap(activity, callback);
    }

    public void updateProfileImage(Activity activity, IJoypleResultCallback<JSONObject> callback) {
        ProfileImagePicker.pick(activity, callback);
    }

    // ---- customer service

    public void setCustomerServiceInfo(String nickName, String serverName, String userFields) {
        // Null becomes "" so the getters never return null.
        mNickName = nickName == null ? "" : nickName;
        mServerName = serverName == null ? "" : serverName;
        mUserFields = userFields == null ? "" : userFields;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getServerName() {
        return mServerName;
    }

    public String getUserFields() {
        return mUserFields;
    }

    public void showCustomerServiceByUI(Activity activity, IJoypleResultCallback<Void> callback) {
        // Sends empty nickname, server name and user fields.
        showCustomerServiceByUI(activity, "", "", "", callback);
    }

    /** Opens the customer-service page the server gives for this user and game data. */
    public void showCustomerServiceByUI(final Activity activity, String nickName, String serverName, String userFields, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.CUSTOMER_SERVICE_URI);
        request.addParameter("nickname", nickName);
        request.addParameter("server_name", serverName);
        request.addParameter("user_fields", userFields);
        // The user key comes from Profile, so the server gets the signed-in user together with the
        // game data.
        request.addParameter("userkey", Profile.getLoginUserKey());
        request.setRequestType(Request.RequestType.COMMON);
        request.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                // The web view's outcome is not inspected; closing it always counts as success.
                JoypleWebViewManager.GetInstance().showWebView(activity, true, data.optString("url"), null, new IJoypleResultCallback<JoypleWebViewInfo>() {
                    @Override
                    public void onResult(JoypleResult<JoypleWebViewInfo> result) {
                        callback.onResult(JoypleResult.<Void>GetSuccessResult());
                    }
                });
            }

            @Override
            public void onError(Response response) {
                callback.onResult(JoypleResult.<Void>GetFailResult(AuthClient.errorCode(response), AuthClient.errorMessage(response)));
            }
        });
    }

    // ---- Chinese real name

    public void checkExistChineseRealName(Activity activity, IJoypleResultCallback<JoypleChineseRealNameInfo> callback) {
        // A GET with no parameters; the whole answer is wrapped in JoypleChineseRealNameInfo.
        new JoypleAppRequest(JoypleAccountAPI.REAL_NAME_CHECK_URI).get(realNameResponse(callback));
    }

    public void checkDuplicateExistChineseIDNumber(Activity activity, String idNumber, IJoypleResultCallback<JoypleChineseRealNameInfo> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.REAL_NAME_DUPLICATE_URI);
        // The ID number is sent as given, and the answer is read the same way as the existence
        // check.
        request.addParameter("id_number", idNumber);
        request.get(realNameResponse(callback));
    }

    /** Registers the real name; the answer's "value" is passed on. */
    public void addChineseRealName(Activity activity, String realName, String idNumber, final IJoypleResultCallback<String> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.REAL_NAME_ADD_URI);
        request.addParameter("real_name", realName);
        request.addParameter("id_number", idNumber);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                // optString gives "" when "value" is absent, so a success can carry an empty
                // string.
                callback.onResult(JoypleResult.GetSuccessResult(data.optString("value")));
            }

            @Override
            public void onError(Response response) {
                callback.onResult(JoypleResult.<String>GetFailResult(AuthClient.errorCode(response), AuthClient.errorMessage(response)));
            }
        });
    }

    public void showChineseRealNameAuthUI(Activity activity, IJoypleResultCallback<JoypleChineseRealNameInfo> callback) {
        // The dialog registers and then checks again, so the callback gets the check's result, not
        // the add's value.
        ChineseRealNameDialog.show(activity, callback);
    }

    private static JoypleAppResponse realNameResponse(final IJoypleResultCallback<JoypleChineseRealNameInfo> callback) {
        return new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                callback.onResult(JoypleResult.GetSuccessResult(new JoypleChineseRealNameInfo(data)));
            }

            @Override
            public void onError(Response response) {
                callback.onResult(JoypleResult.<JoypleChineseRealNameInfo>GetFailResult(AuthClient.errorCode(response), AuthClient.errorMessage(response)));
            }
        };
    }

    /**
     * Answers success with no data, or the error mapped by AuthClient's helpers; used by
     * requestMergeAccount.
     */
    static JoypleAppResponse voidResponse(final IJoypleResultCallback<Void> callback) {
        return new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                callback.onResult(JoypleResult.<Void>GetSuccessResult());
            }

            @Override
            public void onError(Response response) {
                callback.onResult(JoypleResult.<Void>GetFailResult(AuthClient.errorCode(response), AuthClient.errorMessage(response)));
            }
        };
    }

    /**
     * Passes the answer's JSON through unchanged; used by requestVerityAccount.
     */
    static JoypleAppResponse jsonResponse(final IJoypleResultCallback<JSONObject> callback) {
        return new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                callback.onResult(JoypleResult.GetSuccessResult(data));
            }

            @Override
            public void onError(Response response) {
                callback.onResult(JoypleResult.<JSONObject>GetFailResult(AuthClient.errorCode(response), AuthClient.errorMessage(response)));
            }
        };
    }
}
