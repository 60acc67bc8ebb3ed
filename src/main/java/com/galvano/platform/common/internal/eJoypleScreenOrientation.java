package com.galvano.platform.common.internal;

/**
 * A web view's screen orientation as the server gives it (0 auto, 1 portrait, 2 landscape).
 */
public enum eJoypleScreenOrientation {
    AUTO(0),
    PORTRAIT(1),
    LANDSCAPE(2);

    private final int mValue;

    eJoypleScreenOrientation(int value) {
        mValue = value;
    }

    /**
     * AUTO for an unknown value.
     */
    public static eJoypleScreenOrientation FindByJoypleScreenValue(int value) {
        for (eJoypleScreenOrientation orientation : values()) {
            if (orientation.mValue == value) {
                return orientation;
            }
        }
        return AUTO;
    }
}
