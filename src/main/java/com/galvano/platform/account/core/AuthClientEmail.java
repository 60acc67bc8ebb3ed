package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Email sign-in and join with an email and a password.
 */
class AuthClientEmail extends AuthClient {
    private String mEmail = "";
    private String mPassword = "";

    private static final class AuthClientHolder {
        static final AuthClientEmail instance = new AuthClientEmail();
    }

    static AuthClientEmail getInstance() {
        return AuthClientHolder.instance;
    }

    /** The account to sign in or join with next. */
    void setAccount(String email, String password) {
        mEmail = email == null ? "" : email;
        mPassword = password == null ? "" : password;
    }

    @Override
    public void init(Activity activity, IJoypleResultCallback<AuthClient> callback) {
        callback.onResult(JoypleResult.<AuthClient>GetSuccessResult(this));
    }

    @Override
    public void setExtraData(Bundle extraData) {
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
        info.put("email", mEmail);
        return info;
    }

    @Override
    protected AuthType getAuthType() {
        return AuthType.EMAIL;
    }

    @Override
    protected void notifySessionStatus() {
        Joyple.getInstance().setAuthType(getAuthType());
        // read back by the email login view
        JoypleSharedPreferenceManager.setLoginEmail(Joyple.getContext(), mEmail);
    }

    @Override
    protected String getToken() {
        return "";
    }

    @Override
    protected String getEmail() {
        return mEmail;
    }

    @Override
    protected String getPwd() {
        return mPassword;
    }
}
