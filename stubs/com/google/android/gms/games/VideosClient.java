/*
 * Stand-in for Play Games' VideosClient (play-services-games), which can't be had here: its
 * capture overlay is the plain stand-in screen, where the person starts a recording or closes it.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.galvano.stub.signin.StandInScreen;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class VideosClient {
    private final Activity mActivity;
    private final String mPlayer;

    VideosClient(Activity activity, String player) {
        mActivity = activity;
        mPlayer = player;
    }

    public Task<Intent> getCaptureOverlayIntent() {
        return Tasks.forResult(StandInScreen.intent(mActivity, "Screen recording (stand-in)",
                "Record gameplay as " + mPlayer, null)
                .putExtra(StandInScreen.EXTRA_OK, "Start recording").putExtra(StandInScreen.EXTRA_CANCEL, "Close"));
    }
}
