/*
 * Wraps a push payload Bundle and answers what the notification handler asks: whether to show it,
 * what title, body and image URL to use, which icons, and which launch intent. Bundle values are
 * read on every getter call. Only the icon names are read once, from shared preferences, in the
 * constructor. Every getter except isAvailable reads mBundle directly, so callers check
 * isAvailable first.
 */
package com.galvano.platform.message.model;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;

public class JoyplePushMessage {
    public static final String DISPLAY_TYPE_TAG = "display_type";
    public static final String DISABLE_JOYPLE_PUSH_TAG = "disableJoyplePush";

    public static final String MESSAGE_TAG = "body";
    public static final String MESSAGE_GCM_TAG = "msg";
    public static final String TITLE_TAG = "title";
    public static final String CAPTION_TAG = "img";

    private Context mContext;
    private Bundle mBundle;

    /**
     * These are drawable resource names. An empty name, or one with no matching drawable, falls
     * back to the application's own icon.
     */
    private String mSmallIcon = "";
    private String mLargeIcon = "";

    public JoyplePushMessage(Context context, Bundle bundle) {
        mContext = context;
        mBundle = bundle;

        if (mBundle != null) {
            JoypleLogger.d("[JoyplePushMessage] " + mBundle.toString());
        }

        mSmallIcon = JoypleSharedPreferenceManager.getNotificationSmallIconName(mContext);
        mLargeIcon = JoypleSharedPreferenceManager.getNotificationLargeIconName(mContext);
    }

    /**
     * The current milliseconds are truncated to an int. The value changes every millisecond and
     * can be negative after truncation, so posts made in different milliseconds get different ids.
     */
    public int getNotificationId() {
        return (int)System.currentTimeMillis();
    }

    /**
     * This returns false only for the string "2" or the integer 2. A missing key or any other
     * value returns true.
     */
    public boolean isShowForground() {
        Object displayType = mBundle.get(DISPLAY_TYPE_TAG);

        if(displayType instanceof String)
            return !(displayType.equals("2"));
        else if(displayType instanceof Integer)
            return !(displayType.equals(2));

        return true;
    }

    public boolean disableJoyplePush() {
        Object disablePush = mBundle.get(DISABLE_JOYPLE_PUSH_TAG);

        // Only the exact string "true" disables the push. A non-string value under this key leaves
        // it enabled.
        if(disablePush instanceof String)
            return disablePush.equals("true");

        return false;
    }

    public String getTitle() {
        return mBundle.getString(TITLE_TAG, "");
    }

    /**
     * When "body" is missing or empty, this falls back to "msg". For example, a bundle holding
     * only msg="Hi" returns "Hi".
     */
    public String getContent() {
        String content = mBundle.getString(MESSAGE_TAG, "");

        if(TextUtils.isEmpty(content)) {
            content = mBundle.getString(MESSAGE_GCM_TAG, "");
        }

        return content;
    }

    public String getCaptionUrl() {
        return mBundle.getString(CAPTION_TAG, "");
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one PendingIntent.
     * CLEAR_TOP brings an existing launch activity forward instead of stacking a new one on top.
     */
    public PendingIntent getAppPendingIntent() {
        Intent appIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName() );
        appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return PendingIntent.getActivity(mContext, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public int getSmallIconResId() {
        if(TextUtils.isEmpty(mSmallIcon)) {
            return mContext.getApplicationInfo().icon;
        }

        // getIdentifier returns 0 when no drawable has that name, and that case falls back to the
        // application icon.
        int resourceId = mContext.getResources().getIdentifier(mSmallIcon, "drawable", mContext.getPackageName());

        return resourceId > 0 ? resourceId : mContext.getApplicationInfo().icon;
    }

    public int getLargeIconResId() {
        if(TextUtils.isEmpty(mLargeIcon)) {
            return mContext.getApplicationInfo().icon;
        }

        int resourceId = mContext.getResources().getIdentifier(mLargeIcon, "drawable", mContext.getPackageName());
        return resourceId > 0 ? resourceId : mContext.getApplicationInfo().icon;
    }

    public boolean isAvailable() {
        return mBundle != null;
    }
}
