/*
 * Routes Google Play Games actions from the game side to the JoypleGooglePlayGame singleton,
 * passing JoypleConfig.UEGameActivity where a call takes one. IsAuthenticated and ReportScore run
 * synchronously and send nothing back. Every other action captures a callbackID, and its callback
 * hands the JoypleResult to SendMessgae together with a label string. SendMessgae turns the result
 * into a UE4SendObject reply of 1 or 0 with error details.
 */
package com.galvano.platform.ue4.plugin;

import com.galvano.platform.account.core.JoypleGooglePlayGame;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.ue4.JoypleConfig;
import com.galvano.platform.ue4.UE4SendObject;

public class PlayGamePlugin{
    private static final String TAG = JoypleUtil.GetClassTagName(PlayGamePlugin.class);

    public boolean IsAuthenticated() {
        JoypleLogger.v(TAG+"IsAuthenticated ( )");
        JoypleGooglePlayGame googlePlayGame = JoypleGooglePlayGame.getInstance();
        // Returns the singleton's current login state directly, with no request and no reply
        // message.
        return googlePlayGame.isPlayGmaeLoginIn();
    }

    public void SignIn(final String callbackID) {
        JoypleLogger.v(TAG+"SignIn ( callbackId : %s )", callbackID);
        JoypleGooglePlayGame googlePlayGame = JoypleGooglePlayGame.getInstance();
        // The reply label for this call is "SignIn(callbackID)". SignOut below follows the same
        // pattern with its own label.
        googlePlayGame.logIn(JoypleConfig.UEGameActivity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                SendMessgae(callbackID, "SignIn(callbackID)", result);
            }
        });
    }

    public void SignOut(final String callbackID) {
        JoypleLogger.v(TAG+"SignOut ( callbackId : %s )", callbackID);
        JoypleGooglePlayGame googlePlayGame = JoypleGooglePlayGame.getInstance();
        googlePlayGame.logOut(JoypleConfig.UEGameActivity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                SendMessgae(callbackID, "SignOut(callbackID)", result);
            }
        });
    }

    public void ShowLeaderboardByUI(String leaderboardId, final String callbackID) {
        JoypleLogger.v(TAG+"ShowLeaderboardByUI ( leaderboardId : %s, callbackId : %s)", leaderboardId , callbackID);
        JoypleGooglePlayGame googlePlayGame = JoypleGooglePlayGame.getInstance();
        googlePlayGame.showLeaderBoardById(JoypleConfig.UEGameActivity, leaderboardId, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                // The label "ShowLeaderboardUI(...)" differs from this method's name and is what
                // the reply carries.
                SendMessgae(callbackID, "ShowLeaderboardUI(leaderboardId, callbackID)", result);
            }
        });
    }

    public void ShowAchievementsByUI(final String callbackID) {
        JoypleLogger.v(TAG+"ShowAchievementsByUI ( callbackId : %s )", callbackID);
        JoypleGooglePlayGame googlePlayGame = JoypleGooglePlayGame.getInstance();
        googlePlayGame.showAchievements(JoypleConfig.UEGameActivity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                // The label "ShowAchievementsUI(callbackID)" differs from this method's name and
                // is what the reply carries.
                SendMessgae(callbackID, "ShowAchievementsUI(callbackID)", result);
            }
        });
    }

    public void ReportProgress(String achId, float progress, final String callbackID){
        JoypleLogger.v(TAG+"ReportProgress ( achId : %s, progress : %f ,callbackId : %s)", achId , progress, callbackID);
        JoypleGooglePlayGame googlePlayGame = JoypleGooglePlayGame.getInstance();
        // progress is forwarded as the float it arrives as, with no range check here.
        googlePlayGame.reportProgress(JoypleConfig.UEGameActivity, achId,progress, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                // The label names the argument "step" even though this method's parameter is
                // called progress.
                SendMessgae(callbackID, "ReportProgress(achId, step, callbackID)", result);
            }
        });
    }

    /**
     * This method has no callbackID, so the game side gets no success or failure reply for a
     * submitted score.
     */
    public void ReportScore(String leaderBoardId, long score){
        JoypleLogger.v(TAG+"ReportScore ( leaderBoardId : %s, score : %d)", leaderBoardId , score);
        JoypleGooglePlayGame googlePlayGame = JoypleGooglePlayGame.getInstance();
        // submitScore takes the score before the leaderboard id, the reverse of this method's
        // parameters.
        googlePlayGame.submitScore(JoypleConfig.UEGameActivity,score, leaderBoardId);
    }

    public void VideoRecording(final String callbackID){
        JoypleLogger.v(TAG+"VideoRecording ( callbackId : %s )", callbackID);
        JoypleGooglePlayGame googlePlayGame = JoypleGooglePlayGame.getInstance();
        googlePlayGame.videoRecording(JoypleConfig.UEGameActivity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                SendMessgae(callbackID, "VideoRecording(callbackID)", result);
            }
        });
    }

    /**
     * Shared by every callback-based action in this class. It maps success to 1 and failure to 0,
     * and error code and message are attached only when the result failed.
     */
    private void SendMessgae(String callbackID, String methodName, JoypleResult<Void> result){
        int response;
        if (result.isSuccess())
            response = 1;
        else
            response = 0;

        UE4SendObject.Builder builder = new UE4SendObject.Builder(callbackID, response).methodName(methodName).logTag(TAG);
        if(!result.isSuccess()){
            builder.errorCode(result.getErrorCode());
            builder.errorMessage(result.getErrorMessage());
        }

        builder.build().SendUE4Message();
    }
}
