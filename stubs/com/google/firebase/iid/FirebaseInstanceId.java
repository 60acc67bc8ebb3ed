/*
 * Stand-in for Firebase instance ids (firebase-iid), which can't be had here: issues this device's
 * push token for a sender id through the FCM stand-in (FcmStandIn).
 */
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FcmStandIn;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        FirebaseApp.getInstance();
        return INSTANCE;
    }

    /** Blocking, as the real call: the token of this app for the sender (authorizedEntity). */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || !"FCM".equals(scope)) {
            throw new IOException("INVALID_PARAMETERS");
        }
        return FcmStandIn.token(authorizedEntity);
    }
}
