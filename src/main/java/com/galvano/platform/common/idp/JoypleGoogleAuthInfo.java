/*
 * Google sign-in settings: the server client id given to the constructor is reported as the
 * provider id, and getAuthProviderSecret always returns null.
 */
package com.galvano.platform.common.idp;

import com.galvano.platform.common.core.AuthType;

public class JoypleGoogleAuthInfo implements IIdpAuthInfo {
    private final String mServerClientId;

    public JoypleGoogleAuthInfo(String serverClientId) {
        mServerClientId = serverClientId;
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.GOOGLE;
    }

    @Override
    public String getAuthProviderId() {
        return mServerClientId;
    }

    @Override
    public String getAuthProviderSecret() {
        return null;
    }
}
