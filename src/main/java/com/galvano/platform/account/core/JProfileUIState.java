package com.galvano.platform.account.core;

/**
 * How the profile (account setting) screen ended: a state code and its data.
 */
public class JProfileUIState {
    private final int mUiStateType;
    private final Object mUiStateData;

    public JProfileUIState(int uiStateType, Object uiStateData) {
        mUiStateType = uiStateType;
        mUiStateData = uiStateData;
    }

    public int getUiStateType() {
        return mUiStateType;
    }

    public Object getUiStateData() {
        return mUiStateData;
    }
}
