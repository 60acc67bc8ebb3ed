/*
 * Exposes a static facade over the SDK's singleton implementations, grouped by area into the
 * nested classes Common, Auth, User, Billing and Message. Each method fetches the matching
 * singleton through GetInstance(), either directly or through a sibling overload, and forwards its
 * arguments, returning whatever the singleton returns. Request-style calls report their results
 * through IJoypleResultCallback instead of returning them. Common.Init sets up the common, auth
 * and message singletons, while Billing has its own Init. A few overloads fill in defaults or wrap
 * a single value into a list before forwarding, and no class here keeps state of its own.
 */
package com.galvano.platform;

import android.app.Activity;
import android.content.Context;

import com.galvano.platform.account.ExistUser;
import com.galvano.platform.account.JoypleAuthImpl;
import com.galvano.platform.account.model.JoypleFriends;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.model.JoypleUsers;
import com.galvano.platform.billing.JoypleBillingImpl;
import com.galvano.platform.billing.model.RestoreItemInfo;
import com.galvano.platform.billing.model.item.info.AItemInfo;
import com.galvano.platform.common.JoypleCommonImpl;
import com.galvano.platform.common.JoypleStatusManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.common.notice.JoypleNoticeInfos;
import com.galvano.platform.common.notice.maintenance.MaintenanceInfo;
import com.galvano.platform.common.policy.JoypleCheckUserPolicyResult;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.webview.JoypleWebViewInfo;
import com.galvano.platform.message.JoypleMessageImpl;
import com.galvano.platform.message.model.PushStatus;
import com.galvano.platform.message.model.RegistrationID;
import com.galvano.platform.user.JoypleUserImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Has no members except the nested groups and a private constructor, so callers reach everything
 * as Joyple.Group.Method(...).
 */
public final class Joyple {

    /**
     * Forwards to JoypleCommonImpl, which receives the client secret, game code, market and log
     * level, and also serves policy, notice, webview, language and device queries.
     */
    public static final class Common {

        /**
         * A private constructor keeps the group non-instantiable, and every nested group below
         * follows the same pattern.
         */
        private Common() {}

        /**
         * Initializes three singletons in a fixed order: common first with all the credentials,
         * then auth and message with just the activity. The billing and user singletons are not
         * touched here, and Billing.Init is a separate call. Keep this order unless the impls are
         * known not to depend on one another.
         */
        public static void Init(Activity activity, String clientSecret, int gameCode, Market market, LogLevel logLevel) {
            JoypleCommonImpl.GetInstance().initialize(activity, clientSecret, gameCode, market, logLevel);
            JoypleAuthImpl.GetInstance().initialize(activity);
            JoypleMessageImpl.GetInstance().Initialize(activity);
        }

        /**
         * Sets the log level separately from the one passed to Init; the Context is forwarded
         * unchanged.
         */
        public static void SetLogLevel(Context context, LogLevel logLevel) {
            JoypleCommonImpl.GetInstance().setLogLevel(context, logLevel);
        }

        /**
         * With varargs, a call with no providers forwards an empty array, and an explicit null is
         * passed through as a null array.
         */
        public static void SetAuthProviders(IIdpAuthInfo... authProviders) {
            JoypleCommonImpl.GetInstance().setAuthProviders(authProviders);
        }

        /**
         * Registers one callback that receives JoypleStatusManager.Status values; how repeated
         * registrations are handled is decided by the common singleton.
         */
        public static void SetNativeEventReceiver(IJoypleResultCallback<JoypleStatusManager.Status> nativeEventReceiverCallback) {
            JoypleCommonImpl.GetInstance().setNativeEventReceiver(nativeEventReceiverCallback);
        }

        /**
         * The JSONObject result for endPoint arrives through the callback rather than as a return
         * value.
         */
        public static void RequestJoypleServiceURL(String endPoint, IJoypleResultCallback<JSONObject> callback) {
            JoypleCommonImpl.GetInstance().requestJoypleServiceUrl(endPoint, callback);
        }

        /**
         * These five getters return URLs held by the common singleton; nothing here fetches or
         * refreshes them.
         */
        public static String GetAccountServiceURL() {
            return JoypleCommonImpl.GetInstance().getAccountServiceURL();
        }

        public static String GetConentsServiceURL() {
            return JoypleCommonImpl.GetInstance().getConentsServiceURL();
        }

