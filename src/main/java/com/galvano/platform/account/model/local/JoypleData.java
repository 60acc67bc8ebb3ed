/*
 * Process-wide holder for the current profile; setProfile stores it and clear drops it.
 */
package com.galvano.platform.account.model.local;

import com.galvano.platform.account.model.JoypleProfile;

/**
 * The signed-in user's data kept in memory.
 */
public class JoypleData {
    /**
     * Null until setProfile runs and again after clear, so callers must handle null.
     */
    private JoypleProfile mProfile;

    /**
     * Nested holder class: the instance is created on the first getInstance call.
     */
    private static final class JoypleDataHolder {
        static final JoypleData INSTANCE = new JoypleData();
    }

    public static JoypleData getInstance() {
        return JoypleDataHolder.INSTANCE;
    }

    public JoypleProfile getProfile() {
        return mProfile;
    }

    public void setProfile(JoypleProfile profile) {
        mProfile = profile;
    }

    public void clear() {
        mProfile = null;
    }
}
