package com.galvano.platform.common.permission;

public enum PermissionStatus {
    GRANTED,
    /** Denied; the system dialog may be shown again. */
    DENIED,
    /** Denied for good ("don't ask again"): only the app's settings page can grant it now. */
    DENIED_FOREVER
}
