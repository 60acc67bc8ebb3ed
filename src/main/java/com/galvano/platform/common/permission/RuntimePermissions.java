package com.galvano.platform.common.permission;

import java.util.Arrays;
import java.util.List;

/**
 * A runtime permission by its simple name, the part after "android.permission." (CAMERA for
 * android.permission.CAMERA), with the status it was found in.
 */
public class RuntimePermissions {
    private static final String PREFIX = "android.permission.";
    /** The simple names the helper asks for; the manifest declares each. */
    private static final List<String> SUPPORTED = Arrays.asList("CAMERA", "RECORD_AUDIO", "READ_PHONE_STATE", "POST_NOTIFICATIONS");

    private final String mSimplePermissionName;
    private final PermissionStatus mStatus;

    RuntimePermissions(String simplePermissionName, PermissionStatus status) {
        mSimplePermissionName = simplePermissionName;
        mStatus = status;
    }

    public String getSimplePermissionName() {
        return mSimplePermissionName;
    }

    public PermissionStatus getStatus() {
        return mStatus;
    }

    static boolean IsSupported(String simplePermissionName) {
        return SUPPORTED.contains(simplePermissionName);
    }

    static String GetPermissionName(String simplePermissionName) {
        return PREFIX + simplePermissionName;
    }
}
