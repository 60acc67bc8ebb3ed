package com.galvano.platform.common.permission;

public class JoyplePermissionException extends Exception {
    /** The name is not one of the simple permission names the helper supports (RuntimePermissions). */
    public static final int UNSUPPORTED_PERMISSION = -601;

    private final int mErrorCode;

    public JoyplePermissionException(int errorCode, String errorMessage) {
        super(errorMessage);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
