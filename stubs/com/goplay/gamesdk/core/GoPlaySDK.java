/*
 * Stand-in for the GoPlay (VTC) game SDK, which can't be had here. manualLogin opens the stand-in
 * screen where the person confirms an account (or cancels); the outcome goes out as the SDK's
 * local broadcasts, with the session of a local account (LocalAccount) on success.
 */
package com.goplay.gamesdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvano.stub.signin.LocalAccount;
import com.galvano.stub.signin.StandInScreen;

public final class GoPlaySDK {
    static final String ACTION_LOGIN_SUCCESS = "com.scoin.login.success";
    static final String ACTION_LOGIN_ERROR = "com.scoin.login.error";
    static final String ACTION_LOGIN_CANCEL = "com.scoin.login.cancel";
    static final String ACTION_LOGOUT_SUCCESS = "com.scoin.logout.success";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_USER_NAME = "user_name";
    static final String EXTRA_ACCESS_TOKEN = "access_token";
    static final String EXTRA_ERROR = "error";

    private static final GoPlaySDK INSTANCE = new GoPlaySDK();

    private Activity mActivity;
    private String mClientId;
    private String mClientSecret;
    private LocalAccount mSignedIn;

    public static GoPlaySDK getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, boolean sandbox, String clientId, String clientSecret) {
        mActivity = activity;
        mClientId = clientId;
        mClientSecret = clientSecret;
    }

    public void manualLogin() {
        if (mActivity == null || isEmpty(mClientId) || isEmpty(mClientSecret)) {
            broadcast(mActivity, new Intent(ACTION_LOGIN_ERROR).putExtra(EXTRA_ERROR, "GoPlay SDK is not initialized with a client id and secret."));
            return;
        }
        final Context context = mActivity.getApplicationContext();
        Intent intent = StandInScreen.intent(mActivity, "GoPlay login (stand-in)", "Client " + mClientId, "player")
                .putExtra(StandInScreen.EXTRA_RECEIVER, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle data) {
                        String name = data.getString(StandInScreen.EXTRA_ACCOUNT);
                        if (name == null) {
                            broadcast(context, new Intent(ACTION_LOGIN_CANCEL));
                        } else if (name.isEmpty()) {
                            broadcast(context, new Intent(ACTION_LOGIN_ERROR).putExtra(EXTRA_ERROR, "Account name is empty."));
                        } else {
                            mSignedIn = LocalAccount.of(LocalAccount.VTC, name);
                            broadcast(context, new Intent(ACTION_LOGIN_SUCCESS)
                                    .putExtra(EXTRA_USER_ID, Long.parseLong(mSignedIn.id))
                                    .putExtra(EXTRA_USER_NAME, mSignedIn.name)
                                    .putExtra(EXTRA_ACCESS_TOKEN, mSignedIn.token));
                        }
                    }
                });
        mActivity.startActivity(intent);
    }

    public void logout(boolean showConfirm) {
        mSignedIn = null;
        if (mActivity != null) {
            broadcast(mActivity, new Intent(ACTION_LOGOUT_SUCCESS));
        }
    }

    /** Sent from the main looper, so receivers registered right after the call get it too. */
    private static void broadcast(final Context context, final Intent intent) {
        if (context == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
