/*
 * Contract for exceptions that report a numeric error code with their message.
 */
package com.galvano.platform.account.exception;

public interface JoypleAbstractException {
    int getErrorCode();

    String getMessage();
}
