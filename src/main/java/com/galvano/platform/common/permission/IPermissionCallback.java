package com.galvano.platform.common.permission;

/**
 * The outcome of one permission request: the overall status, each permission asked for with its
 * own status, and the error when the request could not be made (else null).
 */
public interface IPermissionCallback {
    void callback(PermissionStatus status, RuntimePermissions[] runtimePermissions, JoyplePermissionException error);
}
