/*
 * Builds the account info from this device's id, read through the application context each time it
 * is built. Everything else comes from AuthClientLocal, so no credentials or token are sent.
 */
package com.galvano.platform.account.core;


import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.utils.DeviceUtilsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Guest sign-in: the account of this device, known by its device id.
 */
class AuthClientGuest extends AuthClientLocal {

    private static final class AuthClientHolder {
        static final AuthClientGuest instance = new AuthClientGuest();
    }

    static AuthClientGuest getInstance() {
        return AuthClientHolder.instance;
    }

    @Override
    protected Map<String, Object> getAcountInfo() {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("login_type", getAuthType().getLoginType());
        // Joyple.getContext() is null before Joyple.initialize, so initialize must run first.
        info.put("id", DeviceUtilsManager.getJoypleDeviceId(Joyple.getContext()));
        return info;
    }

    @Override
    protected AuthType getAuthType() {
        return AuthType.GUEST;
    }
}
