/*
 * Stand-in for the Facebook SDK's CallbackManager (facebook-core), which can't be had here: the
 * activity results of the SDK's screens are handed to it and it passes each on to the handler
 * registered for its request code.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
