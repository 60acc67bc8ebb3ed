/*
 * Connects Facebook sign-in, done through JoypleFacebookService, to the shared account flow.
 * idpLogin first runs init, which clears the stored token and initializes the service; it then
 * logs in and copies the service's token. authorizeByType and linkService build their requests
 * from that state through getAcountInfo. A join-type request skips Facebook login and goes
 * straight to joypleAuthorize with whatever token setExtraData stored. linkServiceBySnsToken links
 * with a caller-supplied token alone. getToken prefers the service's live token and falls back to
 * the stored one.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.platform.account.net.Request;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.idp.facebook.JoypleFacebookService;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AuthClientFacebook extends AuthClient {
    private final static String TAG = JoypleUtil.GetClassTagName(AuthClientFacebook.class);

    /**
     * Fallback token for getToken, used when the service has none. It is set by setExtraData,
     * linkServiceBySnsToken and a successful login, and cleared by every init.
     */
    private String mFacebookAccessToken = "";

    public static AuthClientFacebook getInstance() {
        return JoypleSingletonHolder.instance;
    }

    @Override
    public void init(final Activity activity, final IJoypleResultCallback<AuthClient> callback) {
        // Every init clears the stored token. idpLogin calls init first; the token sign-in from
        // setExtraData (type 2) skips idpLogin.
        mFacebookAccessToken = "";

        // The service's init result is rebuilt with this instance as content, status 1 on success
        // or 0 on failure, and the same error code and message.
        JoypleFacebookService.getInstance().init(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (null != callback) {
                    // The callback is delivered through runOnUiThread, so it runs on the UI
                    // thread: at once if already there, otherwise posted.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JoypleResult resultBuilt = new JoypleResult.Builder()
                                    .status(result.isSuccess() ? 1 : 0)
                                    .content(getInstance())
                                    .error(result.getErrorCode(), result.getErrorMessage())
                                    .build();

                            callback.onResult(resultBuilt);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void setExtraData(Bundle extraData) {
        // An absent key yields an empty token. The bundle itself must not be null.
        mFacebookAccessToken = extraData.getString("sns_access_token", "");
    }

    @Override
    public void authorizeByType(final Activity activity, int type, final IJoypleResultCallback<Void> callback) {
        JoypleLogger.d(TAG + "thidPartyLogin(Facebook)!!");
        // Stored before the join branch, so the join path also carries the requested type.
        _serviceType = type;

        // join 타입(2)인 경우 idP 로그인하지 않고 바로 joypleAuthorize를 호출한다.
        if (type == SERVICE_TYPE_JOIN) {
            // No init runs on this path, so the token from setExtraData survives; getToken uses it
            // unless the service already holds one.
            joypleAuthorize(activity, callback);
            return;
        }

        idpLogin(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    // Unlike the Apple and Google clients, a failed Facebook login also ends the
                    // session before the result is forwarded unchanged.
                    doExpiresSession();
                    callback.onResult(result);
                    return;
                }

                // 유저의 회원가입 여부를 먼저 확인한다.
                checkAccount(activity, Request.RequestType.COMMON, getAcountInfo(), new IJoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> result) {
                        // Account-check errors go to the base class's handleError, which answers
                        // the callback instead of this client.
                        if (!result.isSuccess()) {
                            handleError(result, callback);
                            return;
                        }

                        JSONObject content = result.getContent();

                        // optInt yields 0 for a missing or non-numeric "policy", so only an exact
                        // 1 sets the EULA flag to true.
                        if (content.optInt("policy") == 1) {
                            // EULA에 동의 한 계정일 경우
                            Joyple.getInstance().setAllowedEULA(true);
                        } else {
                            Joyple.getInstance().setAllowedEULA(false);
                        }

                        // With the EULA step ignored, no policy UI is shown and authorization
                        // starts straight away.
                        if (Joyple.getInstance().isIgnoreEURA()) {
                            joypleAuthorize(activity, callback);
                            return;
                        }

                        JoyplePolicyManager.GetInstance().showSelectPolicyUI(activity, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
                            @Override
                            public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                                if (!result.isSuccess()) {
                                    // A failed policy selection ends the session and reports -521
                                    // with the policy UI's message.
                                    doExpiresSession();
                                    callback.onResult(JoypleResult.GetFailResult(-521, result.getErrorMessage()));
                                    return;
                                }

                                joypleAuthorize(activity, callback);
                            }
                        });

                    }
                });
            }
        });
    }

    @Override
    public void linkService(final Activity activity, final IJoypleResultCallback<Void> callback) {
        _serviceType = 3; // 링크 거래타입으로 set
        idpLogin(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    callback.onResult(result);
                    return;
                }

                // The link runs right after login, without the account check or policy UI; its
                // result is passed through as is.
                thirdPartyAccountLink(activity, getAcountInfo(), new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    @Override
    public void linkServiceBySnsToken(Activity activity, String token, final IJoypleResultCallback<Void> callback) {
        _serviceType = 3; // 링크 거래타입으로 set
        // Stored so getToken can fall back to it; nothing on this path calls init, so it is not
        // cleared.
        mFacebookAccessToken = token;

        // Only the token is sent here, with no login_type, id or email, unlike getAcountInfo.
        Map<String, Object> accInfo = new LinkedHashMap<>();
        accInfo.put("sns_access_token", mFacebookAccessToken);

        thirdPartyAccountLink(activity, accInfo, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                callback.onResult(result);
            }
        });
    }

    @Override
    public void autoIdpLogin(Activity activity, IJoypleResultCallback<Void> callback) {
        // Auto login is handed to the service, which answers the caller's callback directly.
        JoypleFacebookService.getInstance().autoLogin(activity, callback);
    }

    @Override
    public void idpLogin(final Activity activity, final IJoypleResultCallback<Void> callback) {
        // init runs before every login, so the stored token is cleared and the service is
        // reinitialized; an init failure is forwarded with its code and message.
        init(activity, new IJoypleResultCallback<AuthClient>() {
            @Override
            public void onResult(JoypleResult<AuthClient> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }

                JoypleFacebookService.getInstance().login(activity, new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        if (!result.isSuccess()){
                            callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                            return;
                        }

                        // Copied only after a successful login, so a failed login leaves the token
                        // that init just cleared.
                        mFacebookAccessToken = JoypleFacebookService.getInstance().getFacebookAccessToken();

                        callback.onResult(JoypleResult.GetSuccessResult());
                    }
                });
            }
        });
    }

    @Override
    protected Map<String, Object> getAcountInfo() {
        Map<String, Object> accInfo = new HashMap<>();
        accInfo.put("login_type", getAuthType().getLoginType());
        accInfo.put("sns_access_token", getToken());
        // Email and id are read from the service at call time, so they reflect its latest login
        // state.
        accInfo.put("email", JoypleFacebookService.getInstance().getFacebookEmail());
        accInfo.put("id", JoypleFacebookService.getInstance().getfacebookUserID());

        return accInfo;
    }

    @Override
    protected AuthType getAuthType() {
        return AuthType.FACEBOOK;
    }

    @Override
    protected void notifySessionStatus() {
        Joyple.getInstance().setAuthType(getAuthType());
    }

    @Override
    public void authExpires() {
        // The base logging runs first, then Facebook's own session is dropped.
        super.authExpires();
        JoypleLogger.d(TAG + "authExpires()");

        // Drops the service's own session after the base class's handling.
        JoypleFacebookService.getInstance().expires();
    }

    @Override
    protected String getToken() {
        // Example: if the service returns "" or null, the stored token is returned; otherwise the
        // service token wins even when the stored one differs.
        String tokenFromService = JoypleFacebookService.getInstance().getFacebookAccessToken();

        if (TextUtils.isEmpty(tokenFromService)) {
            return mFacebookAccessToken;
        } else {
            return tokenFromService;
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The base class handles the result first; the same result is then forwarded to the
        // Facebook service.
        super.onActivityResult(activity, requestCode, resultCode, data);

        JoypleFacebookService.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    protected String getEmail() { return ""; }

    @Override
    protected String getPwd() { return ""; }

    private static final class JoypleSingletonHolder {
        public static final AuthClientFacebook instance = new AuthClientFacebook();
    }
}
