/*
 * Stand-in for the Firebase Cloud Messaging service itself (FCM's servers and the device's push
 * channel), which can't be had here. It issues the app (FirebaseApp) one token per sender id, and
 * delivers a message sent to a token, or a token refresh, to the app's service registered for
 * MESSAGING_EVENT, on the main thread. The backend stand-in and tests send through it.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class FcmStandIn {
    /** token -> the sender id it was issued for (this device's app holds them all). */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<String, String>();

    private FcmStandIn() {}

    /** The app's current token for the sender, issued on first request. */
    public static synchronized String token(String senderId) {
        for (Map.Entry<String, String> entry : TOKENS.entrySet()) {
            if (entry.getValue().equals(senderId)) {
                return entry.getKey();
            }
        }
        String token = "fcm-" + UUID.randomUUID();
        TOKENS.put(token, senderId);
        return token;
    }

    /** Replaces a token with a new one and tells the app through onNewToken; null if unknown. */
    public static synchronized String refresh(String oldToken) {
        String senderId = TOKENS.remove(oldToken);
        if (senderId == null) {
            return null;
        }
        final String token = "fcm-" + UUID.randomUUID();
        TOKENS.put(token, senderId);
        post(new Event() {
            @Override
            public void run(FirebaseMessagingService service) {
                service.onNewToken(token);
            }
        });
        return token;
    }

    /** Delivers the message to the app if it holds the token; false if not. */
    public static boolean send(String token, final RemoteMessage message) {
        if (token == null || !TOKENS.containsKey(token)) {
            return false;
        }
        post(new Event() {
            @Override
            public void run(FirebaseMessagingService service) {
                service.onMessageReceived(message);
            }
        });
        return true;
    }

    private interface Event {
        void run(FirebaseMessagingService service);
    }

    /** Runs the event on the main thread in the app's service registered for MESSAGING_EVENT. */
    private static void post(final Event event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Context context = FirebaseApp.getInstance().getApplicationContext();
                Intent intent = new Intent(FirebaseMessagingService.MESSAGING_EVENT).setPackage(context.getPackageName());
                List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
                if (services.isEmpty()) {
                    throw new IllegalStateException("no service registered for " + FirebaseMessagingService.MESSAGING_EVENT);
                }
                try {
                    event.run(FirebaseMessagingService.create(context, services.get(0).serviceInfo.name));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
