/*
 * Stand-in for Firebase's app object (firebase-common), which can't be had here: it only keeps the
 * application context that the messaging stand-ins deliver to; initializing again (a new process of
 * the app) replaces it.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sInstance;

    private Context mContext;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseApp();
        }
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        return sInstance;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
