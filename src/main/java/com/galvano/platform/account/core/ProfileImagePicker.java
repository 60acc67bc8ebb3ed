/*
 * Opens the system content picker for any image type and copies the chosen content into one file
 * in the app's cache directory. It then passes that file and the caller's callback to
 * Profile.requestUpdateProfileImage. A cancel, a missing Intent or a missing Uri gives -501. A
 * read or write failure gives -500 and nothing is uploaded.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.common.core.ActivityResultHelper;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the person pick an image and uploads it as the profile image.
 */
class ProfileImagePicker {
    /**
     * Differs from the Play Games request codes 15021 to 15023 in JoypleGooglePlayGame.
     */
    static final int PICK_IMAGE_REQUEST_CODE = 15020;

    static void pick(final Activity activity, final IJoypleResultCallback<JSONObject> callback) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        ActivityResultHelper.startActivityForResult(activity, PICK_IMAGE_REQUEST_CODE, intent, new ActivityResultHelper.ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                    callback.onResult(JoypleResult.<JSONObject>GetFailResult(-501, "USER_CANCELED"));
                    return;
                }
                // Every pick reuses the same file name, so a new image overwrites the previous
                // one.
                File image = new File(activity.getCacheDir(), "joyple_profile_image");
                // If openInputStream returns null, the read below throws a NullPointerException,
                // which the RuntimeException branch reports as -500.
                try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
                     OutputStream out = new FileOutputStream(image)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks and stops when read returns -1 at the end of the
                    // stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException | RuntimeException e) {
                    // Both streams are already closed by the try block when this runs.
                    callback.onResult(JoypleResult.<JSONObject>GetFailResult(-500, "IMAGE_READ_FAILED " + e.getMessage()));
                    return;
                }
                Profile.requestUpdateProfileImage(activity, image, callback);
            }
        });
    }
}
