/*
 * Holds the email and password set by setAccount and feeds them to the shared sign-in path: the
 * email goes into the account check and as "uid", the password only as "sns_key" in
 * joypleAuthorize. After a successful sign-in or link it also stores the email for the login
 * screen.
 */
package com.galvano.platform.account.core;


import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Email sign-in and join with an email and a password.
 */
class AuthClientEmail extends AuthClientLocal {
    /**
     * Both start empty and are never null; the values stay on the shared instance until the next
     * setAccount.
     */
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
        // Null becomes "" so getAcountInfo and the getters never hand out null.
        mEmail = email == null ? "" : email;
        mPassword = password == null ? "" : password;
    }

    @Override
    protected Map<String, Object> getAcountInfo() {
        Map<String, Object> info = new HashMap<String, Object>();
        // The password is not part of the account check; it reaches the server only in the sign-in
        // request.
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
        super.notifySessionStatus();
        // read back by the email login view
        JoypleSharedPreferenceManager.setLoginEmail(Joyple.getContext(), mEmail);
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
