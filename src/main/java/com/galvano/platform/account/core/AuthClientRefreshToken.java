/*
 * Restores a login from the access and refresh tokens kept in shared preferences and has the
 * server reissue them. authorizeByType checks that both stored tokens exist, restores the session,
 * starts the client for the stored login type, and runs checkAccount. If that succeeds, it records
 * the EULA flag, may show the policy UI, and then calls requestAutoLogin. requestAutoLogin posts
 * to the reissue endpoint, puts the new tokens into JoypleSession and stores them through
 * storeTokenNRequestJoypleProfileInfo. authExpires and onActivityResult also forward to the client
 * for the stored login type.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.model.JoypleToken;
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
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no credentials of its own: getEmail and getPwd give empty strings, getToken gives null and
 * getAcountInfo gives a new empty map.
 */
class AuthClientRefreshToken extends AuthClient{
    private final static String TAG = JoypleUtil.GetClassTagName(AuthClientRefreshToken.class);

    /**
     * The Holder class for lazy getInstance.
     */
    private static final class AuthClientHolder{
        /**
         * authorized client instance
         */
        public static final AuthClientRefreshToken instance = new AuthClientRefreshToken();
    }

    /**
     * The holder class creates the single instance on first call, and the JVM's class
     * initialization makes that lazy and thread-safe.
     */
    public static AuthClientRefreshToken getInstance(){
        return AuthClientHolder.instance;
    }

    @Override
    public void init(Activity activity, final IJoypleResultCallback<AuthClient> callback) {
        // Needs no setup, so it reports success right away with the shared instance.
        callback.onResult(JoypleResult.GetSuccessResult(getInstance()));
    }

    @Override
    public void authorizeByType(final Activity activity, int serviceType, final IJoypleResultCallback<Void> callback){
        final String accessToken = JoypleSharedPreferenceManager.getAccessToken(activity);
        final String refreshToken = JoypleSharedPreferenceManager.getRefreshToken(activity);

        // Both tokens must be non-empty; otherwise it fails with -514 before the session or
        // network is touched.
        if(TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)){
            callback.onResult(JoypleResult.<Void>GetFailResult(-514, "CLIENT_AUTO_LOGIN_FAIL"));
            return;
        }

        // Goes through JoypleSession.setActiveSession, which writes the tokens back to
        // preferences, sets the state to OPEN and sends the open broadcast.
        JoypleSession.restoreSessionByTokenInfo(accessToken, refreshToken);

        JoypleLogger.d(TAG + "requestTokenRefresh:%s", Joyple.getInstance().getAuthType());
        //-- Initialize DeviceUtilsManager
        DeviceUtilsManager.GetInstance().initialize(activity);

