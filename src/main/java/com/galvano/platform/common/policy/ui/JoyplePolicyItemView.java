/*
 * Binds one JoyplePolicyInfo to an inflated row. The check box starts from the info's agreement,
 * and each change writes back into the info and tells the manager. The link opens the policy's URL
 * in whatever app handles it and is hidden when there is none.
 */
package com.galvano.platform.common.policy.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;

/**
 * One policy row: a check box with the policy's comment and a link to its page. The check is the
 * user's agreement, written into the policy info.
 */
public class JoyplePolicyItemView extends LinearLayout {

    private JoyplePolicyInfo mPolicyInfo;
    private final CheckBox mCheckBox;
    private final TextView mLinkText;

    public JoyplePolicyItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(JR.layout("joyple_policy_item"), this, true);
        mCheckBox = (CheckBox) findViewById(JR.id("joyple_policy_item_check"));
        mLinkText = (TextView) findViewById(JR.id("joyple_policy_item_link"));
    }

    public void setPolicyInfo(final JoyplePolicyUIManager manager, final JoyplePolicyInfo info) {
        mPolicyInfo = info;
        mCheckBox.setText(info.getHtmlComment());
        // The state is set before the listener is attached, so loading the stored agreement
        // neither rewrites the info nor notifies the manager.
        mCheckBox.setChecked(info.isAgreePolicy());
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                info.setIsAgreePolicy(isChecked);
                manager.notifyCheckChanged();
            }
        });

        // A row without a URL returns early, with its link hidden and no click handler.
        if (TextUtils.isEmpty(info.getUrl())) {
            mLinkText.setVisibility(View.GONE);
            return;
        }
        mLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failure to start a viewer, e.g. no app for the URL, is swallowed, so the click
                // then does nothing.
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getUrl())));
                } catch (Exception ignored) {
                }
            }
        });
    }

    JoyplePolicyInfo getPolicyInfo() {
        return mPolicyInfo;
    }

    /**
     * A change made here fires the listener, so the info and the manager are updated just as for a
     * user's tap.
     */
    void setChecked(boolean checked) {
        mCheckBox.setChecked(checked);
    }
}
