/*
 * Holds the Common API's implementations in one lazily created singleton. Nearly every method
 * forwards to another singleton: game settings and flags to JoypleGameInfoManager, server URLs to
 * JoypleServer, maintenance, policy, notice and web-view work to their managers, and device values
 * to DeviceUtilsManager. initialize must run first, since it hands the client secret, game code
 * and market to JoypleGameInfoManager, whose getters this class reads back. requestCountryCode is
 * the only method that builds its own server request, a GET against the common server URL.
 */
package com.galvano.platform.common;

import android.app.Activity;
import android.content.Context;

import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.common.log.collection.JoypleLogManager;
import com.galvano.platform.common.notice.JoypleNoticeInfos;
import com.galvano.platform.common.notice.JoypleNoticeManager;
import com.galvano.platform.common.notice.maintenance.MaintenanceInfo;
import com.galvano.platform.common.notice.maintenance.MaintenanceManager;
import com.galvano.platform.common.policy.JoypleCheckUserPolicyResult;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.server.JoypleServerService;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.webview.JoypleWebViewInfo;
import com.galvano.platform.common.webview.JoypleWebViewManager;

import org.json.JSONObject;

import java.util.List;

/**
 * The back end of Joyple.Common: starts the SDK and hands each call to the manager that does it.
 */
