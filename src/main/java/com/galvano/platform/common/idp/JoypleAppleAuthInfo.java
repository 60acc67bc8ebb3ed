/*
 * Apple sign-in settings: only the type APPLE, with no provider id or secret, both returned as
 * null.
 */
package com.galvano.platform.common.idp;

import com.galvano.platform.common.core.AuthType;

public class JoypleAppleAuthInfo implements IIdpAuthInfo {

    public JoypleAppleAuthInfo() {
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.APPLE;
    }

    @Override
    public String getAuthProviderId() {
        return null;
    }

    @Override
    public String getAuthProviderSecret() {
        return null;
    }
}
