package com.galvano.platform.common.idp;

import com.galvano.platform.common.core.AuthType;

/**
 * A sign-in provider's settings that the game passes at start.
 */
public interface IIdpAuthInfo {
    AuthType getAuthType();

    String getAuthProviderId();

    String getAuthProviderSecret();
}
