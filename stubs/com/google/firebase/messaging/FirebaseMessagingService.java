/*
 * Stand-in for Firebase Messaging's service (firebase-messaging), which can't be had here: the app's
 * subclass, registered for com.google.firebase.MESSAGING_EVENT, gets new tokens and messages from
 * the FCM stand-in (FcmStandIn).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    /** Creates the app's registered service on the given context, as the system would. */
    static FirebaseMessagingService create(Context context, String className) throws ReflectiveOperationException {
        FirebaseMessagingService service = (FirebaseMessagingService) Class.forName(className).getConstructor().newInstance();
        service.attachBaseContext(context);
        service.onCreate();
        return service;
    }
}
