/*
 * Holds a token and player id set by setAccount, or only the token through setExtraData, and puts
 * both into the account info used by the account check and the sign-in request. Because the token
 * is in that map, joypleAuthorize does not add it a second time. After success the player id is
 * handed to JoypleGameInfoManager.
 */
package com.galvano.platform.account.core;

import android.os.Bundle;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.AuthType;

import java.util.HashMap;
import java.util.Map;

/**
 * Kakao sign-in with the token and player id the game got from Kakao.
 */
class AuthClientKakao extends AuthClientLocal {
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
    public void setExtraData(Bundle extraData) {
        // Only the token changes here; the player id from the last setAccount is kept, and a
        // missing key gives "".
        mKakaoToken = extraData.getString("sns_access_token", "");
    }

    @Override
    protected Map<String, Object> getAcountInfo() {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("login_type", getAuthType().getLoginType());
        info.put("id", mKakaoPlayerId);
        // Since the token is already in this map, joypleAuthorize skips adding getToken's value.
        info.put("sns_access_token", mKakaoToken);
        return info;
    }

    @Override
    protected AuthType getAuthType() {
        return AuthType.KAKAO;
    }

    @Override
    protected void notifySessionStatus() {
        super.notifySessionStatus();
        // Runs after the base hook, which stores the sign-in type.
        JoypleGameInfoManager.GetInstance().setKakaoPlayerId(mKakaoPlayerId);
    }

    @Override
    protected String getToken() {
        return mKakaoToken;
    }
}
