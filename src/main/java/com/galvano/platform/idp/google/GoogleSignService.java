/*
 * Signs the user in with Google and caches the resulting account so its ID and ID token can be
 * read later. autoLogin and logIn each build the GoogleSignInClient on first use from the GOOGLE
 * provider's web client ID, then hand their task to handleGoogleSignInAccount, which stores the
 * account and turns failures into JoypleResult codes. autoLogin tries a silent sign-in, while
 * logIn opens the sign-in screen through JoypleProxyActivity and rebuilds an Intent from the
 * returned Bundle. getUserId and getIdToken return an empty string until an account is cached, and
 * logOut clears it.
 */
package com.galvano.platform.idp.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleProxyActivity;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

public class GoogleSignService {
    private static String TAG = JoypleUtil.GetClassTagName(GoogleSignService.class);
    private static final int REQUEST_CODE_GOOGLE_SIGNIN_ID_TOKEN = 9001;


    /**
     * Created on the first autoLogin or logIn and reused afterwards; logOut, getUserId and
     * getIdToken also check that it exists.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Set only when a sign-in task succeeds in handleGoogleSignInAccount and cleared by logOut; a
     * failed sign-in leaves any earlier account in place.
     */
    private GoogleSignInAccount mGoogleAccount;


    public void init(){
    }

    public void autoLogin(Activity activity, IJoypleResultCallback<Void> joypleResultCallback){

        // Building the client fails when the provider setting is missing, so that code and message
        // go to the caller and no sign-in is attempted.
        if(mGoogleSignInClient == null){
            JoypleResult<GoogleSignInClient> result = getGoogleSignInClient(activity);

            if(!result.isSuccess()){
                joypleResultCallback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                return;
            }

            mGoogleSignInClient = result.getContent();
        }

        // silentSignIn shows no UI; it either completes with an account or fails with an
        // ApiException that handleGoogleSignInAccount turns into an error result.
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                handleGoogleSignInAccount(task, joypleResultCallback);
            }
        });

    }

    public void logIn(final Activity activity, IJoypleResultCallback<Void> joypleResultCallback){

        if(mGoogleSignInClient == null){
            JoypleResult<GoogleSignInClient> result = getGoogleSignInClient(activity);

            if(!result.isSuccess()){
                joypleResultCallback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                return;
            }

            mGoogleSignInClient = result.getContent();
        }

        // The sign-in Intent runs through a proxy activity that reports back through this
        // ResultReceiver on the main thread; resultCode is not checked, so
        // getSignedInAccountFromIntent decides success from the returned extras.
        JoypleProxyActivity.RunJoypleActivity(activity, mGoogleSignInClient.getSignInIntent(), new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The receiver gets only a Bundle, so its extras are copied into a new Intent,
                // which is the form getSignedInAccountFromIntent takes.
                Intent data = new Intent();
                data.putExtras(resultData);


                handleGoogleSignInAccount(GoogleSignIn.getSignedInAccountFromIntent(data), joypleResultCallback);

            }
        });
    }

    /**
     * Builds a client that asks for an ID token for the provider's web client ID plus the user's
     * email; a missing provider or an empty ID returns -500 with a message instead.
     */
    private JoypleResult<GoogleSignInClient> getGoogleSignInClient(Activity activity){
        IIdpAuthInfo idpAuthInfo = Joyple.getInstance().getAuthProvider(AuthType.GOOGLE);
        if(idpAuthInfo == null){
            return JoypleResult.GetFailResult(-500, "Google authorization setting error.");
        }

        String webClientId = idpAuthInfo.getAuthProviderId();

        if(TextUtils.isEmpty(webClientId)){
            return JoypleResult.GetFailResult(-500, "Google authorization setting error.(webClientId is null)");
        }


        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build();

        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, gso);

        return JoypleResult.GetSuccessResult(googleSignInClient);
    }

    /**
     * Both sign-in paths end here. A successful task stores the account and reports success with
     * no content. An ApiException gives -501 when its status is SIGN_IN_CANCELLED, and otherwise
     * gives -500 with the status in the message, e.g. status 10 gives "Google Auth Error (10)".
     */
    private void handleGoogleSignInAccount(Task<GoogleSignInAccount> completedTask, IJoypleResultCallback<Void> joypleResultCallback){
        try {
            mGoogleAccount = completedTask.getResult(ApiException.class);
            JoypleLogger.d(TAG + "Google SignIn Success!!");
            joypleResultCallback.onResult(JoypleResult.GetSuccessResult());
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            JoypleLogger.d(TAG + "Google SignInResult : failed code = " + e.getStatusCode());

            int errorCode = -500;
            String errorMsg = "Google Auth Error (" + e.getStatusCode() + ")";

            if(e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED){
                errorCode = -501;
                errorMsg = "User canceled log in.";
            }
            joypleResultCallback.onResult(JoypleResult.GetFailResult(errorCode, errorMsg));
        }
    }


    /**
     * Does nothing until a client exists. The sign-out task is not awaited; the cached account
     * goes at once.
     */
    public void logOut(){
        if(mGoogleSignInClient != null){
            mGoogleSignInClient.signOut();
            mGoogleAccount = null;
        }
    }



    /**
     * Both fields must be set, so before sign-in or after logOut the empty string is returned
     * rather than null.
     */
    public String getUserId(){
        if(mGoogleSignInClient != null && mGoogleAccount != null)
            return mGoogleAccount.getId();
        return "";
    }

    /**
     * Uses the same guard as getUserId. The token comes from the account cached at the last
     * successful sign-in and is not refreshed here.
     */
    public String getIdToken(){
        if(mGoogleSignInClient != null && mGoogleAccount != null)
            return mGoogleAccount.getIdToken();
        return "";
    }


}
