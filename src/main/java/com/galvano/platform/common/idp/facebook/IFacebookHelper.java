/*
 * The contract the Facebook module implements and JoypleFacebookService loads by class name, so
 * common code reaches Facebook only through these methods.
 */
package com.galvano.platform.common.idp.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.common.core.IJoypleResultCallback;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * The Facebook module's side (idp.facebook.FacebookImpl): login, session and the helper calls
 * (debug logging, app events, graph request, share).
 */
public interface IFacebookHelper {
    /**
     * Asynchronous steps report through the callback with a Void result, so only success or
     * failure and the error fields carry information.
     */
    void init(Activity activity, IJoypleResultCallback<Void> callback);

    void autoLogin(Activity activity, IJoypleResultCallback<Void> callback);

    void login(Activity activity, IJoypleResultCallback<Void> callback);

    void expires();

    /**
     * Host activity results arrive here through JoypleActivityHelper and JoypleFacebookService,
     * when no ActivityResultHelper listener claimed the request code.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    String getfacebookUserID();

    String getFacebookAccessToken();

    String getFacebookEmail();

    void setIsDebugEnabled(boolean enabled);

    void activateApp(Activity activity, String facebookAppId);

    void logEventWithType(Activity activity, String eventName, Double valueToSum, Bundle parameters);

    void logPurchaseWithType(Activity activity, BigDecimal purchaseAmount, Currency currency, Bundle parameters);

    void executeGraphRequest(String graphPath, Bundle parameters);

    void shareLink(Activity activity, String contentUrl);
}
