/*
 * Base of the sign-in clients: it picks a client for a login type code and runs the server side of
 * signing in. The common path is authorizeWithPolicy, then checkAccount against /auth/check, the
 * policy screen unless the EULA is ignored, joypleAuthorize against /auth/login, and
 * storeTokenNRequestJoypleProfileInfo, which opens the session from the returned tokens, loads the
 * profile and records the signed-in state. Subclasses supply account parameters, auth type,
 * credentials and the session hook through the abstract methods, and _serviceType must be set
 * before joypleAuthorize reads it. Failures go through fail, which decides how much of the session
 * ends, and errorCode and errorMessage turn a Response into the code and text callbacks receive.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.model.local.JoypleData;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.AsyncErrorDialog;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;
import com.galvano.platform.user.JoypleUserImpl;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * One way of signing in (guest, email, an IdP, the stored tokens). Subclasses sign in with their
 * provider; this class talks to the account server: account check, login/join, link, tokens and
 * profile, session expiry.
 */
public abstract class AuthClient {
    private static final String TAG = JoypleUtil.GetClassTagName(AuthClient.class);

    /** _serviceType values sent as service_type: login, join (the IdP clients set 3 to link). */
    protected static final int SERVICE_TYPE_LOGIN = 1;
    protected static final int SERVICE_TYPE_JOIN = 2;

    /**
     * Defaults to login; AuthClientLocal.authorizeByType overwrites it on each call, so on a
     * client reused across sign-ins it holds the type of the latest request.
     */
    protected int _serviceType = SERVICE_TYPE_LOGIN;
    /** The device id stored at the last sign-in on this device. */
    protected String _localJDID = "";

    /**
     * Preference key where storeTokenNRequestJoypleProfileInfo saves the device id after a
     * successful sign-in and checkAccount reads it back into _localJDID.
     */
    static final String LOCAL_JDID_KEY = "local_save_jdid_check";

    /**
     * Defaults to true, so thirdPartyAccountLink shows an error dialog on a failed link unless
     * setShowThirdPartyLinkErrorDialog turned it off.
     */
    private boolean mShowThirdPartyLinkErrorDialog = true;

    /**
     * The client of a login type code; the IdP clients are loaded by name so that a build without
     * one still runs. Null for an unknown code or a client not in the build.
     */
    public static AuthClient getInstance(int loginTypeCode) {
        // A code AuthType cannot map gives null here and no client is built.
        AuthType type = AuthType.valueOf(loginTypeCode);
        if (type == null) {
            return null;
        }
        switch (type) {
            case GUEST:
                return AuthClientGuest.getInstance();
            case EMAIL:
                return AuthClientEmail.getInstance();
            case KAKAO:
                return AuthClientKakao.getInstance();
            case REFRESH_TOKEN:
                return AuthClientRefreshToken.getInstance();
            case GOOGLE:
                // These clients are reached by reflection rather than a direct reference; if the
                // class cannot be loaded, byName returns null.
                return byName("com.galvano.platform.account.core.AuthClientGoogle");
            case FACEBOOK:
                return byName("com.galvano.platform.account.core.AuthClientFacebook");
            case APPLE:
                return byName("com.galvano.platform.account.core.AuthClientApple");
            case VTC:
                return byName("com.galvano.platform.idp.vtc.AuthClientVTC");
            default:
                return null;
        }
    }

    private static AuthClient byName(String className) {
        try {
            // Calls a public static no-argument getInstance on the named class; any failure, such
            // as an absent class, no such method or a result of another type, is logged and turned
            // into null.
            return (AuthClient) Class.forName(className).getMethod("getInstance").invoke(null);
        } catch (Exception e) {
            JoypleLogger.e(TAG + "no client %s: %s", className, e.toString());
            return null;
        }
    }

    public abstract void init(Activity activity, IJoypleResultCallback<AuthClient> callback);

    public abstract void setExtraData(Bundle extraData);

    protected abstract void authorizeByType(Activity activity, int serviceType, IJoypleResultCallback<Void> callback);

    public abstract void linkService(Activity activity, IJoypleResultCallback<Void> callback);

    public abstract void linkServiceBySnsToken(Activity activity, String snsToken, IJoypleResultCallback<Void> callback);

    public abstract void autoIdpLogin(Activity activity, IJoypleResultCallback<Void> callback);

    public abstract void idpLogin(Activity activity, IJoypleResultCallback<Void> callback);

    protected abstract Map<String, Object> getAcountInfo();

    protected abstract AuthType getAuthType();

    protected abstract void notifySessionStatus();

    protected abstract String getToken();

    protected abstract String getEmail();

    protected abstract String getPwd();

    /** The provider's own sign-out; nothing here. */
    protected void authExpires() {
        JoypleLogger.d(TAG + "authExpires(%s)", getAuthType());
    }

