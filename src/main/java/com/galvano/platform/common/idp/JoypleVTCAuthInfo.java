/*
 * VTC sign-in settings: a client id and client secret, fixed at construction, are reported as the
 * provider id and secret with type VTC; neither is checked for null.
 */
package com.galvano.platform.common.idp;

import com.galvano.platform.common.core.AuthType;

public class JoypleVTCAuthInfo implements IIdpAuthInfo {
    private final String mClientId;
    private final String mClientSecret;

    public JoypleVTCAuthInfo(String clientId, String clientSecret) {
        mClientId = clientId;
        mClientSecret = clientSecret;
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.VTC;
    }

    @Override
    public String getAuthProviderId() {
        return mClientId;
    }

    @Override
    public String getAuthProviderSecret() {
        return mClientSecret;
    }
}
