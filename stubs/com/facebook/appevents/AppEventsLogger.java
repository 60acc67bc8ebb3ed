/*
 * Stand-in for the Facebook SDK's AppEventsLogger (facebook-core), which can't be had here: it
 * writes each app event to the device log (tag "FacebookAppEvents") instead of sending it.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "FacebookAppEvents";

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        log("fb_mobile_activate_app", null, null);
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        log(eventName, null, parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        log(eventName, valueToSum, parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        log("fb_mobile_purchase", purchaseAmount.doubleValue() + " " + currency.getCurrencyCode(), parameters);
    }

    private static void log(String eventName, Object value, Bundle parameters) {
        Log.i(TAG, "app " + FacebookSdk.getApplicationId() + " event " + eventName
                + (value == null ? "" : " value " + value) + (parameters == null ? "" : " " + parameters));
    }
}
