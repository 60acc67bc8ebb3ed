/*
 * Stand-in for the GoPlay (VTC) game SDK's receiver, which can't be had here: it turns the SDK's
 * local broadcasts (com.scoin.login.* / com.scoin.logout.*) into calls.
 */
package com.goplay.gamesdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.goplay.gamesdk.models.GoPlaySession;

public abstract class GoPlayReceiver extends BroadcastReceiver {
    public abstract void onLoginSuccess(GoPlaySession session);

    public abstract void onLoginError(String errStr);

    public abstract void onLoginCancel();

    public abstract void onLogoutError(String errStr);

    public abstract void onLogoutSuccess();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = String.valueOf(intent.getAction());
        switch (action) {
            case GoPlaySDK.ACTION_LOGIN_SUCCESS:
                GoPlaySession session = new GoPlaySession();
                session.userId = intent.getLongExtra(GoPlaySDK.EXTRA_USER_ID, 0);
                session.userName = intent.getStringExtra(GoPlaySDK.EXTRA_USER_NAME);
                session.accessToken = intent.getStringExtra(GoPlaySDK.EXTRA_ACCESS_TOKEN);
                onLoginSuccess(session);
                break;
            case GoPlaySDK.ACTION_LOGIN_ERROR:
                onLoginError(intent.getStringExtra(GoPlaySDK.EXTRA_ERROR));
                break;
            case GoPlaySDK.ACTION_LOGIN_CANCEL:
                onLoginCancel();
                break;
            case GoPlaySDK.ACTION_LOGOUT_SUCCESS:
                onLogoutSuccess();
                break;
            default:
                break;
        }
    }
}
