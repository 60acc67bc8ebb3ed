package com.galvano.platform.account.net;

/**
 * Account API paths used through the net package; resolved like JoypleAccountAPI's.
 */
public class JoypleApp {
    public static final String EMAIL_CHANGE_URI = "/user/email/change";
    public static final String PROFILE_IMG_CHANGE_URI = "/user/profile/image";
}
