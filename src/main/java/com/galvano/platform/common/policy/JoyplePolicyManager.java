/*
 * Fetches policy and terms data from the servers, records which policies a user agreed to, and
 * shows either a policy activity or an in-window click-wrap overlay. Every request method shows
 * the loading progress on the given activity before sending, and its response handler hides it
 * again before calling the caller's callback. showSelectPolicyUI chooses the display path from the
 * new-policy-UI flag. Both display paths report START to the status manager and return an empty
 * success list at once when the EULA is already allowed. Otherwise they report SHOW, save the
 * agreement flag on acceptance and then report END.
 */
package com.galvano.platform.common.policy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.widget.RelativeLayout;

import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;
import com.galvano.platform.account.ui.view.GalvanoAgreementView;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.JoypleStatusManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleProxyActivity;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.policy.model.PolicyType;
import com.galvano.platform.common.policy.ui.JoyplePolicyActivity;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JoyplePolicyManager {

    private static final String TAG = JoypleUtil.GetClassTagName(JoyplePolicyManager.class);
    private static final String POLICY_HOST = "https://policy.publisher.example";
    private static final String MOBILE_TERMS_URI = "/provision";

    /**
     * Lazy holder idiom: INSTANCE is created the first time this method touches
     * JoyplePolicyHolder, and the JVM's class initialisation makes that creation happen once even
     * across threads.
     */
    public static JoyplePolicyManager GetInstance() {
        return JoyplePolicyHolder.INSTANCE;
    }

    private static final class JoyplePolicyHolder {
        public static final JoyplePolicyManager INSTANCE = new JoyplePolicyManager();
    }

    /**
     * GETs /policy/info from the common server with the game code, the caller's languageCode and
     * the device MCC. The result is forwarded unchanged, success or failure, once the progress is
     * hidden.
     */
    public void requestClickBarPolicyInfo(final Activity activity,
                                   final String languageCode, final IJoypleResultCallback<JSONObject> callback) {
        String requestUrl = JoypleServer.getInstance().getCommonServerUrl() + "/policy/info";
        AbstractRequest.Builder builder = new AbstractRequest.Builder(requestUrl)
                .method(HttpMethod.GET)
                .addParameters("gcode", JoypleGameInfoManager.GetInstance().getGameCode()).addParameters("lan", languageCode)
                .addParameters("mcc", DeviceUtilsManager.GetInstance().getMcc());
        JoypleLoadingManager.GetInstance().showProgress(activity);

        JSONRequestRunner runner = new JSONRequestRunner(builder);
        runner.call(new JoypleServerResponseHandler(TAG + "requestClickBarPolicyInfo", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                callback.onResult(result);
            }
        }));
    }

    /**
     * Sends the same kind of GET as requestClickBarPolicyInfo to /v2/policy/info, but takes the
     * language from the game info. It turns the raw JSON into a typed policy list.
     */
    public void requestPopUpPolicyInfo(final Activity activity,
                                       final IJoypleResultCallback<List<JoyplePolicyInfo>> callback) {
        String requestUrl = JoypleServer.getInstance().getCommonServerUrl() + "/v2/policy/info";
        AbstractRequest.Builder builder = new AbstractRequest.Builder(requestUrl)
                .method(HttpMethod.GET)
                .addParameters("gcode", JoypleGameInfoManager.GetInstance().getGameCode())
                .addParameters("lan", JoypleGameInfoManager.GetInstance().getJoypleLanguage())
                .addParameters("mcc", DeviceUtilsManager.GetInstance().getMcc());
        JoypleLoadingManager.GetInstance().showProgress(activity);

        JSONRequestRunner runner = new JSONRequestRunner(builder);
        runner.call(new JoypleServerResponseHandler(TAG + "requestJoyplePolicyInfo", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                // A failed response is re-wrapped with its own error code and message, because the
                // callback expects a result typed as a list rather than JSON.
                if(!response.isSuccess()) {
                    callback.onResult(JoypleResult.GetFailResult(response.getErrorCode(), response.getErrorMessage()));
                    return;
                }
                List<JoyplePolicyInfo> result = new ArrayList<>();
                // Expects an "info" array in the content. Each element becomes one
                // JoyplePolicyInfo in array order, so three objects give a list of three.
                JSONArray jsonArray = response.getContent().optJSONArray("info");
                for(int i = 0; i < jsonArray.length(); i++) {
                    result.add(new JoyplePolicyInfo(jsonArray.optJSONObject(i)));
                }
                callback.onResult(JoypleResult.GetSuccessResult(result));
            }
        }));
    }

    /**
     * Sends an authorised GET to /v2/users/policy on the content server. The whole response JSON
     * is handed to JoypleCheckUserPolicyResult to parse.
     */
    public void checkUserPolicy(final Activity activity, final IJoypleResultCallback<JoypleCheckUserPolicyResult> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleServer.getInstance().getContentServerUrl() + "/v2/users/policy");
        request.addParameter("len", JoypleGameInfoManager.GetInstance().getJoypleLanguage());
        // isClickbar is the inverse of the new-UI flag: "N" when the new policy UI is enabled, "Y"
        // when the legacy click-bar flow is in use.
        request.addParameter("isClickbar", JoypleGameInfoManager.GetInstance().isEnableNewPolicyUi()? "N" : "Y");
        request.addParameter("mcc", DeviceUtilsManager.GetInstance().getMcc());
        request.setRequestType(Request.RequestType.AUTHORIZATION);
        JoypleLoadingManager.GetInstance().showProgress(activity);
        request.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject response, Response info) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                callback.onResult(JoypleResult.GetSuccessResult(new JoypleCheckUserPolicyResult(response)));
            }
            @Override
            public void onError(Response info) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                // The failure result takes its code from the API error and uses the error type
                // string as its message.
                int errorCode = info.getAPIError().getErrorCode();
                String message = info.getAPIError().getErrorType();
                callback.onResult(JoypleResult.GetFailResult(errorCode, message));
            }
        });
    }

    /**
     * POSTs a JSON body to /v2/users/policy/update with the same len/isClickbar/mcc fields as
     * checkUserPolicy, plus the agreed policies.
     */
    public void updateUserPolicy(final Activity activity, List<JoyplePolicyInfo> policies, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleServer.getInstance().getContentServerUrl() + "/v2/users/policy/update");
        request.setRequestType(Request.RequestType.AUTHORIZATION);
        request.setContentType(Request.ContentType.JSON);
        request.setBodyType(Request.BodyType.JSON);

        request.addParameter("len", JoypleGameInfoManager.GetInstance().getJoypleLanguage());
        request.addParameter("isClickbar", JoypleGameInfoManager.GetInstance().isEnableNewPolicyUi()? "N" : "Y");
        request.addParameter("mcc", DeviceUtilsManager.GetInstance().getMcc());
        // Each policy contributes its getUpdatePolicyJsonData() object in list order. An empty
        // list sends an empty agreedPolicyList array.
        JSONArray jsonArray = new JSONArray();
        for(JoyplePolicyInfo policy : policies) {
            jsonArray.put(policy.getUpdatePolicyJsonData());
        }
        request.addParameter("agreedPolicyList", jsonArray);
        JoypleLoadingManager.GetInstance().showProgress(activity);

        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject response, Response info) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                // Success carries no content; the response body is not read.
                callback.onResult(JoypleResult.GetSuccessResult());
            }
            @Override
            public void onError(Response info) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                int errorCode = info.getAPIError().getErrorCode();
                String message = info.getAPIError().getErrorType();
                JoypleLogger.d(TAG + "updateUserPolicy Failed!!! " +errorCode + ", " + message);
                callback.onResult(JoypleResult.GetFailResult(errorCode, message));
            }
        });
    }

    /**
     * Builds the mobile terms URL as POLICY_HOST, then "/" plus a language segment unless the
     * language is Korean, then MOBILE_TERMS_URI. For example, "jp" gives POLICY_HOST +
     * "/ja/provision", "ko" gives POLICY_HOST + "/provision", and an empty or null language gives
     * POLICY_HOST + "/en/provision".
     */
    public String getClickBarGalvanoPolicy() {
        String retHost = POLICY_HOST;
        String lang = JoypleGameInfoManager.GetInstance().getJoypleLanguage();
        if (TextUtils.isEmpty(lang))
            lang = "en";
        if (!lang.equals("ko")) {
            // Only cs, jp and ct are remapped, to zh, ja and zt. Any other code such as "en" or
            // "de" is used as it is.
            switch (lang) {
                case "cs":
                    lang = "zh";
                    break;
                case "jp":
                    lang = "ja";
                    break;
                case "ct":
                    lang = "zt";
                    break;
                default:
                    break;
            }
            retHost += ("/" + lang);
        }
        return retHost + MOBILE_TERMS_URI;
    }

    /**
     * With the new UI flag on, the policy activity flow runs. Otherwise the legacy progress is
     * hidden while the click-wrap overlay is up and shown again just before the result is passed
     * on.
     */
    public void showSelectPolicyUI(final Activity activity, final IJoypleResultCallback<List<JoyplePolicyInfo>> callback) {
        if(JoypleGameInfoManager.GetInstance().isEnableNewPolicyUi()) {
            showPolicyUI(activity, callback);
        } else {
            JoypleLoadingManager.GetInstance().hideProgressWithLegacyPolicy(activity);
            showClickWrap(activity, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
                @Override
                public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                    JoypleLoadingManager.GetInstance().showProgressWithLegacyPolicy(activity);
                    callback.onResult(result);
                }
            });
        }
    }

    /**
     * Fetches the policy list and opens JoyplePolicyActivity with it, reporting back the list the
     * activity returns.
     */
    public void showPolicyUI(final Activity activity, final IJoypleResultCallback<List<JoyplePolicyInfo>> callback) {
        JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_START);
        // Already agreed: no request and no activity. START is followed straight by END, and the
        // caller gets an empty list.
        if(Joyple.getInstance().isAllowedEULA()) {
            JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_END);
            callback.onResult(JoypleResult.GetSuccessResult(new ArrayList<JoyplePolicyInfo>()));
            return;
        }

        requestPopUpPolicyInfo(activity, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
            @Override
            public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                if(!result.isSuccess()) {
                    // A fetch failure is passed straight to the caller; SHOW and END are not
                    // reported on this path.
                    callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }

                JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_SHOW);
                Intent intent = new Intent(activity, JoyplePolicyActivity.class);
                // The cast holds because requestPopUpPolicyInfo builds its content as an
                // ArrayList. Passing an ArrayList selects Intent's Serializable overload, so the
                // policies travel to the activity under "arrJoyplePolicyInfo".
                intent.putExtra("arrJoyplePolicyInfo", (ArrayList<JoyplePolicyInfo>)result.getContent());
                // The ResultReceiver's Handler is bound to the main looper, so onReceiveResult,
                // and with it the caller's callback, runs on the main thread.
                JoypleProxyActivity.RunJoypleActivity(activity, intent, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // The agreement flag is stored before END is reported, and resultCode is
                        // not consulted here.
                        JoypleSharedPreferenceManager.setAgreementStatus(Joyple.getContext(), true);
                        JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_END);

                        // The activity sends the policy list back under the same
                        // "arrJoyplePolicyInfo" key it received it under. That list becomes the
                        // success content.
                        ArrayList<JoyplePolicyInfo> policies = (ArrayList<JoyplePolicyInfo>)resultData.getSerializable("arrJoyplePolicyInfo");
                        callback.onResult(JoypleResult.GetSuccessResult(policies));
                    }
                });
            }
        });
    }


    /**
     * Shows the legacy agreement as two full-screen views laid over the activity's content instead
     * of starting a new activity. The callback fires only when the user agrees.
     */
    public void showClickWrap(final Activity activity, final IJoypleResultCallback<List<JoyplePolicyInfo>> callback) {
        JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_START);
        if(Joyple.getInstance().isAllowedEULA()) {
            JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_END);
            callback.onResult(JoypleResult.GetSuccessResult(new ArrayList<JoyplePolicyInfo>()));
            return;
        }

        JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_SHOW);
        // addContentView changes the view hierarchy, so the overlay is built inside runOnUiThread.
        // This method itself may be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Full Screen View
                RelativeLayout.LayoutParams fullScreenParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                //Dim Layout
                final RelativeLayout dimLayout = new RelativeLayout(activity);
                // A black layer at 65% alpha dims the game screen behind the agreement view.
                dimLayout.setBackgroundResource(JR.color("Black"));
                dimLayout.setAlpha(0.65f);
                // Returning true consumes every touch, so while the overlay is up nothing
                // underneath the dim layer reacts to taps.
                dimLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                // The dim layer is added before the agreement view so that the agreement view is
                // stacked above it.
                activity.addContentView(dimLayout, fullScreenParam);

                final GalvanoAgreementView galvanoAgreementView = new GalvanoAgreementView(activity);
                activity.addContentView(galvanoAgreementView, fullScreenParam);
                galvanoAgreementView.setOnGalvanoViewEvent(new GalvanoViewEventListener() {

                    @Override
                    public void onReceiveEvent(GalvanoViewEvent event) {

                        JoypleLogger.d(" showClickWrapView  wrapview");
                        // Only SUCCESS_AGREEMENT is handled. Any other event leaves both views on
                        // screen and the callback not yet called.
                        if (event.equals(GalvanoViewEvent.SUCCESS_AGREEMENT)) {
                            JoypleSharedPreferenceManager.setAgreementStatus(Joyple.getContext(), true);
                            JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_END);
                            try {
                                // Each view is removed through its own parent. Exceptions are only
                                // printed, so the callback below still runs even if removal fails.
                                final ViewManager parentViewBackground = (ViewManager) dimLayout.getParent();
                                parentViewBackground.removeView(dimLayout);

                                ViewManager parentView = (ViewManager) galvanoAgreementView.getParent();
                                parentView.removeView(galvanoAgreementView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The returned list is fixed rather than taken from the server:
                            // PRIVACY and SERVICE_AD, both marked agreed.
                            List<JoyplePolicyInfo> retPolicy = new ArrayList<>();
                            retPolicy.add(new JoyplePolicyInfo(PolicyType.PRIVACY, true));
                            retPolicy.add(new JoyplePolicyInfo(PolicyType.SERVICE_AD, true));
                            callback.onResult(JoypleResult.GetSuccessResult(retPolicy));
                        }
                    }
                });
            }
        });
    }

}
