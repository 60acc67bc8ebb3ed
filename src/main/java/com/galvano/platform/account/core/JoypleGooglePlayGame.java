/*
 * Wraps Google Play Games sign-in and its screens behind one shared instance that holds the
 * signed-in account in mAccount. Interactive sign-in runs the Google sign-in intent through
 * JoypleProxyActivity, and silent sign-in uses silentSignIn. Both hand their task to handleSignIn,
 * which sets mAccount and the allowed flag or reports an error code. The leaderboard, achievement,
 * progress and capture-overlay calls all need mAccount set first, and each of the three screens
 * opens through showIntent, which waits for the intent task and then for the screen to close.
 * logOut clears the account and the flag, so autoLogin fails until logIn succeeds again.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.galvano.platform.common.core.ActivityResultHelper;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleProxyActivity;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Google Play Games: sign-in, leaderboards, achievements and the capture overlay. A sign-in the
 * person confirmed is remembered in the preferences (connected_pgs), so autoLogin signs in silently
 * only after one; logOut forgets it.
 */
public class JoypleGooglePlayGame {
    /**
     * Put in front of every log message this class writes.
     */
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleGooglePlayGame.class);

    /**
     * These three request codes differ from each other and from ProfileImagePicker's 15020. They
     * go to ActivityResultHelper with each screen's intent.
     */
    private static final int REQUEST_CODE_LEADERBOARD = 15021;
    private static final int REQUEST_CODE_ACHIEVEMENTS = 15022;
    private static final int REQUEST_CODE_VIDEO = 15023;

    /**
     * Held only in memory. It stays null until handleSignIn gets an account, every games call
     * checks it, and logOut sets it back to null.
     */
    private GoogleSignInAccount mAccount;

    /**
     * The holder class loads on the first getInstance call, so the instance is created lazily and
     * only once. The JVM's class initialization makes that thread-safe.
     */
    private static final class JoypleGooglePlayGameHolder {
        private static final JoypleGooglePlayGame INSTANCE = new JoypleGooglePlayGame();
    }

    public static JoypleGooglePlayGame getInstance() {
        return JoypleGooglePlayGameHolder.INSTANCE;
    }

    /**
     * True once a sign-in has succeeded in this process and logOut has not run since. It does not
     * ask Google whether the account is still valid.
     */
    public boolean isPlayGmaeLoginIn() {
        return mAccount != null;
    }

    public void logIn(final Activity activity, final IJoypleResultCallback<Void> callback) {
        // DEFAULT_GAMES_SIGN_IN is also used by autoLogin and logOut, so all three work on the
        // same sign-in client configuration.
        Intent signInIntent = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).getSignInIntent();
        // The proxy activity runs the intent and sends its result back to this receiver. The
        // main-looper Handler makes onReceiveResult run on the main thread.
        JoypleProxyActivity.RunJoypleActivity(activity, signInIntent, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The result bundle is copied into a new Intent because
                // getSignedInAccountFromIntent takes an Intent. resultCode is not checked here, so
                // handleSignIn decides success or failure from the task alone.
                Intent data = new Intent();
                data.putExtras(resultData);
                handleSignIn(activity, GoogleSignIn.getSignedInAccountFromIntent(data), callback);
            }
        });
    }

    /**
     * Silent sign-in, only when the person signed in to Play Games before; no UI.
     */
    public void autoLogin(final Activity activity, final IJoypleResultCallback<Void> callback) {
        // In this class the flag is set true only by a successful handleSignIn and false by
        // logOut. Before a confirmed sign-in, no silent attempt is made and the callback gets -500
        // at once.
        if (!JoypleSharedPreferenceManager.getAllowedPlayGames(activity)) {
            callback.onResult(JoypleResult.<Void>GetFailResult(-500, "Google Play Games sign-in is not allowed."));
            return;
        }
        // silentSignIn shows no UI. Its task goes to the same handleSignIn as logIn, whether it
        // succeeds or fails.
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).silentSignIn()
                .addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        handleSignIn(activity, task, callback);
                    }
                });
    }

    public void logOut(Activity activity, IJoypleResultCallback<Void> callback) {
        // The signOut task is not awaited. mAccount and the flag are cleared and success is
        // reported at once, whatever the sign-out returns.
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
        mAccount = null;
        JoypleSharedPreferenceManager.setAllowedPlayGames(activity, false);
        callback.onResult(JoypleResult.<Void>GetSuccessResult());
    }

    public void showLeaderBoardById(Activity activity, String leaderboardId, IJoypleResultCallback<Void> callback) {
        // checkSignedIn has already sent -500 to the callback, so returning is all that is left.
        if (!checkSignedIn(callback)) {
            return;
        }
        // The leaderboard intent is built with the stored account and the given id.
        showIntent(activity, REQUEST_CODE_LEADERBOARD, Games.getLeaderboardsClient(activity, mAccount).getLeaderboardIntent(leaderboardId), callback);
    }

    public void showAchievements(Activity activity, IJoypleResultCallback<Void> callback) {
        if (!checkSignedIn(callback)) {
            return;
        }
        showIntent(activity, REQUEST_CODE_ACHIEVEMENTS, Games.getAchievementsClient(activity, mAccount).getAchievementsIntent(), callback);
    }

    /**
     * Adds progress steps to an incremental achievement, so repeated reports add up.
     */
    public void reportProgress(Activity activity, String achievementId, float progress, final IJoypleResultCallback<Void> callback) {
        if (!checkSignedIn(callback)) {
            return;
        }
        // The float is cast to int, which drops the fraction: 2.7 adds 2 steps and 0.5 adds 0. The
        // Boolean the task carries is not read, so only task success decides the callback.
        Games.getAchievementsClient(activity, mAccount).incrementImmediate(achievementId, (int) progress)
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            callback.onResult(JoypleResult.<Void>GetSuccessResult());
                        } else {
                            callback.onResult(JoypleResult.<Void>GetFailResult(-500, "Report progress failed."));
                        }
                    }
                });
    }

    /**
     * Has no callback: a score sent while signed out is only logged.
     */
    public void submitScore(Activity activity, long score, String leaderboardId) {
        // Checked directly instead of through checkSignedIn, because this method has no callback
        // to report to.
        if (mAccount == null) {
            JoypleLogger.d(TAG + "submitScore : Google Play Games is not signed in.");
            return;
        }
        // The submit task is not watched, so a failed submit is neither reported nor logged.
        Games.getLeaderboardsClient(activity, mAccount).submitScore(leaderboardId, score);
    }

    public void videoRecording(Activity activity, IJoypleResultCallback<Void> callback) {
        if (!checkSignedIn(callback)) {
            return;
        }
        showIntent(activity, REQUEST_CODE_VIDEO, Games.getVideosClient(activity, mAccount).getCaptureOverlayIntent(), callback);
    }

    /**
     * Shared by logIn and autoLogin. getResult(ApiException.class) throws the task's ApiException
     * instead of returning, so mAccount and the flag are set only on success and before the
     * callback runs. On failure mAccount keeps its earlier value.
     */
    private void handleSignIn(Activity activity, Task<GoogleSignInAccount> task, IJoypleResultCallback<Void> callback) {
        try {
            mAccount = task.getResult(ApiException.class);
            JoypleSharedPreferenceManager.setAllowedPlayGames(activity, true);
            callback.onResult(JoypleResult.<Void>GetSuccessResult());
        } catch (ApiException e) {
            JoypleLogger.d(TAG + "Play Games sign-in failed : code = " + e.getStatusCode());
            // A cancel gives -501. Any other status gives -500 with the status code in the
            // message, for example "Google Play Games Auth Error (7)".
            if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                callback.onResult(JoypleResult.<Void>GetFailResult(-501, "User canceled log in."));
            } else {
                callback.onResult(JoypleResult.<Void>GetFailResult(-500, "Google Play Games Auth Error (" + e.getStatusCode() + ")"));
            }
        }
    }

    /**
     * When signed out, this sends -500 to the callback itself, so callers only need to return on
     * false.
     */
    private boolean checkSignedIn(IJoypleResultCallback<Void> callback) {
        if (mAccount == null) {
            callback.onResult(JoypleResult.<Void>GetFailResult(-500, "Google Play Games is not signed in."));
            return false;
        }
        return true;
    }

    /**
     * Shows a Play Games screen; the callback runs when the person closes it.
     */
    private void showIntent(final Activity activity, final int requestCode, Task<Intent> intentTask, final IJoypleResultCallback<Void> callback) {
        // Getting the intent is itself a task. If it fails, the callback gets -500 and no screen
        // opens.
        intentTask.addOnCompleteListener(new OnCompleteListener<Intent>() {
            @Override
            public void onComplete(Task<Intent> task) {
                if (!task.isSuccessful()) {
                    callback.onResult(JoypleResult.<Void>GetFailResult(-500, "Google Play Games UI failed."));
                    return;
                }
                // resultCode and data are ignored, so closing the screen in any way, including
                // back, is reported as success.
                ActivityResultHelper.startActivityForResult(activity, requestCode, task.getResult(), new ActivityResultHelper.ActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        callback.onResult(JoypleResult.<Void>GetSuccessResult());
                    }
                });
            }
        });
    }
}