        public static String GetBillingServiceURL() {
            return JoypleCommonImpl.GetInstance().getBillingServiceURL();
        }

        public static String GetSystemServiceURL() {
            return JoypleCommonImpl.GetInstance().getSystemServiceURL();
        }

        public static String GetMessageServiceURL() {
            return JoypleCommonImpl.GetInstance().getMessageServiceURL();
        }

        public static void RequestMaintenanceInfo(Context context, IJoypleResultCallback<MaintenanceInfo> callback) {
            JoypleCommonImpl.GetInstance().requestMaintenanceInfo(context, callback);
        }

        /**
         * Reads whatever maintenance info the singleton currently holds, without issuing a
         * request; RequestMaintenanceInfo above is the fetching counterpart.
         */
        public static MaintenanceInfo GetMaintenanceInfo() {
            return JoypleCommonImpl.GetInstance().getMaintenanceInfo();
        }

        /**
         * Needs an Activity to show UI, and the callback is typed Void, so it carries no payload.
         */
        public static void ShowMaintenanceInfoByUi(Activity activity, IJoypleResultCallback<Void> callback) {
            JoypleCommonImpl.GetInstance().showMaintenanceInfoByUi(activity, callback);
        }

        public static void SetIgnoreEura(boolean ignore) {
            JoypleCommonImpl.GetInstance().setIgnoreEura(ignore);
        }

        /**
         * Pairs with IsEnableNewPolicyUI, which queries the same singleton.
         */
        public static void SetNewPolicyUi(boolean newPolicyUi) {
            JoypleCommonImpl.GetInstance().setNewPolicyUi(newPolicyUi);
        }

        public static boolean IsEnableNewPolicyUI() {
            return JoypleCommonImpl.GetInstance().isEnableNewPolicyUi();
        }

        /**
         * policyType is a free string passed unchanged, and the result arrives as raw JSON through
         * the callback.
         */
        public static void RequestPolicyUrl(Activity activity, String policyType, IJoypleResultCallback<JSONObject> callback) {
            JoypleCommonImpl.GetInstance().requestPolicyUrl(activity, policyType, callback);
        }

        /**
         * Shares its List<JoyplePolicyInfo> callback type with ShowPolicyUI, so the lists either
         * one delivers can be passed to UpdateUserPolicy below.
         */
        public static void RequestPolicyInfo(Activity activity, IJoypleResultCallback<List<JoyplePolicyInfo>> callback) {
            JoypleCommonImpl.GetInstance().requestPolicyInfo(activity, callback);
        }

        public static void ShowPolicyUI(Activity activity, IJoypleResultCallback<List<JoyplePolicyInfo>> callback) {
            JoypleCommonImpl.GetInstance().showPolicyUI(activity, callback);
        }

        public static void CheckUserPolicy(Activity activity, IJoypleResultCallback<JoypleCheckUserPolicyResult> callback) {
            JoypleCommonImpl.GetInstance().checkUserPolicy(activity, callback);
        }

        /**
         * This convenience overload wraps the single policyInfo in a new one-element ArrayList and
         * makes the same impl call as the list overload, so both paths behave alike. A null
         * policyInfo becomes a list holding one null, not an empty list.
         */
        public static void UpdateUserPolicy(Activity activity, JoyplePolicyInfo policyInfo, IJoypleResultCallback<Void> callback) {
            List<JoyplePolicyInfo> policyInfoList = new ArrayList<JoyplePolicyInfo>();
            policyInfoList.add(policyInfo);

            JoypleCommonImpl.GetInstance().updateUserPolicy(activity, policyInfoList, callback);
        }

        /**
         * The list is forwarded exactly as given, whether it is empty or null.
         */
        public static void UpdateUserPolicy(Activity activity, List<JoyplePolicyInfo> policyInfoList, IJoypleResultCallback<Void> callback) {
            JoypleCommonImpl.GetInstance().updateUserPolicy(activity, policyInfoList, callback);
        }

        public static void RequestNoticeInfos(Activity activity, IJoypleResultCallback<JoypleNoticeInfos> callback) {
            JoypleCommonImpl.GetInstance().requestNoticeInfos(activity, callback);
        }

