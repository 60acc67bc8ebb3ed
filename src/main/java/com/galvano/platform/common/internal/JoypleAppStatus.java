/*
 * Decides whether the app is in the foreground by counting activities that are started but not yet
 * stopped, as seen through the activity lifecycle callbacks. The constructor assumes the given
 * activity is already running, so it starts the count at 1 with status RETURNED_TO_FOREGROUND.
 * Count 0 after a stop means BACKGROUND, a start that brings it back to 1 means
 * RETURNED_TO_FOREGROUND, and anything above 1 is FOREGROUND.
 */
package com.galvano.platform.common.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.galvano.platform.common.log.JoypleLogger;

public class JoypleAppStatus implements Application.ActivityLifecycleCallbacks
{

    /**
     * 앱 상태.
     */
    public static enum AppStatus
    {
        BACKGROUND,
        RETURNED_TO_FOREGROUND,
        FOREGROUND
    }

    /**
     * Number of activities between onActivityStarted and onActivityStopped.
     */
    private int mRunning = 0;
    /**
     * Stays true until the start callback of the constructor's activity has been absorbed.
     */
    private boolean mFirstStart = false;
    private String mFirstActivityName = "";
    private AppStatus mAppStatus;

    public JoypleAppStatus(Activity activity){
        mFirstStart = true;
        mFirstActivityName = activity.getLocalClassName();
        mRunning = 1;
        mAppStatus = AppStatus.RETURNED_TO_FOREGROUND;
    }

    public boolean isForeground()
    {
        if (mAppStatus == null)
        {
            return false;
        }

        // RETURNED_TO_FOREGROUND and FOREGROUND both count as foreground.
        return mAppStatus != AppStatus.BACKGROUND;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        JoypleLogger.d("JoypleAppStatus onActivityStarted : "+mRunning + " ( Android Name : " + activity.getLocalClassName() + ") ");
        // The constructor already counted this activity, so its own first start resets the count
        // to 1 instead of raising it to 2. If another activity starts first, the check stays
        // pending.
        if(mFirstStart) {
            if(mFirstActivityName.equals(activity.getLocalClassName())) {
                mFirstStart = false;
                mRunning = 1;
                mAppStatus = AppStatus.RETURNED_TO_FOREGROUND;
                return;
            }
        }

        // Example: from 0 after going to background, a start gives 1 and RETURNED_TO_FOREGROUND; a
        // second activity starting on top gives 2 and FOREGROUND.
        mRunning = mRunning + 1;
        if(mRunning == 1) {
            mAppStatus = AppStatus.RETURNED_TO_FOREGROUND;
        } else if (mRunning > 1) {
            mAppStatus = AppStatus.FOREGROUND;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        JoypleLogger.d("JoypleAppStatus onActivityStopped : "+mRunning + " ( Android Name : " + activity.getLocalClassName() + ") ");
        // Only reaching 0 changes the status, so going from 2 to 1 leaves FOREGROUND as it is.
        mRunning = mRunning - 1;
        if(mRunning == 0) {
            mAppStatus = AppStatus.BACKGROUND;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

}
