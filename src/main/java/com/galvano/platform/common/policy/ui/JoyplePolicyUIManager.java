package com.galvano.platform.common.policy.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the policy rows of the policy screen and tells the screen whether every required policy
 * is checked.
 */
public class JoyplePolicyUIManager {

    public interface MainView {
        void notifyRequiredClickwrap(boolean allRequiredChecked);
    }

    private final MainView mMainView;
    private final List<JoyplePolicyItemView> mItemViews = new ArrayList<JoyplePolicyItemView>();
    private int mTotalRequired = 0;

    public JoyplePolicyUIManager(MainView mainView) {
        mMainView = mainView;
    }

    public void addIemView(JoyplePolicyItemView itemView) {
        mItemViews.add(itemView);
    }

    public void addTotalRequired() {
        mTotalRequired++;
    }

    /**
     * "Agree to all": checks every row.
     */
    public void allCheckedClickwrap() {
        for (JoyplePolicyItemView itemView : mItemViews) {
            itemView.setChecked(true);
        }
        notifyCheckChanged();
    }

    /**
     * Called by a row when its check changes.
     */
    void notifyCheckChanged() {
        int checkedRequired = 0;
        for (JoyplePolicyItemView itemView : mItemViews) {
            if (itemView.getPolicyInfo().isRequired() && itemView.getPolicyInfo().isAgreePolicy()) {
                checkedRequired++;
            }
        }
        mMainView.notifyRequiredClickwrap(checkedRequired == mTotalRequired);
    }
}
