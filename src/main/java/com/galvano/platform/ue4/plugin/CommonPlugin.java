/*
 * Bridges calls from the UE4 game side to the SDK's Common facade on Android, and sends
 * asynchronous results back as UE4SendObject messages tagged with the caller's callbackId. Init
 * parses a JSON configuration string, applies its options and auth providers, then initializes the
 * SDK. Most request methods post their work to the UI thread of JoypleConfig.UEGameActivity. In
 * the SDK callback they send result code 1 on success or 0 otherwise, along with any content,
 * error code and message. Plain getters and setters forward synchronously on the caller's thread,
 * and a static flag makes the native event receiver register only once.
 */
package com.galvano.platform.ue4.plugin;

import android.widget.Toast;

import com.galvano.platform.Joyple;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.common.JoypleStatusManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.idp.JoypleAppleAuthInfo;
import com.galvano.platform.common.idp.JoypleFacebookAuthInfo;
import com.galvano.platform.common.idp.JoypleGoogleAuthInfo;
import com.galvano.platform.common.idp.JoypleVTCAuthInfo;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.common.notice.JoypleNoticeInfos;
import com.galvano.platform.common.notice.maintenance.MaintenanceInfo;
import com.galvano.platform.common.policy.JoypleCheckUserPolicyResult;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;
import com.galvano.platform.common.webview.JoypleWebViewInfo;
import com.galvano.platform.ue4.JoypleConfig;
import com.galvano.platform.ue4.UE4SendObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance fields, so separate instances behave alike; the only shared state is the
 * static receiver flag and the activity held in JoypleConfig.
 */
public class CommonPlugin {
    /**
     * Prefixed to every log format string and passed to each UE4SendObject as its log tag.
     */
    private static final String TAG = JoypleUtil.GetClassTagName(CommonPlugin.class);
    /**
     * Static and shared by all instances: the first SetNativeEventReceiver call flips it from
     * false to true, and nothing here resets it.
     */
    private static AtomicBoolean mAddJoypleStatus = new AtomicBoolean();