        /**
         * Works like RequestNoticeInfos but also sends the player's level and server id, both ints
         * forwarded unchanged.
         */
        public static void RequestNoticeInfosWithUserData(Activity activity, int userLevel, int serverId, IJoypleResultCallback<JoypleNoticeInfos> callback) {
            JoypleCommonImpl.GetInstance().requestNoticeInfosWithUserData(activity, userLevel, serverId, callback);
        }

        /**
         * Defaults isUsePlatformBrowser to false; use the four-argument overload to choose
         * otherwise.
         */
        public static void ShowWebview(Activity activity, String url, IJoypleResultCallback<JoypleWebViewInfo> callback) {
            JoypleCommonImpl.GetInstance().showWebview(activity, false, url, callback);
        }

        public static void ShowWebview(Activity activity, boolean isUsePlatformBrowser, String url, IJoypleResultCallback<JoypleWebViewInfo> callback) {
            JoypleCommonImpl.GetInstance().showWebview(activity, isUsePlatformBrowser, url, callback);
        }

        /**
         * The country code arrives as a String through the callback.
         */
        public static void RequestCountryCode(IJoypleResultCallback<String> callback) {
            JoypleCommonImpl.GetInstance().requestCountryCode(callback);
        }

        /**
         * Stores langCode on the common singleton, and GetJoypleLanguage asks the same singleton
         * for its current value.
         */
        public static void SetJoypleLanguage(String langCode) {
            JoypleCommonImpl.GetInstance().setJoypleLanguage(langCode);
        }

        public static String GetJoypleLanguage() {
            return JoypleCommonImpl.GetInstance().getJoypleLanguage();
        }

        /**
         * Pairs with GetVTCEnabled, and both go to the same singleton.
         */
        public static void SetVTCEnabled(boolean vtc) {
            JoypleCommonImpl.GetInstance().setVTCEnabled(vtc);
        }

        public static boolean GetVTCEnabled() {
            return JoypleCommonImpl.GetInstance().getVTCEnabled();
        }

        /**
         * Needs no Activity, and the Boolean result comes back through the callback.
         */
        public static void CheckExistGoogleUser(IJoypleResultCallback<Boolean> callback) {
            JoypleCommonImpl.GetInstance().checkExistGoogleUser(callback);
        }

        /**
         * Init is the only method in this facade that gives the common singleton a client secret,
         * game code or market; these three getters read them back from it.
         */
        public static String GetClientSecret() {
            return JoypleCommonImpl.GetInstance().getClientSecret();
        }

        public static int GetGameCode() {
            return JoypleCommonImpl.GetInstance().getGameCode();
        }

        public static Market GetMarket() {
            return JoypleCommonImpl.GetInstance().getMarket();
        }

        /**
         * Each setter in this block has a matching Is... getter on the same singleton, except
         * SetUseChineseRealNameDuplicate and SetActiveGuestTypeInLoginUI, which have no getter
         * here.
         */
        public static void SetOneStoreIapReleaseMode(boolean isRelease) {
            JoypleCommonImpl.GetInstance().setOneStoreIapReleaseMode(isRelease);
        }

        public static boolean IsOneStoreIapReleaseMode() {
            return JoypleCommonImpl.GetInstance().isOneStoreIapReleaseMode();
        }

        public static void SetChinaBuild(boolean isChinaBuild) {
            JoypleCommonImpl.GetInstance().setChinaBuild(isChinaBuild);
        }

        public static boolean IsChinaBuild() {
            return JoypleCommonImpl.GetInstance().isChinaBuild();
        }

        public static void SetUseChineseRealNameDuplicate(boolean isUseDuplicate) {
            JoypleCommonImpl.GetInstance().setUseChineseRealNameDuplicate(isUseDuplicate);
        }

        public static void SetActiveGuestTypeInLoginUI(boolean isActive) {
            JoypleCommonImpl.GetInstance().setActiveGuestTypeInLoginUI(isActive);
        }

        /**
         * Device queries that rely on platform services take a Context, while GetDeviceModel below
         * does not.
         */
        public static String GetDeviceMcc(Context context) {
            return JoypleCommonImpl.GetInstance().getDeviceMcc(context);
        }

        public static String GetDeviceLanguage(Context context) {
            return JoypleCommonImpl.GetInstance().getDeviceLanguage(context);
        }

        public static String GetDeviceId(Context context) {
            return JoypleCommonImpl.GetInstance().getDeviceId(context);
        }

