package com.galvano.platform.account.ui.common;

/**
 * What the hosting activity does for its fragments: navigation, the main panel's visibility and a
 * one-at-a-time lock for buttons that start work.
 */
public interface FragmentAware {
    void fragmentOnStart(BaseFragment fragment);

    void fragmentSwitch(BaseFragment fragment);

    void fragmentPushBack();

    void fragmentFinish(BaseFragment fragment);

    void setMainVisibility(int visibility);

    /**
     * False while another action holds the lock.
     */
    boolean flagStartSync();

    void flagEndSync();
}
