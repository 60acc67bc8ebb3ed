package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.utils.DeviceUtilsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Guest sign-in: the account of this device, known by its device id.
 */
class AuthClientGuest extends AuthClient {

    private static final class AuthClientHolder {
        static final AuthClientGuest instance = new AuthClientGuest();
    }

    static AuthClientGuest getInstance() {
        return AuthClientHolder.instance;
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
        info.put("id", DeviceUtilsManager.getJoypleDeviceId(Joyple.getContext()));
        return info;
    }

    @Override
    protected AuthType getAuthType() {
        return AuthType.GUEST;
    }

    @Override
    protected void notifySessionStatus() {
        Joyple.getInstance().setAuthType(getAuthType());
    }

    @Override
    protected String getToken() {
        return "";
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
