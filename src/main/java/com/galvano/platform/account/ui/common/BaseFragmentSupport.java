package com.galvano.platform.account.ui.common;

/**
 * Fragment stack of a JoypleActivity.
 */
public interface BaseFragmentSupport {
    void addFragment(BaseFragment fragment);

    void switchFragment(BaseFragment fragment);

    boolean popFragment();
}