        // Uses the client for the stored login type, not this one. The checkAccount call below is
        // made right after this call, not inside its callback.
        AuthClient.getInstance(Joyple.getInstance().getAuthType().getLoginType()).init(activity, new IJoypleResultCallback<AuthClient>() {
            @Override
            public void onResult(JoypleResult<AuthClient> result) {
                // On failure this callback only returns; neither background login is started.
                if(!result.isSuccess()){
                    return;
                }
                JoypleGooglePlayGame.getInstance().autoLogin(activity, new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {

                    }
                });
                AuthClient client = result.getContent();
                client.autoIdpLogin(activity, new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {

                    }
                });
            }
        });

        checkAccount(activity, Request.RequestType.AUTHORIZATION, null, new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if(!result.isSuccess()){
                    handleError(result, callback);
                    return;
                }
                JSONObject policyData = result.getContent();
                // optInt gives 0 when "policy" is missing, so a missing key counts as not allowed,
                // the same as any value other than 1.
                int isAllowedEULA = policyData.optInt("policy");
                if(isAllowedEULA == 1){
                    Joyple.getInstance().setAllowedEULA(true);
                } else {
                    Joyple.getInstance().setAllowedEULA(false);
                }

                // When the EULA is ignored, the reissue request goes out at once; otherwise it
                // waits for the policy UI.
                if(Joyple.getInstance().isIgnoreEURA()) {
                    requestAutoLogin(activity, callback);
                } else {
                    JoyplePolicyManager.GetInstance().showSelectPolicyUI(activity, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
                        @Override
                        public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                            if(!result.isSuccess()){
                                // A refused or failed policy selection is reported as -521 with
                                // the UI's message, and no reissue is requested.
                                callback.onResult(JoypleResult.GetFailResult(-521, result.getErrorMessage()));
                                return;
                            }
                            requestAutoLogin(activity, callback);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void linkService(Activity activity, IJoypleResultCallback<Void> callback){
        // Linking is not offered by this client; it always answers -500.
        callback.onResult(JoypleResult.GetFailResult(-500, "Not Supported API"));
    }

    @Override
    public void linkServiceBySnsToken(Activity activity, String sdkToken, IJoypleResultCallback<Void> callback){
        callback.onResult(JoypleResult.GetFailResult(-500, "Not Supported API"));
    }

    @Override
    public void autoIdpLogin(Activity activity, IJoypleResultCallback<Void> callback){
        // Reports success without any work; the real IdP auto login runs on the login-type client
        // in authorizeByType.
        callback.onResult(JoypleResult.<Void>GetSuccessResult());
    }

    @Override
    public void idpLogin(Activity activity, IJoypleResultCallback<Void> callback){
        callback.onResult(JoypleResult.GetFailResult(-500, "Not Supported API"));
    }

    @Override
    public void authExpires(){
        // Clears this client's state first, then also expires the client for the stored login
        // type.
        super.authExpires();
        JoypleLogger.d(TAG + "authExpires()");
        AuthClient client = AuthClient.getInstance(Joyple.getInstance().getAuthType().getLoginType());
        client.authExpires();
    }

    @Override
    protected void notifySessionStatus() {}

    @Override
    protected AuthType getAuthType() {
        return AuthType.REFRESH_TOKEN;
    }

    @Override
    protected String getEmail(){
        return "";
    }

    @Override
    protected String getPwd(){
        return "";
    }

    @Override
    public String getToken(){
        return null;
    }

    @Override
    protected Map<String, Object> getAcountInfo() {
        return new HashMap<String, Object>();
    }

    @Override
    public void setExtraData(Bundle extraData) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);

        // Passes activity results on to the login-type client, whose UI flows (for example IdP
        // sign-in) produce them.
        AuthClient client = AuthClient.getInstance(Joyple.getInstance().getAuthType().getLoginType());
        client.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Builds the request from mcc, the market code and, when the device id has changed, the old
     * id. Example: stored _localJDID "A" and current id "B" add extra_data {"old_jdid":"A"}; if
     * either id is empty or they are equal, nothing is added.
     */
    private void requestAutoLogin(final Activity activity, final IJoypleResultCallback<Void> authorizationCallback){
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("mcc", DeviceUtilsManager.GetInstance().getMcc());

        String curMarket = String.valueOf(JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(false));
        parameters.put("market", curMarket);

        String currentJdid = DeviceUtilsManager.getJoypleDeviceId(activity);
        if(!TextUtils.isEmpty(currentJdid) && !TextUtils.isEmpty(_localJDID) && !currentJdid.equals(_localJDID)){
            //-- If 기존 JDID(_localJDID)와 현재 JDID가 다를 경우 기존 JDID를 서버에 전달.
            JSONObject oldJdidInfo = new JSONObject();
            try {
                oldJdidInfo.put("old_jdid", _localJDID);
                parameters.put("extra_data", oldJdidInfo.toString());
            } catch (JSONException e) {
                // If the JSON put fails, extra_data is left out and the request still goes ahead.
                JoypleLogger.d(TAG + "JSONException = %s", e.getMessage());
            }
            JoypleLogger.d(TAG + "extra data = %s", oldJdidInfo.toString());
        }

        JoypleAccountAPI.requestAPI(JoypleAccountAPI.getAuthorizationRequest(JoypleAccountAPI.REISSUED_URI, parameters, new ObjectCallback<JoypleToken>() {
            @Override
            public void onComplete(final JoypleToken jToken, Response response) {
                // Replaces the session with the reissued pair. This sends the open broadcast, and
                // the next line sends the reissued broadcast as well.
                JoypleSession.restoreSessionByTokenInfo(jToken.getAccessToken() ,jToken.getRefreshToken());
                JoypleSession.notifySessionChanged(JoypleSession.SESSION_REISSUED_ACTION);
                JoypleLogger.d(TAG + "%s", "accessToken and refreshToken reissued");
                storeTokenNRequestJoypleProfileInfo(activity, jToken, new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        // The caller's callback only gets its result after the tokens are stored
                        // and the profile request finishes, carrying that step's result.
                        authorizationCallback.onResult(result);
                    }
                });
            }

            @Override
            public void onError(Response response) {
                // Server or network errors go through handleException, so the caller's callback
                // still gets a result.
                handleException(response, authorizationCallback);
            }
        }));
    }
}
