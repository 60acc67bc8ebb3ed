/*
 * Signs users in through the GoPlay SDK, then checks or links that identity with the Joyple
 * account service, as a singleton AuthClient. init loads the VTC client ID and secret from the
 * configured auth provider, checks that VTC is enabled in the game info, and creates and
 * initializes a VTCManager. idpLogin runs init and then a VTCManager login, storing the session's
 * access token and user ID. authorizeByType and linkService build on idpLogin and send those
 * values, through getAcountInfo, to checkAccount or thirdPartyAccountLink.
 */
package com.galvano.platform.idp.vtc;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.goplay.gamesdk.models.GoPlaySession;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AuthClientVTC extends AuthClient {
    private static final String TAG = JoypleUtil.GetClassTagName(AuthClientVTC.class);
    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and class
     * initialization makes it a single instance across threads.
     */
    private static final class AuthClientHolder {
        public static final AuthClientVTC instance = new AuthClientVTC();
    }

    public static AuthClientVTC getInstance() {
        return AuthClientHolder.instance;
    }

    private VTCManager mVTCManager;
    /**
     * Set only after credentials are loaded and VTC is enabled, so a failed init is tried again on
     * the next call; once it is set, later calls report success without touching the SDK.
     */
    private boolean mbIsInit = false;
    /**
     * Loaded from the VTC provider by the first init that finds either value empty, and kept
     * afterwards even if the enabled check then fails.
     */
    private String mClientId;
    private String mClientSecret;
    /**
     * Both come from the GoPlay session in idpLogin and are sent by getAcountInfo; they stay null
     * until a login succeeds.
     */
    private String mVTCAccessToken;
    private String mVTCUserId;

    @Override
    public void init(Activity activity, IJoypleResultCallback<AuthClient> resultCallback) {
        if(mbIsInit){
            resultCallback.onResult(JoypleResult.GetSuccessResult(this));
            return;
        }

        // A missing provider fails with -500 before the enabled check, so a configuration error is
        // reported ahead of -699.
        if(TextUtils.isEmpty(mClientId) || TextUtils.isEmpty(mClientSecret)){
            IIdpAuthInfo vtc = Joyple.getInstance().getAuthProvider(AuthType.VTC);
            if(vtc == null){
                resultCallback.onResult(JoypleResult.GetFailResult(-500, "VTC authorization setting error."));
                return;
            }
            mClientId = vtc.getAuthProviderId();
            mClientSecret = vtc.getAuthProviderSecret();
        }

        // When VTC is disabled the call fails with -699 and no VTCManager is created, so
        // mVTCManager stays null on this path.
        if(!JoypleGameInfoManager.GetInstance().getVTCEnabled()){
            resultCallback.onResult(JoypleResult.GetFailResult(-699, "VTC Auth unabled!!"));
            return;
        }

        mbIsInit = true;

        mVTCManager = new VTCManager();

        JoypleLogger.d(TAG + "VTC ClientId : " + mClientId);
        // The SDK is initialized before success is reported, so idpLogin can call
        // mVTCManager.login as soon as init's callback runs.
        mVTCManager.init(activity, mClientId, mClientSecret);

        resultCallback.onResult(JoypleResult.GetSuccessResult(this));
    }

    @Override
    public void setExtraData(Bundle extraData) {
    }

    /**
     * After the GoPlay login, checkAccount is sent the VTC id and token. A returned "policy" of 1
     * sets the EULA as allowed; any other value, including a missing field that optInt reads as 0,
     * sets it as not allowed. Unless the EULA is ignored, the policy selection UI runs before
     * joypleAuthorize, and a failure there expires the session and returns -521 with the policy
     * error message.
     */
    @Override
    protected void authorizeByType(final Activity activity, final int accountType, final IJoypleResultCallback<Void> resultCallback) {
        // Stored before the asynchronous login starts, so it is already set when the account check
        // and authorization run.
        _serviceType = accountType;
        idpLogin(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    resultCallback.onResult(result);
                    return;
                }

                checkAccount(activity, Request.RequestType.COMMON, getAcountInfo(), new IJoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> result) {
                        // Errors from checkAccount go through handleError, while idpLogin failures
                        // reach the caller unchanged.
                        if (!result.isSuccess()) {
                            handleError(result, resultCallback);
                            return;
                        }

                        final JSONObject dataObject = result.getContent();
                        int policy = dataObject.optInt("policy");

                        if (policy == 1) {
                            Joyple.getInstance().setAllowedEULA(true);
                        } else {
                            Joyple.getInstance().setAllowedEULA(false);
                        }

                        if (Joyple.getInstance().isIgnoreEURA()) {
                            joypleAuthorize(activity, resultCallback);
                        } else {
                            JoyplePolicyManager.GetInstance().showSelectPolicyUI(activity,
                                    new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
                                        @Override
                                        public void onResult(JoypleResult<List<JoyplePolicyInfo>> policyResult) {
                                            if (!policyResult.isSuccess()) {
                                                doExpiresSession();
                                                resultCallback.onResult(JoypleResult.GetFailResult(-521, policyResult.getErrorMessage()));
                                                return;
                                            }

                                            joypleAuthorize(activity, resultCallback);
                                        }
                                    });
                        }
                    }
                });
            }
        });
    }

    @Override
    public void linkService(final Activity activity, final IJoypleResultCallback<Void> resultCallback) {
        // third-party account link
        _serviceType = 3;

        // Linking reuses idpLogin, so init and the GoPlay login run first; only the link request's
        // result reaches the caller.
        idpLogin(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    resultCallback.onResult(result);
                    return;
                }

                thirdPartyAccountLink(activity, getAcountInfo(), new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        resultCallback.onResult(result);
                    }
                });
            }
        });
    }


    @Override
    public void linkServiceBySnsToken(Activity activity, String snsToken, IJoypleResultCallback<Void> resultCallback) {
        // VTC does not link from an SNS token, so callers always get -500.
        resultCallback.onResult(JoypleResult.GetFailResult(-500, "Not Supported API"));
    }

    @Override
    public void autoIdpLogin(final Activity activity, IJoypleResultCallback<Void> resultCallback) {

        // Reports success without calling the SDK, so this path loads no token or user ID.
        resultCallback.onResult(JoypleResult.GetSuccessResult());
    }

    @Override
    public void idpLogin(final Activity activity, final IJoypleResultCallback<Void> resultCallback) {
        // init's error code and message are copied into a new result because the two callbacks
        // have different content types.
        init(activity, new IJoypleResultCallback<AuthClient>() {
            @Override
            public void onResult(JoypleResult<AuthClient> result) {
                if(!result.isSuccess()){
                    resultCallback.onResult(JoypleResult.GetFailResult(result.getErrorCode(),result.getErrorMessage()));
                    return;
                }

                mVTCManager.login(activity, new IJoypleResultCallback<GoPlaySession>() {
                    @Override
                    public void onResult(JoypleResult<GoPlaySession> result) {
                        if(!result.isSuccess()){
                            resultCallback.onResult(JoypleResult.GetFailResult(result.getErrorCode(),result.getErrorMessage()));
                            return;
                        }

                        // The user ID is converted with String.valueOf so the request map holds it
                        // as text.
                        mVTCAccessToken = result.getContent().accessToken;
                        mVTCUserId = String.valueOf(result.getContent().userId);

                        resultCallback.onResult(JoypleResult.GetSuccessResult());
                    }
                });
            }
        });
    }

    @Override
    protected void authExpires() {
        // The base expiry runs first; the GoPlay session is logged out only if an init call got
        // far enough to create the manager.
        super.authExpires();

        if(mVTCManager != null){
            mVTCManager.logOut();
        }
    }


    @Override
    protected Map<String, Object> getAcountInfo() {
        HashMap<String, Object> params = new HashMap<>();

        params.put("login_type", getAuthType().getLoginType());
        params.put("id", mVTCUserId);
        params.put("sns_access_token", getToken());

        return params;
    }

    @Override
    protected String getToken() {
        return mVTCAccessToken;
    }

    @Override
    protected AuthType getAuthType() {
        return AuthType.VTC;
    }

    @Override
    protected void notifySessionStatus() {
        Joyple.getInstance().setAuthType(getAuthType());
    }

    /**
     * VTC sign-in uses no email or password, so both getters return empty strings.
     */
    @Override
    protected String getEmail() {
        return "";
    }

    @Override
    protected String getPwd() {
        return "";
    }
}