public class JoypleCommonImpl {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleCommonImpl.class);

    /**
     * Holder idiom: INSTANCE is created when GetInstance first touches the holder class.
     */
    private static final class JoypleCommonImplHolder {
        private static final JoypleCommonImpl INSTANCE = new JoypleCommonImpl();
    }

    public static JoypleCommonImpl GetInstance() {
        return JoypleCommonImplHolder.INSTANCE;
    }

    public void initialize(Activity activity, String clientSecret, int gameCode, Market market, LogLevel logLevel) {
        // The log level is set before anything else, so the debug line below already follows the
        // chosen level.
        setLogLevel(activity, logLevel);
        JoypleLogger.d(TAG + "initialize ( gameCode : %d, market : %s )", gameCode, market);
        // Game info is set up before the device, language and log managers, and receives the
        // values getClientSecret, getGameCode and getMarket return later.
        JoypleGameInfoManager.GetInstance().initialize(activity, clientSecret, gameCode, market);
        DeviceUtilsManager.GetInstance().initialize(activity);
        LanguageDataAdapter.GetInstance().initialize();
        JoypleLogManager.GetInstance().initialize(activity);
    }

    public void setLogLevel(Context context, LogLevel logLevel) {
        JoypleLogger.SetLogLevel(context, logLevel);
    }

    /**
     * The providers are handed to the account module's Joyple instance; this class keeps no copy.
     */
    public void setAuthProviders(IIdpAuthInfo... authProviders) {
        Joyple.getInstance().setAuthProviders(authProviders);
    }

    /**
     * Each call registers another listener through addStatusCallback. Every status it reports is
     * passed to the game wrapped as a success result; no failure result is produced here.
     */
    public void setNativeEventReceiver(final IJoypleResultCallback<JoypleStatusManager.Status> callback) {
        JoypleStatusManager.GetInstance().addStatusCallback(new JoypleStatusManager.IStatusCallback() {
            @Override
            public void notityStatus(JoypleStatusManager.Status status) {
                callback.onResult(JoypleResult.GetSuccessResult(status));
            }
        });
    }

    /**
     * Once the server list is known, the device's country and the key info (with the server's
     * settings) are asked for as well.
     */
    public void requestJoypleServiceUrl(String endPoint, final IJoypleResultCallback<JSONObject> callback) {
        JoypleServerService.RequestGlobalServerInfo(endPoint, new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                // Country code and key info are fetched only after a successful answer;
                // requestCrytInfo is given no callback, so its outcome is not reported to this
                // caller.
                if (result.isSuccess()) {
                    JoypleGameInfoManager.GetInstance().settingCountryCode();
                    JoypleGameInfoManager.GetInstance().requestCrytInfo(null);
                }
                // The server-info result reaches the caller unchanged, success or failure.
                callback.onResult(result);
            }
        });
    }

    /**
     * These URL getters read JoypleServer's current values and send no request of their own.
     */
    public String getAccountServiceURL() {
        return JoypleServer.getInstance().getAccountServerUrl();
    }

    public String getConentsServiceURL() {
        return JoypleServer.getInstance().getContentServerUrl();
    }

    public String getBillingServiceURL() {
        return JoypleServer.getInstance().getBillServerUrl();
    }

    public String getSystemServiceURL() {
        return JoypleServer.getInstance().getCommonServerUrl();
    }

    public String getMessageServiceURL() {
        return JoypleServer.getInstance().getMessageServerUrl();
    }

    public void requestMaintenanceInfo(Context context, IJoypleResultCallback<MaintenanceInfo> callback) {
        MaintenanceManager.GetInstance().requestMaintenanceInfo(context, callback);
    }

    /**
     * Returns whatever MaintenanceManager currently holds; this method itself starts no request.
     */
    public MaintenanceInfo getMaintenanceInfo() {
        return MaintenanceManager.GetInstance().getMaintenanceInfo();
    }

    /**
     * The game asks for the dialog itself, so it shows whatever the server's popup setting.
     */
    public void showMaintenanceInfoByUi(Activity activity, IJoypleResultCallback<Void> callback) {
        MaintenanceManager.GetInstance().showMaintenanceInfoDialog(activity, true, callback);
    }

    public void setIgnoreEura(boolean ignore) {
        JoypleGameInfoManager.GetInstance().setIgnoreEula(ignore);
    }

    public void setNewPolicyUi(boolean newPolicyUi) {
        JoypleGameInfoManager.GetInstance().setNewPolicyUi(newPolicyUi);
    }

    public boolean isEnableNewPolicyUi() {
        return JoypleGameInfoManager.GetInstance().isEnableNewPolicyUi();
    }

    /**
     * Callers pass the language of the policy page.
     */
    public void requestPolicyUrl(Activity activity, String languageCode, IJoypleResultCallback<JSONObject> callback) {
        // Goes to the click-bar policy request, while requestPolicyInfo below asks for the popup
        // policy list.
        JoyplePolicyManager.GetInstance().requestClickBarPolicyInfo(activity, languageCode, callback);
    }

    public void requestPolicyInfo(Activity activity, IJoypleResultCallback<List<JoyplePolicyInfo>> callback) {
        JoyplePolicyManager.GetInstance().requestPopUpPolicyInfo(activity, callback);
    }

    public void showPolicyUI(Activity activity, IJoypleResultCallback<List<JoyplePolicyInfo>> callback) {
        JoyplePolicyManager.GetInstance().showPolicyUI(activity, callback);
    }

    public void checkUserPolicy(Activity activity, IJoypleResultCallback<JoypleCheckUserPolicyResult> callback) {
        JoyplePolicyManager.GetInstance().checkUserPolicy(activity, callback);
    }

    public void updateUserPolicy(Activity activity, List<JoyplePolicyInfo> policyInfoList, IJoypleResultCallback<Void> callback) {
        JoyplePolicyManager.GetInstance().updateUserPolicy(activity, policyInfoList, callback);
    }

    /**
     * Asks for notices without user data; the method below adds the user's level and VIP level.
     */
    public void requestNoticeInfos(Activity activity, IJoypleResultCallback<JoypleNoticeInfos> callback) {
        JoypleNoticeManager.GetInstance().RequestNoticeInfos(activity, callback);
    }

    /**
     * The second number is the user's VIP level, sent as "vip".
     */
    public void requestNoticeInfosWithUserData(Activity activity, int userLevel, int userVipLevel, IJoypleResultCallback<JoypleNoticeInfos> callback) {
        JoypleNoticeManager.GetInstance().RequestNoticeInfosWithUserData(activity, userLevel, userVipLevel, callback);
    }

    /**
     * The flag shows the loading bar while the page loads; the page has no title.
     */
    public void showWebview(Activity activity, boolean enableLoadingBar, String url, IJoypleResultCallback<JoypleWebViewInfo> callback) {
        JoypleWebViewManager.GetInstance().showWebView(activity, enableLoadingBar, url, null, callback);
    }

    /**
     * The device's country as the common server finds it.
     */
    public void requestCountryCode(final IJoypleResultCallback<String> callback) {
        // A GET to the common server's "/country/code" path, with the game code as "gcode" and the
        // device's mobile country code as "mcc".
        AbstractRequest.Builder builder = new AbstractRequest.Builder(JoypleServer.getInstance().getCommonServerUrl() + "/country/code")
                .method(HttpMethod.GET)
                .addParameters("gcode", JoypleGameInfoManager.GetInstance().getGameCode())
                .addParameters("mcc", DeviceUtilsManager.GetInstance().getMcc());
        // JoypleServerResponseHandler turns the HTTP answer into a JoypleResult of JSONObject,
        // tagged with TAG plus this method's name.
        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestCountryCode", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    // A failure is passed on, retyped as a String result built from the server
                    // result.
                    callback.onResult(JoypleResult.<String>GetFailResult(result));
                    return;
                }
                // A reply without "country_code" gives optString's empty string, still reported as
                // success.
                callback.onResult(JoypleResult.GetSuccessResult(result.getContent().optString("country_code")));
            }
        }));
    }

    /**
     * The language is kept in JoypleGameInfoManager, which getJoypleLanguage reads back.
     */
    public void setJoypleLanguage(String languageCode) {
        JoypleGameInfoManager.GetInstance().setJoypleLanguage(languageCode);
    }

    public String getJoypleLanguage() {
        return JoypleGameInfoManager.GetInstance().getJoypleLanguage();
    }

    public void setVTCEnabled(boolean enable) {
        JoypleGameInfoManager.GetInstance().setVTCEnabled(enable);
    }

    public boolean getVTCEnabled() {
        return JoypleGameInfoManager.GetInstance().getVTCEnabled();
    }

    /**
     * Handled wholly by JoypleServerService; the Boolean answer arrives through the callback.
     */
    public void checkExistGoogleUser(IJoypleResultCallback<Boolean> callback) {
        JoypleServerService.requestExistGoogleUser(callback);
    }

    public String getClientSecret() {
        return JoypleGameInfoManager.GetInstance().getClientSecret();
    }

    public int getGameCode() {
        return JoypleGameInfoManager.GetInstance().getGameCode();
    }

    public Market getMarket() {
        return JoypleGameInfoManager.GetInstance().getMarket();
    }

    /**
     * The ONE store IAP mode flag is kept in JoypleGameInfoManager along with the build flags set
     * below.
     */
    public void setOneStoreIapReleaseMode(boolean isRelease) {
        JoypleGameInfoManager.GetInstance().setOneStoreIapRelease(isRelease);
    }

    public boolean isOneStoreIapReleaseMode() {
        return JoypleGameInfoManager.GetInstance().isOneStoreIapRelease();
    }

    public void setChinaBuild(boolean isChinaBuild) {
        JoypleGameInfoManager.GetInstance().setChinaBuild(isChinaBuild);
    }

    public boolean isChinaBuild() {
        return JoypleGameInfoManager.GetInstance().isChinaBuild();
    }

    public void setUseChineseRealNameDuplicate(boolean isUseDuplicate) {
        JoypleGameInfoManager.GetInstance().setUseChineseRealNameDuplicate(isUseDuplicate);
    }

    public void setActiveGuestTypeInLoginUI(boolean isActive) {
        JoypleGameInfoManager.GetInstance().setActiveGuestTypeInLoginUI(isActive);
    }

    /**
     * The device getters call DeviceUtilsManager's static methods with the context passed in,
     * instead of the instance that initialize set up.
     */
    public String getDeviceMcc(Context context) {
        return DeviceUtilsManager.getMcc(context);
    }

    public String getDeviceLanguage(Context context) {
        return DeviceUtilsManager.getDeviceLanguage(context);
    }

    public String getDeviceId(Context context) {
        return DeviceUtilsManager.getJoypleDeviceId(context);
    }

    /**
     * DEVICE_MODEL is a static field of DeviceUtilsManager, so no context is needed.
     */
    public String getDeviceModel() {
        return DeviceUtilsManager.DEVICE_MODEL;
    }
}
