/*
 * Wraps the GoPlay SDK for setup, login and logout. login registers a receiver on the local
 * broadcast manager for the success, error and cancel actions, then starts the SDK's manual login.
 * Whichever login callback fires unregisters the receiver and reports the session, or an error
 * code, to the caller. AuthClientVTC calls init before login, and calls logOut when its session
 * expires.
 */
package com.galvano.platform.idp.vtc;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.goplay.gamesdk.core.GoPlayReceiver;
import com.goplay.gamesdk.core.GoPlaySDK;
import com.goplay.gamesdk.models.GoPlaySession;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

public class VTCManager {
    private static final String TAG = JoypleUtil.GetClassTagName(VTCManager.class);

    public VTCManager() {
    }

    public void init(Activity activity, String clientId, String clientSecret) {
        // Passes the client ID and secret that AuthClientVTC loaded from its auth provider, along
        // with the activity and the flag as given.
        GoPlaySDK.getInstance().init(activity, true, clientId, clientSecret);
    }

    public void login(final Context context, final IJoypleResultCallback<GoPlaySession> resultCallback){

        // A receiver for the three login actions is registered first, so a result the SDK sends
        // at once still reaches it; the SDK is asked to log in afterwards.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.scoin.login.success");
        filter.addAction("com.scoin.login.error");
        filter.addAction("com.scoin.login.cancel");

        LocalBroadcastManager.getInstance(context).registerReceiver(
                new GoPlayReceiver() {
                    @Override
                    public void onLoginSuccess(GoPlaySession session) {
                        //Khi quá trình đăng nhập thành công, SDK sẽ gửi kèm nội dung thông tin người dùng dưới
                        //dạng 1 object session để Game có thể xử lý tiếp theo
                        JoypleLogger.d(TAG + "VTC Login Success!!!");

                        String info = "userId : " + session.userId + "\nuserName : " + session.userName;
                        JoypleLogger.d(TAG + info);
                        // Each login outcome unregisters this receiver before reporting, so every
                        // login call registers a new receiver and no earlier one fires again.
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                        resultCallback.onResult(JoypleResult.GetSuccessResult(session));
                    }

                    @Override
                    public void onLoginError(String errStr) {
                        JoypleLogger.d(TAG + "VTC Login Error!!! + " + errStr);

                        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                        // SDK errors become -500 carrying the SDK's message; cancellation below
                        // becomes -501, the same code Google sign-in uses for a cancel.
                        resultCallback.onResult(JoypleResult.GetFailResult(-500, errStr));
                    }

                    @Override
                    public void onLoginCancel() {
                        JoypleLogger.d(TAG + "VTC Login Cancel!!!");

                        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                        resultCallback.onResult(JoypleResult.GetFailResult(-501, "User canceled log in"));
                    }

                    @Override
                    public void onLogoutError(String errStr) {
                    }

                    @Override
                    public void onLogoutSuccess() {
                    }

                },
                filter);

        // Opens the SDK's login flow; its outcome arrives only through the receiver registered
        // above.
        GoPlaySDK.getInstance().manualLogin();
    }

    /**
     * Ends the GoPlay session; AuthClientVTC.authExpires calls this after the base session expiry.
     */
    public void logOut(){
        GoPlaySDK.getInstance().logout(false);
    }

}
