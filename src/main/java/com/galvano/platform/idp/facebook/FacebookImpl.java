/*
 * Wraps the Facebook Android SDK behind IFacebookHelper for sign-in, app event logging, Graph
 * requests and link sharing. init must run first: it reads the app id from the FACEBOOK auth
 * provider, creates the CallbackManager and initializes the SDK. autoLogin reuses the SDK's
 * current token only when it holds every required permission. login does the same or starts a
 * read-permission login, or on the FACEBOOK_CLOUD market a background cloud-game token lookup.
 * After a successful token step, both fetch the email through a Graph "me" request. The user id,
 * token and email are cached in fields that the getters and expires share.
 */
package com.galvano.platform.idp.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.idp.facebook.IFacebookHelper;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookImpl implements IFacebookHelper {
    private static String TAG = JoypleUtil.GetClassTagName(FacebookImpl.class);

    /**
     * Required read permissions, filled once by the static block; isNeedPermission checks a token
     * against this list and login requests exactly these.
     */
    private static List<String> PERMISSIONS = new ArrayList<>();
    private static final String PERMISSIONS_PUBLIC_PROFILE = "public_profile";
    private static final String PERMISSIONS_EMAIL = "email";

    static {
        PERMISSIONS.add(PERMISSIONS_PUBLIC_PROFILE);
        PERMISSIONS.add(PERMISSIONS_EMAIL);
    }

    /**
     * Created in init; onActivityResult forwards results to it and login registers its login
     * callback on it.
     */
    private CallbackManager mCallbackManager;

    /**
     * Live token; while it is set, the user id and token getters read from it instead of the
     * cached strings.
     */
    private AccessToken mAccessToken;
    private String mFacebookAppId;

    /**
     * Cached copies taken from the token on each successful sign-in and reset to empty strings by
     * init and expires.
     */
    private String mFacebookUserID;
    private String mFacebookToken;
    private String mFacebookEmail;

    /**
     * Static, so the one-time work in activateApp happens once per process, across all instances.
     */
    private static AtomicBoolean mActiveAppCalled = new AtomicBoolean(false);

    @Override
    public void init(Activity activity, final IJoypleResultCallback<Void> callback) {
        // Sign-in state is reset before any early return, so even a failed init leaves no earlier
        // user behind.
        mAccessToken = null;

        mFacebookUserID = "";
        mFacebookToken = "";
        mFacebookEmail = "";

        IIdpAuthInfo authInfo = Joyple.getInstance().getAuthProvider(AuthType.FACEBOOK);
        // A missing provider or an empty app id both fail with -500 before the SDK is touched.
        if (authInfo == null) {
            callback.onResult(JoypleResult.GetFailResult(-500, "Facebook authorization setting error."));
            return;
        }

        mFacebookAppId = authInfo.getAuthProviderId();
        if (TextUtils.isEmpty(mFacebookAppId)) {
            callback.onResult(JoypleResult.GetFailResult(-500, "Facebook authorization setting error.(facebookAppId is null)"));
            return;
        }

        // Must exist before login registers its callback and before onActivityResult can forward
        // anything.
        mCallbackManager = CallbackManager.Factory.create();

        FacebookSdk.setApplicationId(mFacebookAppId);
        // Success is reported only from the SDK's initialization callback, not when this method
        // returns.
        FacebookSdk.sdkInitialize(activity, new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                callback.onResult(JoypleResult.GetSuccessResult());
            }
        });
    }

    @Override
    public void autoLogin(Activity activity, final IJoypleResultCallback<Void> callback) {
        mAccessToken = AccessToken.getCurrentAccessToken();

        // With no current token, requestPermissions stays true and auto sign-in fails; this method
        // never shows a login screen.
        boolean requestPermissions = true;
        if (mAccessToken != null) {
            requestPermissions = isNeedPermission(mAccessToken.getPermissions());
        }
        JoypleLogger.d(TAG + "facebookLogin requestPermissions:::" + requestPermissions);
        if (!requestPermissions) {
            mFacebookUserID = mAccessToken.getUserId();
            mFacebookToken = mAccessToken.getToken();

            // Only a token holding every required permission reaches the Graph lookup, whose
            // callback reports the final result.
            getUserInfo(callback);
        }
        else {
            // Cleared so the id and token getters fall back to the cached strings.
            mAccessToken = null;
            callback.onResult(JoypleResult.GetFailResult(-500, "Facebook Auto Login Failed!"));
        }
    }

    @Override
    public void login(Activity activity, final IJoypleResultCallback<Void> callback) {
        checkPermissionWithLogin(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                // Failures pass through unchanged; on success the email is fetched before the
                // caller hears back.
                if (!result.isSuccess()) {
                    callback.onResult(result);
                }
                else {
                    getUserInfo(callback);
                }
            }
        });
    }

    @Override
    public void expires() {
        LoginManager.getInstance().logOut();
        // The cached login goes with it, so a later token sign-in uses its own token.
        mAccessToken = null;
        mFacebookUserID = "";
        mFacebookToken = "";
        mFacebookEmail = "";
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results are dropped until init has created the callback manager.
        if (activity != null && mCallbackManager != null)
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getfacebookUserID() {
        // Prefers the live token; after expires or a failed auto sign-in it returns the cached
        // string, which may be empty.
        if (mAccessToken != null)
            return mAccessToken.getUserId();
        else
            return mFacebookUserID;
    }

    @Override
    public String getFacebookAccessToken() {
        if (mAccessToken != null)
            return mAccessToken.getToken();
        else
            return mFacebookToken;
    }

    @Override
    public String getFacebookEmail() {
        return mFacebookEmail;
    }

    @Override
    public void setIsDebugEnabled(boolean enabled) {
        FacebookSdk.setIsDebugEnabled(enabled);
        // Debug mode turns APP_EVENTS logging on and off with it.
        if (enabled) {
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        } else {
            FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }
    }

    @Override
    public void activateApp(Activity activity, String facebookAppId) {
        // The app id is set before the check, so an SDK initialized here uses the id passed in.
        FacebookSdk.setApplicationId(facebookAppId);

        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(activity.getApplication());
        }

        // compareAndSet lets only the first caller in the process activate app events and report
        // lifecycle; every later call just logs.
        if (mActiveAppCalled.compareAndSet(false, true)) {
            AppEventsLogger.activateApp(activity.getApplication());

            // Posted to the main looper so the lifecycle tracker runs on the UI thread even if
            // activateApp is called from another thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ActivityLifecycleTracker.onActivityCreated(activity);
                    ActivityLifecycleTracker.onActivityResumed(activity);
                }
            });
        } else {
            JoypleLogger.d(TAG + "Activite app only needs to be called once");
        }
    }

    @Override
    public void logEventWithType(Activity activity, final String eventName,
                                 final Double valueToSum, final Bundle parameters) {
        // Expects a non-null parameters Bundle, since it is logged before use.
        JoypleLogger.d(TAG + "\neventName : " + eventName
                + "\nvalueToSum : " + valueToSum + "\nparameters : " + parameters.toString());

        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        // A null valueToSum picks the overload without a value, so null and zero are logged
        // differently.
        if (valueToSum == null)
            logger.logEvent(eventName, parameters);
        else
            logger.logEvent(eventName, valueToSum, parameters);
    }

    @Override
    public void logPurchaseWithType(Activity activity, final BigDecimal purchaseAmount,
                                    final Currency currency, final Bundle parameters) {
        JoypleLogger.d(TAG + "\neventName : purchase\npurchaseAmount : " + purchaseAmount
                + "\ncurrency : " + currency + "\nparameters : " + parameters.toString());

        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        logger.logPurchase(purchaseAmount, currency, parameters);
    }

    @Override
    public void executeGraphRequest(String graphPath, Bundle parameters) {
        if (parameters == null)
            parameters = new Bundle();

        // Uses whatever token is current; the response is only logged and callers get no result.
        GraphRequest request = GraphRequest.newGraphPathRequest(
                mAccessToken,
                graphPath,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        JoypleLogger.d(TAG + response.toString());
                    }
                });

        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void shareLink(Activity activity, String contentUrl) {
        // The URL string is parsed as-is into the shared link content.
        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(contentUrl))
                .build();

        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.show(shareLinkContent);
    }

    private void checkPermissionWithLogin(final Activity activity, final IJoypleResultCallback<Void> callback) {
        // On the FACEBOOK_CLOUD market the token comes from CloudGameLoginHandler on a new thread,
        // so the callback runs off the main thread there.
        if (JoypleGameInfoManager.GetInstance().getMarket() == Market.FACEBOOK_CLOUD) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AccessToken accesstoken = CloudGameLoginHandler.init(activity.getApplicationContext());

                        // A null or expired cloud token fails with -523 and leaves the cached
                        // fields untouched.
                        if (accesstoken == null || accesstoken.isExpired()) {
                            callback.onResult(JoypleResult.GetFailResult(-523, "Facebbok Login Failed"));
                            return;
                        }

                        mAccessToken = accesstoken;
                        mFacebookUserID = mAccessToken.getUserId();
                        mFacebookToken = mAccessToken.getToken();

                        callback.onResult(JoypleResult.GetSuccessResult());

                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        // A RuntimeException from the cloud lookup also fails with -523, carrying
                        // the exception message.
                        callback.onResult(JoypleResult.GetFailResult(-523, e.getMessage()));
                    }
                }
            });
            thread.start();
            return;
        } else {
            boolean requestPermissions = true;

            // Other markets reuse the SDK's current token when it holds every required permission;
            // otherwise the token is cleared and a login is started.
            mAccessToken = AccessToken.getCurrentAccessToken();
            if (mAccessToken != null) {
                requestPermissions = isNeedPermission(mAccessToken.getPermissions());
            }
            JoypleLogger.d(TAG + "facebookLogin requestPermissions:::" + requestPermissions);
            if (!requestPermissions) {
                mFacebookUserID = mAccessToken.getUserId();
                mFacebookToken = mAccessToken.getToken();

                callback.onResult(JoypleResult.GetSuccessResult());
            } else {
                mAccessToken = null;
                // The outcome comes back through onActivityResult, which hands it to
                // mCallbackManager and so to the callback registered below.
                LoginManager.getInstance().logInWithReadPermissions(activity, PERMISSIONS);

                LoginManager.getInstance().registerCallback(mCallbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                // A successful login replaces the token and the cached id and
                                // token.
                                mAccessToken = loginResult.getAccessToken();
                                mFacebookUserID = mAccessToken.getUserId();
                                mFacebookToken = mAccessToken.getToken();

                                callback.onResult(JoypleResult.GetSuccessResult());
                            }

                            @Override
                            public void onCancel() {
                                JoypleLogger.e(TAG + "Facebook User Cancel");
                                // Cancel fails with -501; an SDK error fails with -500 and carries
                                // the SDK's message.
                                callback.onResult(JoypleResult.GetFailResult(-501, "User canceled log in."));

                            }

                            @Override
                            public void onError(FacebookException error) {
                                JoypleLogger.e(error, TAG + "Facebook error : %s", error.getMessage());
                                callback.onResult(JoypleResult.GetFailResult(-500, error.getMessage()));
                            }
                        });
            }
        }
    }

    /**
     * Starts from the number of required permissions and subtracts one for each granted permission
     * that matches one of them; any remainder means something is missing. Example with required
     * {public_profile, email}: granted {public_profile, email, user_friends} gives 2-1-1 = 0, so
     * false; granted {public_profile} gives 1, so true. A Set has no duplicates and each match
     * breaks out, so each required permission lowers the count at most once.
     */
    private boolean isNeedPermission(Set<String> permissions) {
        int permissionCounter = PERMISSIONS.size();

        Iterator<String> iterator = permissions.iterator();
        while (iterator.hasNext()) {
            String permission = iterator.next();

            for (String requirePermission : PERMISSIONS) {
                if (permission.equals(requirePermission)) {
                    permissionCounter -= 1;
                    break;
                }
            }
        }

        return permissionCounter != 0;
    }

    private void getUserInfo(final IJoypleResultCallback<Void> callback) {
        // Asks the Graph API about the token's own user; every path through the callback below
        // reports to the caller.
        GraphRequest request = GraphRequest.newMeRequest(
                mAccessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if (object != null) {
                            JoypleLogger.d("facebook object : %s", object.toString());
                        }

                        // A Graph error fails with -500 and leaves the cached email as it was.
                        FacebookRequestError facebookError = response.getError();
                        if (facebookError != null) {
                            JoypleLogger.e(facebookError.getException(), TAG + "Facebook error : %s",
                                    facebookError.getErrorMessage());
                            callback.onResult(JoypleResult.GetFailResult(-500, "Facebook authorization error."));
                            return;
                        }

                        // A missing "email" field throws JSONException and leaves the email empty,
                        // and finally reports success either way, so a user without an email still
                        // signs in.
                        mFacebookEmail = "";
                        try {
                            mFacebookEmail = object.getString("email");
                        } catch (JSONException e) {
                            mFacebookEmail = "";
                        } finally {
                            callback.onResult(JoypleResult.GetSuccessResult());
                        }
                    }
                });

        Bundle parameters = new Bundle();
        // Only id and email are requested, which keeps the response limited to what the sign-in
        // needs.
        parameters.putString("fields", "id, email");
        request.setParameters(parameters);
        request.executeAsync();
    }
}
