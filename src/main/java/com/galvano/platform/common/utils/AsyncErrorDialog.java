package com.galvano.platform.common.utils;

import android.app.Activity;

import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.internal.JoypleDialog;

/**
 * An error message in a JoypleDialog with one confirm button. May be shown from any thread; it
 * appears on the UI thread.
 */
public class AsyncErrorDialog {

    private final Activity mActivity;
    private final String mMessage;

    public AsyncErrorDialog(Activity activity) {
        this(activity, null);
    }

    public AsyncErrorDialog(Activity activity, String message) {
        mActivity = activity;
        mMessage = message;
    }

    public void show() {
        show(mMessage, null);
    }

    /**
     * Without a message of its own the common error text is shown; the code goes below it.
     */
    public void show(int errorCode) {
        String message = ObjectUtils.isEmpty(mMessage)
                ? LanguageDataAdapter.GetInstance().getLocalizeString("ui_main_default_error") : mMessage;
        show(message, "(" + errorCode + ")");
    }

    private void show(final String message, final String subMessage) {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new JoypleDialog.Builder(mActivity)
                        .setMainContent(message)
                        .setSubContent(subMessage)
                        .create()
                        .show();
            }
        });
    }
}
