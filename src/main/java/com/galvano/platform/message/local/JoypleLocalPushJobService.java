/*
 * Bridges JobScheduler to the broadcast path: when a job scheduled by SendLocalPush starts, its
 * extras are copied into a broadcast to JoypleLocalPushReceiver. A missing event id becomes -1.
 */
package com.galvano.platform.message.local;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.PersistableBundle;

import com.galvano.platform.message.model.JoyplePushMessage;

/**
 * Runs a local push scheduled with JobScheduler: hands its event id, title and text to
 * JoypleLocalPushReceiver, as an alarm would.
 */
public class JoypleLocalPushJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        sendBroadcast(new Intent(this, JoypleLocalPushReceiver.class)
                .putExtra(JoypleLocalPushReceiver.LOCAL_PUSH_EVENT_ID_TAG, extras.getInt(JoypleLocalPushReceiver.LOCAL_PUSH_EVENT_ID_TAG, -1))
                .putExtra(JoyplePushMessage.TITLE_TAG, extras.getString(JoyplePushMessage.TITLE_TAG))
                .putExtra(JoyplePushMessage.MESSAGE_TAG, extras.getString(JoyplePushMessage.MESSAGE_TAG)));
        // False tells JobScheduler the work is already done, because the broadcast is sent before
        // this returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Nothing is left running to stop, and false asks for no reschedule.
        return false;
    }
}
