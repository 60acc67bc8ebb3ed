/*
 * Stand-in for the Facebook SDK's LoginManager (facebook-login), which can't be had here. Login
 * opens the stand-in screen where the person confirms an account (or cancels); the result comes
 * back as an activity result, which the app hands to its CallbackManager.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.galvano.stub.signin.LocalAccount;
import com.galvano.stub.signin.StandInScreen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class LoginManager {
    static final int LOGIN_REQUEST_CODE = 64206;
    private static final String EXTRA_PERMISSIONS = "facebook_permissions";

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("The SDK has not been initialized.");
        }
        Intent intent = StandInScreen.intent(activity, "Facebook login (stand-in)",
                "App " + FacebookSdk.getApplicationId() + " asks for " + TextUtils.join(", ", permissions),
                "player@example.com")
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String name = data == null ? null : data.getStringExtra(StandInScreen.EXTRA_ACCOUNT);
                if (name == null) {
                    callback.onCancel();
                } else if (name.isEmpty()) {
                    callback.onError(new FacebookException("Login failed: no account given."));
                } else {
                    AccessToken token = new AccessToken(LocalAccount.of(LocalAccount.FACEBOOK, name),
                            new HashSet<String>(data.getStringArrayListExtra(EXTRA_PERMISSIONS)));
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
