/*
 * Facebook sign-in settings: the app id given to the constructor is reported as the provider id,
 * and the secret is always null.
 */
package com.galvano.platform.common.idp;

import com.galvano.platform.common.core.AuthType;

public class JoypleFacebookAuthInfo implements IIdpAuthInfo {
    private final String mAppId;

    public JoypleFacebookAuthInfo(String appId) {
        mAppId = appId;
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.FACEBOOK;
    }

    @Override
    public String getAuthProviderId() {
        return mAppId;
    }

    @Override
    public String getAuthProviderSecret() {
        return null;
    }
}