    /**
     * Expects a JSON object string; missing keys take org.json's opt defaults, which are 0 for
     * game_code, market and log_level, an empty string for the text fields and false for the
     * booleans.
     */
    public void Init(String initData) {
        // Parsing and every SDK call run on the UI thread, so Init returns at once and sends no
        // result message to the engine.
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Malformed text throws JSONException here, before any setter runs, so the SDK
                    // is left unconfigured and Common.Init is never reached.
                    JSONObject jsonObject = new JSONObject(initData);
                    int GameCode = jsonObject.optInt("game_code");
                    String ClientSecretKey = jsonObject.optString("client_secret_key");
                    int MarketCode = jsonObject.optInt("market");
                    int LogLevelCode = jsonObject.optInt("log_level");
                    boolean EnableChinaBuild = jsonObject.optBoolean("enable_china_build");
                    boolean IgnoreEula = jsonObject.optBoolean("ignore_eula");
                    boolean EnableNewPolicyUi = jsonObject.optBoolean("enable_new_policy_ui");
                    String FCMSenderKey = jsonObject.optString("fcm_sender_id");
                    boolean UseChineseRealNameDuplicate = jsonObject.optBoolean("use_chinese_real_name_duplicate");

                    // The provider list keeps the order of the auth_provider array, e.g. a GOOGLE
                    // entry followed by an APPLE entry yields a Google auth info and then an Apple
                    // one.
                    List<IIdpAuthInfo> idpAuthInfoList = new ArrayList<>();
                    JSONArray authProviderInfoArr = jsonObject.optJSONArray("auth_provider");
                    // An absent auth_provider key leaves the list empty, and SetAuthProviders then
                    // receives a zero-length array.
                    if(authProviderInfoArr != null) {
                        for(int i = 0; i < authProviderInfoArr.length(); i++ ) {
                            JSONObject jsonInfo = authProviderInfoArr.optJSONObject(i);

                            int authTypeCode= jsonInfo.optInt("auth_type");
                            // Entries are told apart only by their numeric auth_type; a type other
                            // than the four handled below adds nothing to the list.
                            AuthType authType = AuthType.valueOf(authTypeCode);

                            if(authType == AuthType.GOOGLE) {
                                String GoogleServerID= jsonInfo.optString("google_server_id");
                                idpAuthInfoList.add(new JoypleGoogleAuthInfo(GoogleServerID));
                            } else if(authType == AuthType.FACEBOOK){
                                String FacebookAppID= jsonInfo.optString("facebook_app_id");
                                idpAuthInfoList.add(new JoypleFacebookAuthInfo(FacebookAppID));
                            } else if(authType == AuthType.APPLE) {
                                // The Apple provider takes no fields from its entry, unlike the
                                // other three.
                                idpAuthInfoList.add(new JoypleAppleAuthInfo());
                            } else if(authType == AuthType.VTC) {
                                String VtcClientId = jsonInfo.optString("vtc_client_id");
                                String VtcClientSecret = jsonInfo.optString("vtc_client_secret");
                                idpAuthInfoList.add(new JoypleVTCAuthInfo(VtcClientId, VtcClientSecret));
                            }
                        }
                    }

                    // This check comes after provider parsing but before any SDK setter, so an
                    // empty client_secret_key stops initialization with nothing applied. The
                    // exception is not a JSONException, so the catch below does not handle it.
                    if (ObjectUtils.isEmpty(ClientSecretKey))
                        throw new JoypleRuntimeException("Joyple Init Error! Confirm Galvano SDK client secret.");

                    // Log level and market codes become SDK enums here; when their keys are
                    // absent, both lookups receive 0.
                    LogLevel logLevel = LogLevel.valueOf(LogLevelCode);

                    Market market = Market.ValueOf(MarketCode);
                    // Every option is applied before Common.Init, which then gets the activity,
                    // secret, game code, market and log level.
                    Joyple.Message.SetFcmSenderId(JoypleConfig.UEGameActivity, FCMSenderKey);
                    Joyple.Common.SetIgnoreEura(IgnoreEula);
                    Joyple.Common.SetNewPolicyUi(EnableNewPolicyUi);
                    Joyple.Common.SetChinaBuild(EnableChinaBuild);
                    Joyple.Common.SetUseChineseRealNameDuplicate(UseChineseRealNameDuplicate);
                    // Passing a zero-length array to toArray makes it allocate a correctly sized
                    // IIdpAuthInfo array.
                    Joyple.Common.SetAuthProviders(idpAuthInfoList.toArray(new IIdpAuthInfo[0]));
                    Joyple.Common.Init(JoypleConfig.UEGameActivity, ClientSecretKey, GameCode, market, logLevel);

                    // initData holds client secrets, so only the game code is logged
                    JoypleLogger.v(TAG + "Init ( gameCode : %d )", GameCode);

                } catch (JSONException e) {
                    // Only JSON errors are handled, and only by printing the stack trace.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Registers a single SDK status listener that captures callbackId, so every later status event
     * is reported under the first caller's id.
     */
    public void SetNativeEventReceiver(final String callbackId) {
        JoypleLogger.v(TAG + "SetNativeEventReceiver ( callbackId : %s )", callbackId);

        // compareAndSet lets exactly one caller through even under concurrent calls; any later
        // call, even one with a new callbackId, only logs.
        if(mAddJoypleStatus.compareAndSet(false, true)) {
            Joyple.Common.SetNativeEventReceiver(new IJoypleResultCallback<JoypleStatusManager.Status>() {
                @Override
                public void onResult(JoypleResult<JoypleStatusManager.Status> result) {
                    // Each status event goes out as {"eventName": status value} with result code
                    // 1.
                    Map<String, Object> response = new HashMap<String, Object>();
                    response.put("eventName", result.getContent().getValue());

                    new UE4SendObject.Builder(callbackId, 1, true)
                            .methodName("RequestJoypleServiceURL(branchURL, callbackId)")
                            .responseData(response)
                            .logTag(CommonPlugin.TAG)
                            .build().SendUE4Message();
                }
            });
        }
    }

    /**
     * Posts the request to the UI thread and relays the SDK's JSONObject content, error code and
     * message under callbackId.
     */
    public void RequestJoypleServiceURL(final String branchURL, final String callbackId) {
        JoypleLogger.v(TAG + "RequestJoypleServiceURL ( branchURL : %s, callbackId : %s)", branchURL, callbackId);
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Joyple.Common.RequestJoypleServiceURL(branchURL, new IJoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> result) {
                        // isSuccess() maps to result code 1, otherwise 0; content and error fields
                        // are passed exactly as the SDK returned them.
                        new UE4SendObject.Builder(callbackId,
                                result.isSuccess() ? 1 : 0)
                                .methodName("RequestJoypleServiceURL(branchUrl, callbackId)")
                                .responseData(result.getContent())
                                .errorCode(result.getErrorCode())
                                .errorMessage(result.getErrorMessage())
                                .logTag(CommonPlugin.TAG)
                                .build().SendUE4Message();
                    }
                });
            }
        });
    }

    /**
     * This getter and the four below forward synchronously on the caller's thread and return
     * whatever string the SDK gives, with no UI-thread posting.
     */
    public String GetAccountServiceURL() {
        return Joyple.Common.GetAccountServiceURL();
    }

    public String GetConentsServiceURL() {
        return Joyple.Common.GetConentsServiceURL();
    }

    public String GetBillingServiceURL() {
        return Joyple.Common.GetBillingServiceURL();
    }

    public String GetSystemServiceURL() {
        return Joyple.Common.GetSystemServiceURL();
    }

    public String GetMessageServiceURL() {
        return Joyple.Common.GetMessageServiceURL();
    }

    /**
     * Relays the maintenance status; when the content is null, no response data is set and the
     * code still follows isSuccess().
     */
    public void RequestMaintenanceInfo(final String callbackId) {
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Joyple.Common.RequestMaintenanceInfo(JoypleConfig.UEGameActivity, new IJoypleResultCallback<MaintenanceInfo>() {
                    @Override
                    public void onResult(JoypleResult<MaintenanceInfo> result) {
                        new UE4SendObject.Builder(callbackId, (result.isSuccess() ? 1 : 0))
                                .methodName("RequestMaintenanceInfo(callbackId)")
                                .responseData(result.getContent() != null ? result.getContent().getRawData() : null)
                                .errorCode(result.getErrorCode())
                                .errorMessage(result.getErrorMessage())
                                .logTag(CommonPlugin.TAG)
                                .build().SendUE4Message();
                    }
                });
            }
        });
    }

    /**
     * Synchronously reads the SDK's current maintenance info and returns its raw data as a string,
     * or an empty string when the SDK returns null.
     */
    public String GetMaintenanceInfo() {
        MaintenanceInfo maintenanceInfo = Joyple.Common.GetMaintenanceInfo();
        if (maintenanceInfo == null) {
            return "";
        }

        return maintenanceInfo.getRawData().toString();
    }

    /**
     * Shows the SDK's maintenance UI; the callback has no content, so only the status code, error
     * code and message go back.
     */
    public void ShowMaintenanceInfoByUI(final String callbackId) {
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Joyple.Common.ShowMaintenanceInfoByUi(JoypleConfig.UEGameActivity, new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        new UE4SendObject.Builder(callbackId, (result.isSuccess() ? 1 : 0))
                                .methodName("ShowMaintenanceInfoByUI(callbackId)")
                                .errorCode(result.getErrorCode())
                                .errorMessage(result.getErrorMessage())
                                .logTag(CommonPlugin.TAG)
                                .build().SendUE4Message();
                    }
                });
            }
        });
    }

    /**
     * Static, unlike most methods here, so it can be called without an instance; it sets the same
     * option that Init applies from ignore_eula.
     */
    public static void SetIgnoreEura(boolean value) {
        Joyple.Common.SetIgnoreEura(value);
    }

    /**
     * Sets the same option that Init applies from enable_new_policy_ui, and IsEnableNewPolicyUI
     * reads it back through the SDK.
     */
    public void SetNewPolicyUI(boolean value) {
        Joyple.Common.SetNewPolicyUi(value);
    }

    public static boolean IsEnableNewPolicyUI() {
        return Joyple.Common.IsEnableNewPolicyUI();
    }

    /**
     * Passes language to the SDK unchanged and relays its JSONObject result.
     */
    public void RequestPolicyURL(final String language, final String callbackId) {
        JoypleLogger.v(TAG + "RequestPolicyURL ( language : %s, callbackId : %s )", language, callbackId);
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Joyple.Common.RequestPolicyUrl(JoypleConfig.UEGameActivity, language, new IJoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> result) {
                        new UE4SendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                                .methodName("RequestPolicyURL(language, callbackId)")
                                .responseData(result.getContent())
                                .errorCode(result.getErrorCode())
                                .errorMessage(result.getErrorMessage())
                                .logTag(CommonPlugin.TAG)
                                .build().SendUE4Message();
                    }
                });
            }
        });


    }

    /**
     * Unlike the posted request methods, this calls the SDK directly on the caller's thread.
     */
    public void RequestPolicyInfo(final String callbackId) {
        JoypleLogger.v(TAG + "RequestPolicyInfo ( callbackId : %s )", callbackId);
        Joyple.Common.RequestPolicyInfo(JoypleConfig.UEGameActivity, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
            @Override
            public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                UE4SendObject.Builder builder = new UE4SendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                        .methodName("RequestPolicyInfo(callbackId)")
                        .errorCode(result.getErrorCode())
                        .errorMessage(result.getErrorMessage())
                        .logTag(CommonPlugin.TAG);
                // Content is wrapped as {"info":[item JSON, ...]}, so an empty list gives
                // {"info":[]} and null content sends no response data.
                if (result.getContent() != null) {
                    try {
                        JSONObject resultObject = new JSONObject();
                        JSONArray array = new JSONArray();
                        for (JoyplePolicyInfo item : result.getContent()) {
                            array.put(item.getJsonData());
                        }
                        resultObject.put("info", array);
                        builder.responseData(resultObject);
                    } catch (JSONException e) {

                    }
                }

                // The message is sent in every case; if building the JSON failed, it goes out
                // without response data.
                builder.build().SendUE4Message();
            }
        });

    }

    /**
     * Called on the caller's thread; reports the policies returned by the UI in the same
     * {"info":[...]} shape as RequestPolicyInfo.
     */
    public void ShowPolicyUI(final String callbackId) {
        JoypleLogger.v(TAG + "ShowPolicyUI ( callbackId : %s )", callbackId);
        Joyple.Common.ShowPolicyUI(JoypleConfig.UEGameActivity, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
            @Override
            public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                UE4SendObject.Builder builder = new UE4SendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                        .methodName("ShowPolicyUI(callbackId)")
                        .errorCode(result.getErrorCode())
                        .errorMessage(result.getErrorMessage())
                        .logTag(CommonPlugin.TAG);

                // Null content leaves the builder without response data, while the code still
                // follows isSuccess().
                if (result.getContent() != null) {
                    try {
                        JSONObject resultObject = new JSONObject();
                        JSONArray array = new JSONArray();
                        for (JoyplePolicyInfo item : result.getContent()) {
                            array.put(item.getJsonData());
                        }
                        resultObject.put("info", array);
                        builder.responseData(resultObject);
                    } catch (JSONException e) {

                    }
                }

                builder.build().SendUE4Message();
            }
        });
    }

    /**
     * Posts the check to the UI thread and sends the content's raw data when the content is
     * present.
     */
    public void CheckUserPolicy(final String callbackId) {
        JoypleLogger.v(TAG + "CheckUserPolicy ( callbackId : %s )", callbackId);
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Joyple.Common.CheckUserPolicy(JoypleConfig.UEGameActivity, new IJoypleResultCallback<JoypleCheckUserPolicyResult>() {
                    @Override
                    public void onResult(JoypleResult<JoypleCheckUserPolicyResult> result) {
                        new UE4SendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                                .methodName("CheckUserPolicy(callbackId)")
                                .responseData(result.getContent() != null ? result.getContent().getRawData() : null)
                                .errorCode(result.getErrorCode())
                                .errorMessage(result.getErrorMessage())
                                .logTag(CommonPlugin.TAG)
                                .build().SendUE4Message();
                    }
                });
            }
        });
    }

    /**
     * data is expected as a JSON object with an agreedPolicyList array, and each element becomes
     * one JoyplePolicyInfo, e.g. a two-element array yields two entries.
     */
    public void UpdateUserPolicy(final String data, final String callbackId) {
        JoypleLogger.v(TAG + "UpdateUserPolicy ( data : %s, callbackId : %s)", data, callbackId);
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<JoyplePolicyInfo> infos = new ArrayList<>();
                try {
                    JSONObject object = new JSONObject(data);
                    JSONArray array = object.optJSONArray("agreedPolicyList");
                    // A missing or non-array agreedPolicyList leaves the list empty, and
                    // UpdateUserPolicy below still runs with it.
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            infos.add(new JoyplePolicyInfo(array.optJSONObject(i)));
                        }
                    }
                } catch (JSONException e) {
                    // Parse errors are only printed; entries added before the error stay in the
                    // list, and the update below still runs.
                    e.printStackTrace();
                }

                // The callback has no content, so only the status code, error code and message are
                // relayed.
                Joyple.Common.UpdateUserPolicy(JoypleConfig.UEGameActivity, infos, new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        new UE4SendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                                .methodName("UpdateUserPolicy(callbackId)")
                                .errorCode(result.getErrorCode())
                                .errorMessage(result.getErrorMessage())
                                .logTag(CommonPlugin.TAG)
                                .build().SendUE4Message();
                    }
                });
            }
        });

    }

    /**
     * Relays notices as the content's getRawDataWithJson() value, or with no data when the content
     * is null.
     */
    public void RequestNoticeInfos(final String callbackId) {
        JoypleLogger.v(TAG + "RequestNoticeInfos ( callbackId : %s )", callbackId);
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Joyple.Common.RequestNoticeInfos(JoypleConfig.UEGameActivity, new IJoypleResultCallback<JoypleNoticeInfos>() {
                    @Override
                    public void onResult(JoypleResult<JoypleNoticeInfos> result) {
                        new UE4SendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                                .methodName("RequestNoticeInfos(callbackId)")
                                .responseData(result.getContent() != null ? result.getContent().getRawDataWithJson() : null)
                                .errorCode(result.getErrorCode())
                                .errorMessage(result.getErrorMessage())
                                .logTag(CommonPlugin.TAG)
                                .build().SendUE4Message();
                    }
                });
            }
        });
    }

    /**
     * Same flow as RequestNoticeInfos, but lv and vip are forwarded to the SDK along with the
     * request.
     */
    public void RequestNoticeInfosWithUserData(final int lv, final int vip, final String callbackId) {
        JoypleLogger.v(TAG + "RequestNoticeInfosWithUserData ( lv : %d, vip : %d, callbackId : %s )", lv, vip, callbackId);
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Joyple.Common.RequestNoticeInfosWithUserData(JoypleConfig.UEGameActivity, lv, vip, new IJoypleResultCallback<JoypleNoticeInfos>() {
                    @Override
                    public void onResult(JoypleResult<JoypleNoticeInfos> result) {
                        new UE4SendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                                .methodName("RequestNoticeInfosWithUserData(callbackId, lv, vip)")
                                .responseData(result.getContent() != null ? result.getContent().getRawDataWithJson() : null)
                                .errorCode(result.getErrorCode())
                                .errorMessage(result.getErrorMessage())
                                .logTag(CommonPlugin.TAG)
                                .build().SendUE4Message();
                    }
                });
            }
        });
    }

    /**
     * Opens url in the SDK web view from the UI thread; isEnableLoadingBar is passed through
     * unchanged.
     */
    public void ShowWebviewByUI(final boolean isEnableLoadingBar, final String url, final String callbackId) {
        JoypleLogger.v(TAG + "ShowWebviewByUI ( isEnableLoadingBar : %s, url : %s, callbackId : %s )", isEnableLoadingBar, url, callbackId);
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Joyple.Common.ShowWebview(JoypleConfig.UEGameActivity, isEnableLoadingBar, url, new IJoypleResultCallback<JoypleWebViewInfo>() {
                    @Override
                    public void onResult(JoypleResult<JoypleWebViewInfo> result) {
                        // The JoypleWebViewInfo result is not read, so the engine always gets
                        // result code 1 with no data or error fields.
                        new UE4SendObject.Builder(callbackId, 1)
                                .methodName("ShowWebview")
                                .logTag(CommonPlugin.TAG)
                                .build().SendUE4Message();
                    }
                });
            }
        });
    }

    /**
     * Calls the SDK from the caller's thread rather than posting to the UI thread.
     */
    public void RequestCountryCode(final String callbackId) {
        JoypleLogger.v(TAG + "RequestCountryCode ( callbackId : %s )", callbackId);
        Joyple.Common.RequestCountryCode(new IJoypleResultCallback<String>() {
            @Override
            public void onResult(JoypleResult<String> result) {
                // The default builder is filled from result, and only a successful result adds
                // {"code": country code} as response data.
                UE4SendObject.Builder sendObject = UE4SendObject.CreateDefaultSendObjectBuilder(callbackId, "RequestCountryCode(callbackID)", result);
                if (result.isSuccess()) {
                    Map<String, Object> response = new LinkedHashMap<>();
                    response.put("code", result.getContent());
                    sendObject.responseData(response);
                }

                sendObject.build().SendUE4Message();
            }
        });
    }

    /**
     * The language code is passed through unchanged, and GetJoypleLanguage reads the SDK's current
     * value back.
     */
    public void SetJoypleLanguage(final String languageCode) {
        JoypleLogger.v(TAG + "SetJoypleLanguage ( languageCode : %s )", languageCode);
        Joyple.Common.SetJoypleLanguage(languageCode);
    }

    public String GetJoypleLanguage() {
        JoypleLogger.v(TAG + "GetJoypleLanguage ()");
        return Joyple.Common.GetJoypleLanguage();
    }

    /**
     * A runtime toggle, separate from registering a VTC provider in Init; GetVTCEnabled reads it
     * back.
     */
    public void SetVTCEnabled(boolean value) {
        JoypleLogger.v(TAG + "SetVTCEnabled ( enable : %s )", value);
        Joyple.Common.SetVTCEnabled(value);
    }

    public boolean GetVTCEnabled() {
        return Joyple.Common.GetVTCEnabled();
    }
    /**
     * Calls the SDK from the caller's thread to ask whether a Google user exists.
     */
    public void CheckExistGoogleUser(final String callbackId) {
        JoypleLogger.v(TAG + "CheckExistGoogleUser ( callbackId : %s )", callbackId);
        Joyple.Common.CheckExistGoogleUser(new IJoypleResultCallback<Boolean>() {
            @Override
            public void onResult(JoypleResult<Boolean> result) {
                UE4SendObject.Builder sendObject = new UE4SendObject.Builder(callbackId, result.isSuccess() ? 1 : 0)
                        .methodName("CheckExistGoogleUser(callbackId)")
                        .errorCode(result.getErrorCode())
                        .errorMessage(result.getErrorMessage())
                        .logTag(CommonPlugin.TAG);
                // A non-null Boolean is sent as {"is_exist": value} even when the result is not a
                // success, and null content sends no data.
                if (result.getContent() != null) {
                    Map<String, Object> response = new HashMap<>();
                    response.put("is_exist", result.getContent());
                    sendObject.responseData(response);
                }

                sendObject.build().SendUE4Message();
            }
        });
    }

    /**
     * Sets the same option that Init applies from enable_china_build, and IsChinaBuild reads it
     * back.
     */
    public void SetChinaBuild(boolean isUse) {
        JoypleLogger.v(TAG + "SetChinaBuild ( enable : %s )", isUse);
        Joyple.Common.SetChinaBuild(isUse);
    }

    public boolean IsChinaBuild() {
        JoypleLogger.v(TAG + "IsChinaBuild ()");
        return Joyple.Common.IsChinaBuild();
    }

    /**
     * Sets the same option that Init applies from use_chinese_real_name_duplicate.
     */
    public void SetUseChineseRealNameDuplicate(boolean isUse) {
        JoypleLogger.v(TAG + "SetUseChineseRealNameDuplicate ( enable : %s )", isUse);
        Joyple.Common.SetUseChineseRealNameDuplicate(isUse);
    }

    /**
     * Forwarded unchanged; no Init key sets this option.
     */
    public void SetActiveGuestTypeInLoginUI(boolean active) {
        JoypleLogger.v(TAG + "SetActiveGuestTypeInLoginUI ( enable : %s )", active);
        Joyple.Common.SetActiveGuestTypeInLoginUI(active);
    }

    /**
     * The device getters forward synchronously, and all of them except GetDeviceModel pass the
     * game activity as context.
     */
    public String GetDeviceMCC() {
        JoypleLogger.v(TAG + "GetDeviceMCC ()");
        return Joyple.Common.GetDeviceMcc(JoypleConfig.UEGameActivity);
    }

    public String GetDeviceLanguage() {
        JoypleLogger.v(TAG + "GetDeviceLanguage ()");
        return Joyple.Common.GetDeviceLanguage(JoypleConfig.UEGameActivity);
    }

    public String GetDeviceId() {
        JoypleLogger.v(TAG + "GetDeviceId ()");
        return Joyple.Common.GetDeviceId(JoypleConfig.UEGameActivity);
    }

    public String GetDeviceModel() {
        JoypleLogger.v(TAG + "GetDeviceModel ()");
        return Joyple.Common.GetDeviceModel();
    }

    /**
     * Android requires toasts on the UI thread, so the message is posted there and shown for
     * Toast.LENGTH_SHORT.
     */
    public void ShowToast(final String msg) {
        JoypleLogger.v(TAG + "ShowToast ( message : %s )", msg);
        JoypleConfig.UEGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(JoypleConfig.UEGameActivity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