        public static String GetDeviceModel() {
            return JoypleCommonImpl.GetInstance().getDeviceModel();
        }
    }

    /**
     * Forwards to JoypleAuthImpl, which Common.Init initializes with the activity.
     */
    public static final class Auth {

        private Auth() {}

        /**
         * Answers synchronously, unlike Login, which reports through a Void-typed callback.
         */
        public static boolean HasAccessToken() {
            return JoypleAuthImpl.GetInstance().hasAccessToken();
        }

        public static void Login(Activity activity, IJoypleResultCallback<Void> callback) {
            JoypleAuthImpl.GetInstance().login(activity, callback);
        }

        /**
         * Takes no Activity, and the ExistUser result comes back through the callback.
         */
        public static void CheckExistUserWithJdid(IJoypleResultCallback<ExistUser> callback) {
            JoypleAuthImpl.GetInstance().checkExistUserWithJdid(callback);
        }
    }

    /**
     * Forwards to JoypleUserImpl, which no Init method in this facade initializes.
     */
    public static final class User {

        private User() {}

        public static void RequestProfile(Activity activity, IJoypleResultCallback<JoypleProfile> callback) {
            JoypleUserImpl.GetInstance().requestProfile(activity, callback);
        }

        /**
         * Reads the profile the user singleton currently holds, without a request; RequestProfile
         * above is the fetching counterpart.
         */
        public static JoypleProfile GetProfile() {
            return JoypleUserImpl.GetInstance().getProfile();
        }

        public static JoypleUser GetLocalUser() {
            return JoypleUserImpl.GetInstance().getLocalUser();
        }

        public static void RequestFriends(Activity activity, IJoypleResultCallback<JoypleFriends> callback) {
            JoypleUserImpl.GetInstance().requestFriends(activity, callback);
        }

        /**
         * userNo is an int forwarded unchanged to the user singleton.
         */
        public static void RequestAddFriends(Activity activity, int userNo, IJoypleResultCallback<Void> callback) {
            JoypleUserImpl.GetInstance().requestAddFriends(activity, userNo, callback);
        }

        /**
         * mode is an int forwarded as is, and the values it accepts are defined by the user
         * singleton, not here.
         */
        public static void RequestUpdateFriendsStatus(Activity activity, int userNo, int mode, IJoypleResultCallback<Void> callback) {
            JoypleUserImpl.GetInstance().requestUpdateFriendsStatus(activity, userNo, mode, callback);
        }

        /**
         * keywords is a single String, forwarded without splitting or trimming.
         */
        public static void RequestSearchedUsers(Activity activity, String keywords, IJoypleResultCallback<JoypleUsers> callback) {
            JoypleUserImpl.GetInstance().requestSearchedUsers(activity, keywords, callback);
        }

        public static void RequestInvitedUserCount(Activity activity, IJoypleResultCallback<JSONObject> callback) {
            JoypleUserImpl.GetInstance().requestInvitedUserCount(activity, callback);
        }
    }

    /**
     * Forwards to JoypleBillingImpl, whose Init takes a callback and is separate from Common.Init.
     */
    public static final class Billing {

        private Billing() {}

        public static void Init(Activity activity, IJoypleResultCallback<Void> callback) {
            JoypleBillingImpl.GetInstance().init(activity, callback);
        }

        public static void RestoreItems(Activity activity, IJoypleResultCallback<RestoreItemInfo> callback) {
            JoypleBillingImpl.GetInstance().restoreItems(activity, callback);
        }

        /**
         * Has the same callback type as RestoreItems; the two differ only in which billing
         * singleton method they call.
         */
        public static void RestoreItemsWithHistory(Activity activity, IJoypleResultCallback<RestoreItemInfo> callback) {
            JoypleBillingImpl.GetInstance().restoreItemsWithHistory(activity, callback);
        }

        /**
         * isQueryItemDetailInfo and skuList go straight to the billing singleton, and the result
         * is a List<AItemInfo> delivered through the callback.
         */
        public static void QueryInventory(boolean isQueryItemDetailInfo, List<String> skuList, IJoypleResultCallback<List<AItemInfo>> callback) {
            JoypleBillingImpl.GetInstance().queryInventory(isQueryItemDetailInfo, skuList, callback);
        }

