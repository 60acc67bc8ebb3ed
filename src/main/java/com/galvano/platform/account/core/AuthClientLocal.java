/*
 * Base for clients with no provider SDK step. init reports this client at once, both provider
 * login steps succeed immediately, and authorizeByType stores the service type and runs
 * authorizeWithPolicy. Both link calls fail with -500 "Not Supported API". The credential getters
 * return "", which joypleAuthorize leaves out of the request, so a subclass overrides only the
 * ones it uses.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;

/**
 * What the sign-ins without an identity provider's SDK share (guest, email, Kakao): init and the
 * provider's own login succeed at once, authorizing goes straight to the server with the policy
 * step, and linking is not supported.
 */
abstract class AuthClientLocal extends AuthClient {

    @Override
    public void init(Activity activity, IJoypleResultCallback<AuthClient> callback) {
        callback.onResult(JoypleResult.<AuthClient>GetSuccessResult(this));
    }

    @Override
    public void setExtraData(Bundle extraData) {
    }

    @Override
    protected void authorizeByType(Activity activity, int serviceType, IJoypleResultCallback<Void> callback) {
        // Must be set before authorizeWithPolicy, whose chain ends in joypleAuthorize sending
        // service_type.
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
    protected void notifySessionStatus() {
        // Stores the type as the last sign-in type; Joyple.setAuthType also sets the guest flag
        // when it is GUEST.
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
