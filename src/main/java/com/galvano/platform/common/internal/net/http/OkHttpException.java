/*
 * Checked exception that carries an integer error code beside its message; the no-argument
 * constructor leaves the code at 0.
 */
package com.galvano.platform.common.internal.net.http;

public class OkHttpException extends Exception {
    private static final long serialVersionUID = 1L;

    private int mErrorCode;

    OkHttpException() {
        super();
    }

    OkHttpException(int code, String detailMessage) {
        super(detailMessage);
        mErrorCode = code;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