    /**
     * Does nothing by default; a client that starts another activity for sign-in can override it
     * to receive that result.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void setShowThirdPartyLinkErrorDialog(boolean show) {
        mShowThirdPartyLinkErrorDialog = show;
    }

    /** Asks the account server about this account; the answer carries "policy" (1 = EULA agreed). */
    protected void checkAccount(Activity activity, Request.RequestType requestType, Map<String, Object> params, final IJoypleResultCallback<JSONObject> callback) {
        // Refreshed before each check so subclasses see the device id saved at the previous
        // successful sign-in on this device; empty if none was saved.
        _localJDID = JoypleSharedPreferenceManager.getCommonPreferences(activity).getString(LOCAL_JDID_KEY, "");
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.ACCOUNT_CHECK_URI);
        // Null params send only what the request adds itself.
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                request.addParameter(param.getKey(), param.getValue());
            }
        }
        // The caller picks the request type; authorizeWithPolicy uses COMMON.
        request.setRequestType(requestType);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                callback.onResult(JoypleResult.GetSuccessResult(data));
            }

            @Override
            public void onError(Response response) {
                // Both failure paths use errorCode and errorMessage, so a server error's code
                // takes precedence over a client-side exception's.
                callback.onResult(JoypleResult.<JSONObject>GetFailResult(errorCode(response), errorMessage(response)));
            }
        });
    }

    /**
     * The sign-in of the clients without an IdP step: account check, the policy agreement unless
     * EULA is ignored, then joypleAuthorize.
     */
    protected void authorizeWithPolicy(final Activity activity, final IJoypleResultCallback<Void> callback) {
        checkAccount(activity, Request.RequestType.COMMON, getAcountInfo(), new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    handleError(result, callback);
                    return;
                }
                // optInt gives 0 when "policy" is absent, so a missing field is stored as not
                // agreed.
                Joyple.getInstance().setAllowedEULA(result.getContent().optInt("policy") == 1);
                // With the EULA ignored the policy screen is skipped, whatever the agreement just
                // stored.
                if (Joyple.getInstance().isIgnoreEURA()) {
                    joypleAuthorize(activity, callback);
                    return;
                }
                JoyplePolicyManager.GetInstance().showSelectPolicyUI(activity, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
                    @Override
                    public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                        if (!result.isSuccess()) {
                            // A failed or declined policy screen expires the whole session and
                            // reports -521 with the screen's own message.
                            doExpiresSession();
                            callback.onResult(JoypleResult.<Void>GetFailResult(-521, result.getErrorMessage()));
                            return;
                        }
                        joypleAuthorize(activity, callback);
                    }
                });
            }
        });
    }

    /** A failed account check ends the sign-in. */
    protected void handleError(JoypleResult<JSONObject> result, IJoypleResultCallback<Void> callback) {
        fail(result.getErrorCode(), result.getErrorMessage(), callback);
    }

    protected void handleException(Response response, IJoypleResultCallback<Void> callback) {
        fail(errorCode(response), errorMessage(response), callback);
    }

    /**
     * A network failure closes the session but keeps the stored tokens for a later try; any other
     * failure expires the session.
     */
    private void fail(int errorCode, String errorMessage, IJoypleResultCallback<Void> callback) {
        // When the session is already closed, a network failure expires nothing at all; the caller
        // still receives the failure.
        if (errorCode == JoypleException.NETWORK_UNSTABLE_ERROR_CODE) {
            if (JoypleSession.getActiveSession().isOpened()) {
                JoypleSession.expireOnlySessionState();
            }
        } else {
            doExpiresSession();
        }
        callback.onResult(JoypleResult.<Void>GetFailResult(errorCode, errorMessage));
    }

    /** Signs in (or joins, by _serviceType) on the account server, then opens the session. */
    protected void joypleAuthorize(final Activity activity, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.LOGIN_URI);
        // The subclass's account parameters go in first; service_type, the credentials and jdid
        // are added after them.
        Map<String, Object> accountInfo = getAcountInfo();
        for (Map.Entry<String, Object> info : accountInfo.entrySet()) {
            request.addParameter(info.getKey(), info.getValue());
        }
        request.addParameter("service_type", _serviceType);
        // An empty email, password or token is left out rather than sent as an empty string;
        // AuthClientLocal returns "" for all three, so guest sign-in sends none of them.
        putIfAny(request, "uid", getEmail());
        putIfAny(request, "sns_key", getPwd());
        // A token already in the account info, as AuthClientKakao puts there, is not added again
        // from getToken.
        if (!accountInfo.containsKey("sns_access_token")) {
            putIfAny(request, "sns_access_token", getToken());
        }
        // The device id is sent on each sign-in but saved locally only once the profile has
        // loaded.
        request.addParameter("jdid", DeviceUtilsManager.getJoypleDeviceId(activity));
        request.setRequestType(Request.RequestType.COMMON);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                storeTokenNRequestJoypleProfileInfo(activity, new JoypleToken(data), callback);
            }

            @Override
            public void onError(Response response) {
                handleException(response, callback);
            }
        });
    }

    private static void putIfAny(JoypleAppRequest request, String key, String value) {
        if (!ObjectUtils.isEmpty(value)) {
            request.addParameter(key, value);
        }
    }

    protected void doExpiresSession() {
        // Order: the session ends, cached account data is cleared, the signed-in flag is reset,
        // and the subclass's own sign-out runs last.
        JoypleSession.expires();
        JoypleData.getInstance().clear();
        // Joyple.getContext() is null until Joyple.initialize has run, so that call must come
        // first.
        JoypleSharedPreferenceManager.setAlreadyLoginStatus(Joyple.getContext(), false);
        authExpires();
    }

    /** Links this client's account to the signed-in user. */
    protected void thirdPartyAccountLink(final Activity activity, Map<String, Object> params, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.THIRD_PARTY_ACCOUNT_LINK_URI);
        // params must not be null; a caller-supplied login_type is kept, otherwise this client's
        // type is added.
        for (Map.Entry<String, Object> param : params.entrySet()) {
            request.addParameter(param.getKey(), param.getValue());
        }
        if (!params.containsKey("login_type")) {
            request.addParameter("login_type", getAuthType().getLoginType());
        }
        // Sent as an API request, unlike the COMMON sign-in requests, since the link applies to
        // the signed-in user.
        request.setRequestType(Request.RequestType.API);
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject data, Response response) {
                // The subclass's session hook runs before the caller hears of the success.
                notifySessionStatus();
                callback.onResult(JoypleResult.<Void>GetSuccessResult());
            }

            @Override
            public void onError(Response response) {
                int errorCode = errorCode(response);
                // The dialog is only a notice; the callback gets the same code and message either
                // way.
                if (mShowThirdPartyLinkErrorDialog) {
                    new AsyncErrorDialog(activity).show(errorCode);
                }
                callback.onResult(JoypleResult.<Void>GetFailResult(errorCode, errorMessage(response)));
            }
        });
    }

    /** Opens the session with the tokens, then loads the profile; the sign-in ends with it. */
    protected void storeTokenNRequestJoypleProfileInfo(final Activity activity, JoypleToken token, final IJoypleResultCallback<Void> callback) {
        // The session is built from the token pair; if that leaves it closed, the sign-in fails
        // with -514 and nothing is saved.
        JoypleSession.restoreSessionByTokenInfo(token.getAccessToken(), token.getRefreshToken());
        if (!JoypleSession.getActiveSession().isOpened()) {
            callback.onResult(JoypleResult.<Void>GetFailResult(-514, "NO_TOKEN_ISSUED"));
            return;
        }
        JoypleUserImpl.GetInstance().requestProfile(activity, new IJoypleResultCallback<JoypleProfile>() {
            @Override
            public void onResult(JoypleResult<JoypleProfile> result) {
                if (!result.isSuccess()) {
                    // The session opened just above is closed again as fail decides, by whether
                    // the error is a network failure.
                    fail(result.getErrorCode(), result.getErrorMessage(), callback);
                    return;
                }
                // After the profile loads: the session hook, the advertising id tied to the user
                // key, the signed-in flag, then the device id under LOCAL_JDID_KEY; the caller is
                // told only after all of them.
                notifySessionStatus();
                JoypleGameInfoManager.GetInstance().settingGoogleAdid(result.getContent().getUserInfo().getUserKey());
                JoypleSharedPreferenceManager.setAlreadyLoginStatus(activity, true);
                JoypleSharedPreferenceManager.getCommonPreferences(activity).edit()
                        .putString(LOCAL_JDID_KEY, DeviceUtilsManager.getJoypleDeviceId(activity)).apply();
                callback.onResult(JoypleResult.<Void>GetSuccessResult());
            }
        });
    }

    /** The server's error code, else the client-side one. */
    static int errorCode(Response response) {
        // A response with an API error gives that error's code; otherwise an exception gives its
        // code; with neither the result is -500.
        JoypleAPIError error = response.getAPIError();
        if (error != null) {
            return error.getErrorCode();
        }
        return response.getException() != null ? response.getException().getErrorCode() : -500;
    }

    static String errorMessage(Response response) {
        JoypleAPIError error = response.getAPIError();
        if (error != null) {
            return error.getErrorType();
        }
        // Checks in the same order as errorCode, so the code and the message always come from the
        // same source; with neither the text is "UNKNOWN_ERROR".
        return response.getException() != null ? response.getException().getExceptionType().getErrorMessage() : "UNKNOWN_ERROR";
    }
}
