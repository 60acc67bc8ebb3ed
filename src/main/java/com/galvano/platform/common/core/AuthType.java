package com.galvano.platform.common.core;

/**
 * Sign-in types; the code is the server's login_type.
 */
public enum AuthType {
    GUEST(1),
    FACEBOOK(2),
    EMAIL(3),
    GOOGLE(4),
    APPLE(5),
    VTC(6),
    KAKAO(7),
    REFRESH_TOKEN(99);

    private final int mLoginType;

    AuthType(int loginType) {
        mLoginType = loginType;
    }

    public int getLoginType() {
        return mLoginType;
    }

    /**
     * Null for an unknown code.
     */
    public static AuthType valueOf(int loginType) {
        for (AuthType type : values()) {
            if (type.mLoginType == loginType) {
                return type;
            }
        }
        return null;
    }

    /**
     * The codes the account screens list, in their order.
     */
    public static int[] getJoypleUIAuthCode() {
        return new int[]{GOOGLE.mLoginType, FACEBOOK.mLoginType, APPLE.mLoginType, VTC.mLoginType, EMAIL.mLoginType};
    }
}
