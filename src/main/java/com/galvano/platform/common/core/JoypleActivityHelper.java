package com.galvano.platform.common.core;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.common.idp.facebook.JoypleFacebookService;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.permission.JoyplePermissionHelper;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Takes the host activity's results and lifecycle and hands them to the parts of the SDK that
 * wait for them.
 */
public class JoypleActivityHelper {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleActivityHelper.class);

    private static final class JoypleActivityHelperHolder {
        private static final JoypleActivityHelper INSTANCE = new JoypleActivityHelper();
    }

    public static JoypleActivityHelper getInstance() {
        return JoypleActivityHelperHolder.INSTANCE;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        JoypleLogger.d(TAG + "onActivityResult ( requestCode : %d, resultCode : %d )", requestCode, resultCode);
        if (!ActivityResultHelper.dispatchActivityResult(requestCode, resultCode, data)) {
            // Facebook's own screens report to its callback manager.
            JoypleFacebookService.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        JoypleLogger.d(TAG + "onRequestPermissionsResult ( requestCode : %d )", requestCode);
        JoyplePermissionHelper.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public void onResume(Activity activity) {
        // back from the app's settings page that the permission helper opened
        JoyplePermissionHelper.onResume(activity);
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
