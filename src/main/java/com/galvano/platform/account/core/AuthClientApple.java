/*
 * Signs a user in with Apple through a web view and feeds the result into the shared account flow
 * of the base client. idpLogin opens the login page and splits the returned data into an identity
 * token and an SNS key. It then reads the user id from the token's payload and keeps all three in
 * fields. authorizeByType and linkService call idpLogin first and read those fields through
 * getAcountInfo, so the fields must be filled before any server call. After checkAccount, the EULA
 * flag is stored and the policy UI is shown or skipped before joypleAuthorize runs. The single
 * shared instance keeps this state between calls.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.webview.JoypleWebViewInfo;
import com.galvano.platform.common.webview.JoypleWebViewManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClientApple extends AuthClient {
    private final static String TAG = JoypleUtil.GetClassTagName(AuthClientApple.class);

    /**
     * Identity token part of the web view data, empty until the first successful idpLogin;
     * getToken returns it, so it is what goes out as sns_access_token.
     */
    private String mAppleAccessToken = "";
    /**
     * Second colon-separated part of the web view data, sent to the server as sns_key.
     */
    private String mAppleSnsKey = "";

    /**
     * Taken from the "sub" entry of the token payload; getEmail also returns it, so the email slot
     * carries this id.
     */
    private String mAppleId = "";

    /**
     * The holder class is loaded only on the first call, and the JVM initializes it once, so every
     * caller gets the same instance.
     */
    public static AuthClientApple getInstance() {
        return JoypleSingletonHolder.instance;
    }

    @Override
    public void init(Activity activity, final IJoypleResultCallback<AuthClient> callback) {
        // No setup is needed for Apple, so this reports success at once with the shared instance;
        // a null callback makes it a no-op.
        if (null != callback) {
            callback.onResult(JoypleResult.GetSuccessResult(getInstance()));
        }
    }

    @Override
    public void setExtraData(Bundle extraData) {
    }

    @Override
    protected void authorizeByType(Activity activity, int type, IJoypleResultCallback<Void> callback) {
        // Set before any asynchronous step, so the requested type holds for the whole login chain
        // below.
        _serviceType = type;
        idpLogin(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                // The web view failure is re-wrapped with the same code and message, so a cancel
                // arrives as -501 and empty data as -522.
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }
                // The account map is built only after idpLogin succeeded, so it carries the id and
                // token just parsed.
                checkAccount(activity, Request.RequestType.COMMON, getAcountInfo(), new IJoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> result) {
                        if (!result.isSuccess()) {
                            handleError(result, callback);
                            return;
                        }

                        JSONObject content = result.getContent();

                        // optInt returns 0 when "policy" is missing or not a number, so only an
                        // explicit 1 marks the account as having agreed.
                        if (content.optInt("policy") == 1) {
                            // EULA에 동의 한 계정일 경우
                            Joyple.getInstance().setAllowedEULA(true);
                        } else {
                            Joyple.getInstance().setAllowedEULA(false);
                        }

                        // When the EULA step is ignored, the policy UI is skipped and
                        // authorization proceeds with the flag just stored.
                        if (Joyple.getInstance().isIgnoreEURA()) {
                            joypleAuthorize(activity, callback);
                            return;
                        }

                        JoyplePolicyManager.GetInstance().showSelectPolicyUI(activity, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
                            @Override
                            public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                                // A failed or declined policy selection ends the session and
                                // reports -521 with the UI's message; joypleAuthorize is not
                                // reached.
                                if (!result.isSuccess()) {
                                    doExpiresSession();
                                    callback.onResult(JoypleResult.GetFailResult(-521, result.getErrorMessage()));
                                    return;
                                }

                                joypleAuthorize(activity, callback);
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void linkService(final Activity activity, final IJoypleResultCallback<Void> callback) {
        _serviceType = 3; // 링크 거래타입으로 set
        idpLogin(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    callback.onResult(result);
                    return;
                }

                // Linking skips the account check and policy UI entirely; the link result is
                // forwarded unchanged.
                thirdPartyAccountLink(activity, getAcountInfo(), new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    @Override
    public void linkServiceBySnsToken(Activity activity, String token, IJoypleResultCallback<Void> callback) {
        // Token-based linking is not offered for Apple: it fails with -500 at once and leaves
        // every field untouched.
        callback.onResult(JoypleResult.GetFailResult(-500, "Not Supported AP"));
    }

    @Override
    public void autoIdpLogin(Activity activity, IJoypleResultCallback<Void> callback) {
        // There is no stored Apple session to restore, so auto sign-in succeeds immediately and
        // later calls use whatever the fields already hold, empty on a fresh instance.
        callback.onResult(JoypleResult.GetSuccessResult());
    }

    @Override
    public void idpLogin(Activity activity, final IJoypleResultCallback<Void> callback) {
        // The callback reports either a closed view or the data the login page handed back.
        JoypleWebViewManager.GetInstance().showWebViewByAppleLogin(activity, JoypleAccountAPI.getUrl(JoypleAccountAPI.APPLE_LOGIN_URI), new IJoypleResultCallback<JoypleWebViewInfo>() {
            @Override
            public void onResult(JoypleResult<JoypleWebViewInfo> result) {
                JoypleWebViewInfo info = result.getContent();

                // Closing the view counts as a user cancel (-501), and the stored fields keep
                // their earlier values.
                if (info.getEvent() == JoypleWebViewInfo.eWebViewEvent.CLOSE_VIEW) {
                    callback.onResult(JoypleResult.GetFailResult(-501, "User canceled log in."));
                    return;
                }

                // Empty or null data fails with -522, again before any field is changed.
                if (TextUtils.isEmpty(info.getData())) {
                    callback.onResult(JoypleResult.GetFailResult(-522, "LOGIN_ERROR"));
                    return;
                }

                // data 형식: "<id token>:<sns key>"
                String[] token = info.getData().split(":");
                // Example: data "aaa.bbb.ccc:key1" yields the token "aaa.bbb.ccc", stored whole,
                // and the SNS key "key1".
                mAppleAccessToken = token[0];
                mAppleSnsKey = token[1];

                // id token(JWT)의 payload 부분
                String payload = token[0].split("\\.")[1];

                // The payload is decoded as URL-safe Base64 and turned into text with the platform
                // default charset; the text is then split on commas instead of being parsed as
                // JSON.
                String[] arrayData = new String(Base64.decode(payload, Base64.URL_SAFE)).split(",");

                Map<String, String> userData = new HashMap<String, String>();
                // Each piece is stripped of quotes and braces and then split on colons. Example:
                // {"iss":"x","sub":"123"} becomes iss -> x and sub -> 123.
                for (int i = 0; i < arrayData.length; ++i) {
                    arrayData[i] = arrayData[i].replace("\"", "");
                    arrayData[i] = arrayData[i].replace("{", "");
                    arrayData[i] = arrayData[i].replace("}", "");

                    String[] data = arrayData[i].split(":");
                    // A piece with no colon gets an empty value, and a later duplicate key
                    // replaces the earlier one.
                    userData.put(data[0], data.length > 1 ? data[1] : "");
                }
                // If the payload has no "sub" entry, mAppleId becomes null.
                mAppleId = userData.get("sub");

                callback.onResult(JoypleResult.GetSuccessResult());
            }
        });
    }

    @Override
    protected Map<String, Object> getAcountInfo() {
        // Sent to checkAccount and thirdPartyAccountLink; the fields are read at call time, so
        // idpLogin must already have run.
        Map<String, Object> accInfo = new HashMap<>();
        accInfo.put("login_type", getAuthType().getLoginType());
        accInfo.put("id", mAppleId);
        accInfo.put("sns_access_token", getToken());
        accInfo.put("sns_key", mAppleSnsKey);

        try {
            JSONObject obj = new JSONObject();
            // extra_data is sent as the JSON text {"service_type":"web"}, a string value rather
            // than a nested object.
            obj.put("service_type", "web");
            accInfo.put("extra_data", obj.toString());
        } catch (JSONException e) {
            // If building the JSON fails, the map is still returned, only without extra_data.
            JoypleLogger.d(TAG + "JSONException = %s", e.getMessage());
        }

        return accInfo;
    }

    @Override
    protected AuthType getAuthType() {
        return AuthType.APPLE;
    }

    @Override
    protected void notifySessionStatus() {
        // Records Apple as the current auth type on the shared Joyple instance.
        Joyple.getInstance().setAuthType(getAuthType());
    }

    @Override
    protected String getToken() {
        return mAppleAccessToken;
    }

    @Override
    protected String getEmail() {
        return mAppleId;
    }

    @Override
    protected String getPwd() {
        // Apple has no password; this client returns null, where the Facebook and Google clients
        // return an empty string.
        return null;
    }

    private static final class JoypleSingletonHolder {
        public static final AuthClientApple instance = new AuthClientApple();
    }
}
