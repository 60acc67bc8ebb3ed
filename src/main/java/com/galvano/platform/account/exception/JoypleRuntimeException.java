/*
 * Unchecked account exception that carries only a message, with no error code.
 */
package com.galvano.platform.account.exception;

public class JoypleRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JoypleRuntimeException(String message) {
        super(message);
    }
}
