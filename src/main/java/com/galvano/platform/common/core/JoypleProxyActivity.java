package com.galvano.platform.common.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * A transparent activity that starts another one for its result and hands the result code and the
 * returned extras (never null) to a ResultReceiver, so the caller needs no onActivityResult.
 */
public class JoypleProxyActivity extends Activity {

    private static final String TAG = JoypleUtil.GetClassTagName(JoypleProxyActivity.class);

    private static final String EXTRA_TARGET_INTENT = "joyple_proxy_target_intent";
    private static final String EXTRA_RESULT_RECEIVER = "joyple_proxy_result_receiver";
    private static final int REQUEST_CODE = 15012;

    private ResultReceiver mResultReceiver;

    /**
     * May be called from any thread; the proxy starts from the UI thread.
     */
    public static void RunJoypleActivity(final Activity activity, Intent target, ResultReceiver receiver) {
        final Intent intent = new Intent(activity, JoypleProxyActivity.class);
        intent.putExtra(EXTRA_TARGET_INTENT, target);
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResultReceiver = getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
        // After a re-creation the target is already running; its result still comes here.
        if (savedInstanceState != null) {
            return;
        }
        Intent target = getIntent().getParcelableExtra(EXTRA_TARGET_INTENT);
        try {
            startActivityForResult(target, REQUEST_CODE);
        } catch (Exception e) {
            JoypleLogger.e(TAG + "RunJoypleActivity failed : " + e);
            sendResult(RESULT_CANCELED, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            sendResult(resultCode, data);
        }
    }

    private void sendResult(int resultCode, Intent data) {
        Bundle extras = data == null ? null : data.getExtras();
        if (mResultReceiver != null) {
            mResultReceiver.send(resultCode, extras == null ? new Bundle() : extras);
        }
        finish();
    }
}
