/*
 * Adapts Android's ResultReceiver to a plain callback interface. Results sent to it run on the
 * given Handler's thread and are forwarded to whichever IRegistrationReceiver was set last.
 */
package com.galvano.platform.message.internal;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.galvano.platform.common.utils.JoypleUtil;

public class RegistrationResultReceiver extends ResultReceiver {
    public static final String TAG = JoypleUtil.GetClassTagName(RegistrationResultReceiver.class);

    public interface IRegistrationReceiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private IRegistrationReceiver mReceiver;

    public RegistrationResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(IRegistrationReceiver receiver) {
        this.mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        // Results that arrive before setReceiver is called, or after it is cleared with null, are
        // silently dropped.
        if(mReceiver != null)
            mReceiver.onReceiveResult(resultCode, resultData);
    }
}