        /**
         * This short overload fills mall with 0 and productSet with an empty string, then calls
         * the full overload below. For example, BuyItem(a, false, "gem", "tx1", cb) becomes
         * BuyItem(a, false, "gem", 0, "", "tx1", cb).
         */
        public static void BuyItem(Activity activity, boolean isSubscribe, String itemId, String transactionId, IJoypleResultCallback<String> callback) {
            BuyItem(activity, isSubscribe, itemId, 0, "", transactionId, callback);
        }

        /**
         * Only this overload calls the billing singleton, so both buy paths share one entry point.
         */
        public static void BuyItem(Activity activity, boolean isSubscribe, String itemId, int mall, String productSet, String transactionId, IJoypleResultCallback<String> callback) {
            JoypleBillingImpl.GetInstance().buyItem(activity, isSubscribe, itemId, mall, productSet, transactionId, callback);
        }

        /**
         * The argument order differs from BuyItem: transactionId comes before productSet here, so
         * check positions when switching between the two.
         */
        public static void BuyItemWithExternalPurchase(Activity activity, String transactionId, String productSet, IJoypleResultCallback<String> callback) {
            JoypleBillingImpl.GetInstance().buyItemWithExternalPurchase(activity, transactionId, productSet, callback);
        }
    }

    /**
     * Forwards to JoypleMessageImpl, whose methods use capitalized names; Common.Init initializes
     * it with the activity.
     */
    public static final class Message {

        private Message() {}

        public static void SetFcmSenderId(Activity activity, String senderId) {
            JoypleMessageImpl.GetInstance().SetFcmSenderId(activity, senderId);
        }

        /**
         * The icon names are Strings, passed unchanged along with the Context.
         */
        public static void SetNotificationIconStyle(Context context, String smallIcon, String largeIcon) {
            JoypleMessageImpl.GetInstance().SetNotificationIconStyle(context, smallIcon, largeIcon);
        }

        /**
         * notice_tag is sent along with the token, and the callback is Void-typed.
         */
        public static void RequestRegisterPushToken(Activity activity, String token, String notice_tag, final IJoypleResultCallback<Void> callback) {
            JoypleMessageImpl.GetInstance().RequestRegisterPushToken(activity, token, notice_tag, callback);
        }

        /**
         * Takes only a callback; no token or Activity is passed.
         */
        public static void RequestUnregisterPushToken(IJoypleResultCallback<Void> callback) {
            JoypleMessageImpl.GetInstance().RequestUnregisterPushToken(callback);
        }

        /**
         * PushStatus is both what RequestUpdatePushStatus sends and what RequestPushStatus
         * delivers.
         */
        public static void RequestUpdatePushStatus(PushStatus pushStatus, IJoypleResultCallback<Void> callback) {
            JoypleMessageImpl.GetInstance().RequestUpdatePushStatus(pushStatus, callback);
        }

        public static void RequestPushStatus(IJoypleResultCallback<PushStatus> callback) {
            JoypleMessageImpl.GetInstance().RequestPushStatus(callback);
        }

        /**
         * userIds is a single String, forwarded as is together with appId and message.
         */
        public static void RequestSendMessage(String appId, String message, String userIds, IJoypleResultCallback<Void> callback) {
            JoypleMessageImpl.GetInstance().RequestSendMessage(appId, message, userIds, callback);
        }

        /**
         * eventId is an int and delaySecond is a long; both are passed on without conversion.
         */
        public static void SendLocalPush(Context context, int eventId, boolean isUseJobScheduler, long delaySecond, String strTitle, String strMsgText) {
            JoypleMessageImpl.GetInstance().SendLocalPush(context, eventId, isUseJobScheduler, delaySecond, strTitle, strMsgText);
        }

        /**
         * Cancels by the same int eventId used in SendLocalPush, while CancelAlllocalPush below
         * needs no id.
         */
        public static void CancelLocalPush(Context context, int eventId) {
            JoypleMessageImpl.GetInstance().CancelLocalPush(context, eventId);
        }

        public static void CancelAlllocalPush(Context context) {
            JoypleMessageImpl.GetInstance().CancelAlllocalPush(context);
        }

        /**
         * Returns synchronously, reading what the message singleton holds.
         */
        public static RegistrationID GetRegistrationID() {
            return JoypleMessageImpl.GetInstance().GetRegistrationID();
        }
    }

    /**
     * The private constructor leaves Joyple only as a namespace for the nested groups.
     */
    private Joyple() {}
}
