/*
 * Holds one GoogleSignService, created and initialised by the first init call; later init calls
 * reuse it and report success at once. Login calls fail with -500 until init has run, while
 * expires does nothing and the getters return empty strings before it.
 */
package com.galvano.platform.common.idp.google;

import android.app.Activity;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.idp.google.GoogleSignService;

/**
 * Google login for AuthClientGoogle, over idp.google.GoogleSignService (created by init).
 */
public class JoypleGoogleService {
    private GoogleSignService mGoogleSignService;

    private static final class JoypleGoogleServiceHolder {
        private static final JoypleGoogleService INSTANCE = new JoypleGoogleService();
    }

    public static JoypleGoogleService getInstance() {
        return JoypleGoogleServiceHolder.INSTANCE;
    }

    public synchronized void init(Activity activity, IJoypleResultCallback<Void> callback) {
        // Synchronized so two concurrent init calls cannot create two services; the other methods
        // read the field without the lock.
        if (mGoogleSignService == null) {
            mGoogleSignService = new GoogleSignService();
            mGoogleSignService.init();
        }
        // Success is reported whether or not this call created the service.
        callback.onResult(JoypleResult.<Void>GetSuccessResult());
    }

    public void googleAutoLogin(Activity activity, IJoypleResultCallback<Void> callback) {
        if (mGoogleSignService == null) {
            callback.onResult(JoypleResult.<Void>GetFailResult(-500, "Google service is not initialized."));
            return;
        }
        mGoogleSignService.autoLogin(activity, callback);
    }

    public void goolgeLogin(Activity activity, IJoypleResultCallback<Void> callback) {
        if (mGoogleSignService == null) {
            callback.onResult(JoypleResult.<Void>GetFailResult(-500, "Google service is not initialized."));
            return;
        }
        mGoogleSignService.logIn(activity, callback);
    }

    /**
     * Signs out through logOut but keeps the service, so a later login needs no new init.
     */
    public void expires() {
        if (mGoogleSignService != null) {
            mGoogleSignService.logOut();
        }
    }

    public String getIdToken() {
        return mGoogleSignService == null ? "" : mGoogleSignService.getIdToken();
    }

    public String getUserId() {
        return mGoogleSignService == null ? "" : mGoogleSignService.getUserId();
    }
}
