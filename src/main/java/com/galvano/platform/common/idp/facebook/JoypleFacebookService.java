/*
 * Wraps an optional Facebook module behind a singleton. Each call first obtains the helper through
 * getFacebookHelper, which keeps trying to load the implementation by reflection until one load
 * succeeds. Login calls report a -500 failure when the module is absent, expires and
 * onActivityResult do nothing, and the getters return empty strings.
 */
package com.galvano.platform.common.idp.facebook;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Facebook login for AuthClientFacebook. The Facebook module (IFacebookHelper) is loaded by name,
 * so a build without it fails the login with -500 instead of missing a class.
 */
public class JoypleFacebookService {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleFacebookService.class);
    /**
     * Must match the implementation's fully qualified class name; if it differs, every call takes
     * the module-missing path.
     */
    private static final String FACEBOOK_HELPER = "com.galvano.platform.idp.facebook.FacebookImpl";

    private IFacebookHelper mHelper;

    private static final class JoypleFacebookServiceHolder {
        private static final JoypleFacebookService INSTANCE = new JoypleFacebookService();
    }

    public static JoypleFacebookService getInstance() {
        return JoypleFacebookServiceHolder.INSTANCE;
    }

    /**
     * The helper, created on first use; null when the Facebook module is not in the build.
     */
    public synchronized IFacebookHelper getFacebookHelper() {
        if (mHelper == null) {
            try {
                // Needs a public no-argument constructor; any failure, a failed cast included, is
                // logged and leaves mHelper null, so the next call tries again.
                mHelper = (IFacebookHelper) Class.forName(FACEBOOK_HELPER).newInstance();
            } catch (Exception e) {
                JoypleLogger.e(TAG + "Facebook module not found : " + e);
            }
        }
        return mHelper;
    }

    public void init(Activity activity, IJoypleResultCallback<Void> callback) {
        IFacebookHelper helper = getFacebookHelper();
        if (helper == null) {
            // The callback runs synchronously on the caller's thread, before init returns.
            callback.onResult(JoypleResult.<Void>GetFailResult(-500, "Facebook module not found."));
            return;
        }
        helper.init(activity, callback);
    }

    public void autoLogin(Activity activity, IJoypleResultCallback<Void> callback) {
        IFacebookHelper helper = getFacebookHelper();
        if (helper == null) {
            callback.onResult(JoypleResult.<Void>GetFailResult(-500, "Facebook module not found."));
            return;
        }
        helper.autoLogin(activity, callback);
    }

    public void login(Activity activity, IJoypleResultCallback<Void> callback) {
        IFacebookHelper helper = getFacebookHelper();
        if (helper == null) {
            callback.onResult(JoypleResult.<Void>GetFailResult(-500, "Facebook module not found."));
            return;
        }
        helper.login(activity, callback);
    }

    public void expires() {
        if (getFacebookHelper() != null) {
            // Reads the field directly after the check; this relies on mHelper never returning to
            // null once it has been set.
            mHelper.expires();
        }
    }

    /**
     * Activity results reach the Facebook callback manager only through here.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (getFacebookHelper() != null) {
            mHelper.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public String getfacebookUserID() {
        // An empty string rather than null when the module is absent, so callers cannot tell
        // absence from an empty id.
        return getFacebookHelper() == null ? "" : mHelper.getfacebookUserID();
    }

    public String getFacebookAccessToken() {
        return getFacebookHelper() == null ? "" : mHelper.getFacebookAccessToken();
    }

    public String getFacebookEmail() {
        return getFacebookHelper() == null ? "" : mHelper.getFacebookEmail();
    }
}
