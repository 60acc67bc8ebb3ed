package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Kakao sign-in with the token and player id the game got from Kakao.
 */
class AuthClientKakao extends AuthClient {
    private String mKakaoToken = "";
    private String mKakaoPlayerId = "";

    private static final class AuthClientHolder {
        static final AuthClientKakao instance = new AuthClientKakao();
    }

    static AuthClientKakao getInstance() {
        return AuthClientHolder.instance;
    }

    void setAccount(String kakaoToken, String kakaoPlayerId) {
        mKakaoToken = kakaoToken == null ? "" : kakaoToken;
        mKakaoPlayerId = kakaoPlayerId == null ? "" : kakaoPlayerId;
    }

    @Override
    public void init(Activity activity, IJoypleResultCallback<AuthClient> callback) {
        callback.onResult(JoypleResult.<AuthClient>GetSuccessResult(this));
    }

    @Override
    public void setExtraData(Bundle extraData) {
        mKakaoToken = extraData.getString("sns_access_token", "");
    }

    @Override
    protected void authorizeByType(Activity activity, int serviceType, IJoypleResultCallback<Void> callback) {
        _serviceType = serviceType;
        authorizeWithPolicy(activity, callback);
    }

    @Override
    public void linkService(Activity activity, IJoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.<Void>GetFailResult(-500, "Not Supported API"));
    }

    @Override
    public void linkServiceBySnsToken(Activity activity, String snsToken, IJoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.<Void>GetFailResult(-500, "Not Supported API"));
    }

    @Override
    public void autoIdpLogin(Activity activity, IJoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.<Void>GetSuccessResult());
    }

    @Override
    public void idpLogin(Activity activity, IJoypleResultCallback<Void> callback) {
        callback.onResult(JoypleResult.<Void>GetSuccessResult());
    }

    @Override
    protected Map<String, Object> getAcountInfo() {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("login_type", getAuthType().getLoginType());
        info.put("id", mKakaoPlayerId);
        info.put("sns_access_token", mKakaoToken);
        return info;
    }

    @Override
    protected AuthType getAuthType() {
        return AuthType.KAKAO;
    }

    @Override
    protected void notifySessionStatus() {
        Joyple.getInstance().setAuthType(getAuthType());
        JoypleGameInfoManager.GetInstance().setKakaoPlayerId(mKakaoPlayerId);
    }

    @Override
    protected String getToken() {
        return mKakaoToken;
    }

    @Override
    protected String getEmail() {
        return "";
    }

    @Override
    protected String getPwd() {
        return "";
    }
}
