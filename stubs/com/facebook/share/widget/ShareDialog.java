/*
 * Stand-in for the Facebook SDK's ShareDialog (facebook-share), which can't be had here: the
 * stand-in screen shows the link, and the person posts it or cancels.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;
import com.galvano.stub.signin.StandInScreen;

public final class ShareDialog {
    private final Activity mActivity;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    public void show(ShareLinkContent content) {
        mActivity.startActivity(StandInScreen.intent(mActivity, "Facebook share (stand-in)",
                String.valueOf(content.getContentUrl()), null)
                .putExtra(StandInScreen.EXTRA_OK, "Post"));
    }
}
