/*
 * Connects Google sign-in, done through JoypleGoogleService, to the shared account flow. idpLogin
 * runs init, then the service's login, then copies the service's ID token. authorizeByType then
 * calls checkAccount with getAcountInfo and stores the EULA flag. It shows the policy UI or skips
 * it, then calls joypleAuthorize. init clears the stored token each time and wraps the service's
 * result with this instance. The value sent as sns_access_token is the service's ID token when
 * present, otherwise the stored one. Linking by a raw token is not supported.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.account.net.Request;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.idp.google.JoypleGoogleService;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AuthClientGoogle extends AuthClient {
    private final static String TAG = JoypleUtil.GetClassTagName(AuthClientGoogle.class);

    /**
     * Fallback ID token for getToken, set by a successful login or setExtraData and cleared by
     * every init.
     */
    private String mGoogleAccessToken = "";

    public static AuthClientGoogle getInstance() {
        return JoypleSingletonHolder.instance;
    }

    @Override
    public void init(final Activity activity, final IJoypleResultCallback<AuthClient> callback) {
        // idpLogin always runs init, so a token given through setExtraData is dropped before a
        // Google login starts.
        mGoogleAccessToken = "";

        JoypleGoogleService.getInstance().init(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (null != callback) {
                    // Status is 1 on success and 0 on failure. The callback runs on whatever
                    // thread the service calls back on, while the Facebook client posts to the UI
                    // thread.
                    JoypleResult resultBuilt = new JoypleResult.Builder()
                            .status(result.isSuccess() ? 1 : 0)
                            .content(getInstance())
                            .error(result.getErrorCode(), result.getErrorMessage())
                            .build();

                    callback.onResult(resultBuilt);
                }
            }
        });
    }

    @Override
    public void setExtraData(Bundle extraData) {
        // An absent key yields an empty token; the bundle must not be null.
        mGoogleAccessToken = extraData.getString("sns_access_token", "");
    }

    @Override
    public void authorizeByType(final Activity activity, int type, final IJoypleResultCallback<Void> callback) {
        JoypleLogger.d(TAG + "thidPartyLogin(Google)!! ");

        // Set before login starts, so the type holds across the whole asynchronous chain.
        _serviceType = type;

        idpLogin(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    // A login failure is forwarded unchanged without ending the session, unlike
                    // the Facebook client.
                    callback.onResult(result);
                    return;
                }

                checkAccount(activity, Request.RequestType.COMMON, getAcountInfo(), new IJoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> result) {
                        if (!result.isSuccess()) {
                            // Account-check errors are handed to the base class's handleError
                            // along with the caller's callback.
                            handleError(result, callback);
                            return;
                        }

                        JSONObject content = result.getContent();

                        // optInt returns 0 for a missing or non-numeric "policy", so only 1 counts
                        // as agreement.
                        if (content.optInt("policy") == 1) {
                            // EULA에 동의한 계정일 경우
                            Joyple.getInstance().setAllowedEULA(true);
                        } else {
                            Joyple.getInstance().setAllowedEULA(false);
                        }

                        // Skipping the EULA step goes straight to authorization with the flag
                        // already stored.
                        if (Joyple.getInstance().isIgnoreEURA()) {
                            joypleAuthorize(activity, callback);
                            return;
                        }

                        JoyplePolicyManager.GetInstance().showSelectPolicyUI(activity, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
                            @Override
                            public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                                // A failed policy selection ends the session and reports -521 with
                                // the UI's message.
                                if (!result.isSuccess()) {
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
        _serviceType = 3; // 링크 타입으로 set
        idpLogin(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    callback.onResult(result);
                    return;
                }

                // Linking runs right after login, without the account check or policy UI, and
                // passes its result through.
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
    public void linkServiceBySnsToken(Activity activity, String token, IJoypleResultCallback<Void> callback) {
        // Fails with -500 at once; no field or service state changes.
        callback.onResult(JoypleResult.GetFailResult(-500, "Not Supported API"));
    }

    @Override
    public void autoIdpLogin(Activity activity, IJoypleResultCallback<Void> callback) {
        // Auto login is handed to the service, which answers the caller's callback directly.
        JoypleGoogleService.getInstance().googleAutoLogin(activity, callback);
    }

    @Override
    public void idpLogin(final Activity activity, final IJoypleResultCallback<Void> callback) {
        init(activity, new IJoypleResultCallback<AuthClient>() {
            @Override
            public void onResult(JoypleResult<AuthClient> result) {
                if (!result.isSuccess()) {
                    // An init failure stops here with its code and message, before the service
                    // login is attempted.
                    callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }

                JoypleGoogleService.getInstance().goolgeLogin(activity, new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        if (!result.isSuccess()) {
                            // A failed service login is forwarded as is, and the stored token
                            // stays as init left it, empty.
                            callback.onResult(result);
                            return;
                        }

                        // The service's ID token, not an access token, is what this client stores
                        // and sends as sns_access_token.
                        mGoogleAccessToken = JoypleGoogleService.getInstance().getIdToken();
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
        // The user id is read from the service when the map is built, so it reflects its latest
        // login.
        accInfo.put("id", JoypleGoogleService.getInstance().getUserId());
        accInfo.put("sns_access_token", getToken());

        return accInfo;
    }

    @Override
    protected AuthType getAuthType() {
        return AuthType.GOOGLE;
    }

    @Override
    protected void notifySessionStatus() {
        JoypleLogger.d(TAG + "notify Session status");
        Joyple.getInstance().setAuthType(getAuthType());
    }

    @Override
    public void authExpires() {
        // Overridden without calling the base class, so only the service's session is dropped
        // here, unlike the Facebook client.
        JoypleLogger.d(TAG + "authExpires()");
        JoypleGoogleService.getInstance().expires();
    }

    @Override
    public String getToken() {
        // The service's token wins; the stored one is used only when ObjectUtils.isEmpty reports
        // the service token as empty.
        String tokenFromService = JoypleGoogleService.getInstance().getIdToken();

        if (ObjectUtils.isEmpty(tokenFromService)) {
            return mGoogleAccessToken;
        } else {
            return tokenFromService;
        }
    }

    @Override
    protected String getEmail() { return ""; }

    @Override
    protected String getPwd() { return ""; }

    private static final class JoypleSingletonHolder {
        public static final AuthClientGoogle instance = new AuthClientGoogle();
    }
}
