/*
 * Stand-in for Google Play Games Services (play-services-games), which can't be had here: the
 * clients of the signed-in player. Scores and achievement progress are kept in memory on this
 * device, and the leaderboard, achievements and capture-overlay screens are the plain stand-in
 * screen, which lists what is kept.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class Games {
    /** Leaderboard id -> player name -> best score. */
    static final Map<String, Map<String, Long>> SCORES = new HashMap<String, Map<String, Long>>();
    /** Player name -> achievement id -> steps. */
    static final Map<String, Map<String, Integer>> STEPS = new HashMap<String, Map<String, Integer>>();

    private Games() {
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(activity, account.getDisplayName());
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(activity, account.getDisplayName());
    }

    public static VideosClient getVideosClient(Activity activity, GoogleSignInAccount account) {
        return new VideosClient(activity, account.getDisplayName());
    }

    static synchronized <V> Map<String, V> table(Map<String, Map<String, V>> tables, String key) {
        Map<String, V> table = tables.get(key);
        if (table == null) {
            table = new TreeMap<String, V>();
            tables.put(key, table);
        }
        return table;
    }
}
