package com.galvano.platform.account.core;

/**
 * The email-account operations of Joyple.managementEmailAccount, one per account.api.Profile request.
 */
public enum EmailOperationType {
    EMAIL_REGISTER,
    EMAIL_CHECK_EXIST,
    EMAIL_EDIT,
    EMAIL_SEND_AUTH,
    PASSWORD_CHECK,
    PASSWORD_EDIT,
    PASSWORD_FIND
}
