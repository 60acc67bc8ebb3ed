/*
 * Stand-in for Play Games' AchievementsClient (play-services-games), which can't be had here:
 * keeps the steps of each of the player's achievements (see Games); every achievement here has
 * TOTAL_STEPS steps and is unlocked when they are reached.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.galvano.stub.signin.StandInScreen;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class AchievementsClient {
    static final int TOTAL_STEPS = 100;

    private final Activity mActivity;
    private final String mPlayer;

    AchievementsClient(Activity activity, String player) {
        mActivity = activity;
        mPlayer = player;
    }

    /** True when the achievement is unlocked after this increment. */
    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        if (numSteps <= 0) {
            return Tasks.forException(new IllegalArgumentException("numSteps must be greater than 0"));
        }
        synchronized (Games.class) {
            Map<String, Integer> steps = Games.table(Games.STEPS, mPlayer);
            Integer now = steps.get(id);
            int total = Math.min(TOTAL_STEPS, (now == null ? 0 : now) + numSteps);
            steps.put(id, total);
            return Tasks.forResult(total >= TOTAL_STEPS);
        }
    }

    public Task<Intent> getAchievementsIntent() {
        StringBuilder text = new StringBuilder();
        synchronized (Games.class) {
            for (Map.Entry<String, Integer> entry : Games.table(Games.STEPS, mPlayer).entrySet()) {
                text.append(entry.getKey()).append(": ").append(entry.getValue()).append('/').append(TOTAL_STEPS)
                        .append(entry.getValue() >= TOTAL_STEPS ? " unlocked" : "").append('\n');
            }
        }
        return Tasks.forResult(StandInScreen.intent(mActivity, "Achievements of " + mPlayer + " (stand-in)",
                text.length() == 0 ? "No progress yet" : text.toString().trim(), null)
                .putExtra(StandInScreen.EXTRA_OK, "Close").putExtra(StandInScreen.EXTRA_CANCEL, ""));
    }
}
