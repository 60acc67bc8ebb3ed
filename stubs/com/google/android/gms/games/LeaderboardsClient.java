/*
 * Stand-in for Play Games' LeaderboardsClient (play-services-games), which can't be had here:
 * keeps each player's best score per leaderboard (see Games).
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.galvano.stub.signin.StandInScreen;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

/**
 * Unlike Play Games, where a leaderboard may rank lower scores first, submitScore here keeps a
 * player's score only when larger than the stored best.
 */
public class LeaderboardsClient {
    private final Activity mActivity;
    private final String mPlayer;

    LeaderboardsClient(Activity activity, String player) {
        mActivity = activity;
        mPlayer = player;
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (Games.class) {
            Map<String, Long> scores = Games.table(Games.SCORES, leaderboardId);
            Long best = scores.get(mPlayer);
            if (best == null || score > best) {
                scores.put(mPlayer, score);
            }
        }
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        StringBuilder text = new StringBuilder();
        synchronized (Games.class) {
            for (Map.Entry<String, Long> entry : Games.table(Games.SCORES, leaderboardId).entrySet()) {
                text.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
            }
        }
        return Tasks.forResult(StandInScreen.intent(mActivity, "Leaderboard " + leaderboardId + " (stand-in)",
                text.length() == 0 ? "No scores yet" : text.toString().trim(), null)
                .putExtra(StandInScreen.EXTRA_OK, "Close").putExtra(StandInScreen.EXTRA_CANCEL, ""));
    }
}
