/*
 * Persists the SDK's account and device state in Android SharedPreferences through static getter
 * and setter pairs. Every method except getCommonPreferences goes through getPreference, which
 * caches one preference file in a static field on first use. As a result, tokens, hashed ids,
 * login and consent flags, notification icon names and local push event ids all share that file.
 * Setters use apply, so each write reaches memory at once and disk asynchronously. The local push
 * id methods keep the ids as one comma-joined string and rebuild it on each add and remove.
 */
package com.galvano.platform.common.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.List;

public class JoypleSharedPreferenceManager {

    private static final String TAG = JoypleUtil.GetClassTagName(JoypleSharedPreferenceManager.class);

    /**
     * Filled from whichever Context reaches getPreference first and never reset, so after that
     * first call the ctx passed to getPreference is not used.
     */
    private static SharedPreferences mPreferences = null;

    private static final String TOKEN_LOCAL_STORE_KEY = "com.galvano.platform.account.sdk.PreferenceKey";
    private static final String GALVANO_COMMON_PREF_KEY = "com.galvano.platform.pref";

    private static final String SHORT_TOKEN_NAME = "accessToken";
    private static final String LONG_TOKEN_NAME = "refreshToken";

    private static final String HASH_ADVERTISING_ID = "hashAdvertisingId";
    private static final String HASH_USERKEY = "hashUserKey";

    private static final String COLLECT_ADVERTISING_ID_STATE = "collectAdvertisingIdState_new";

    private static final String LOGIN_TYPE_NAME = "loginType";

    private static final String GAME_LANGUAGE_NAME = "gameLanguage";
    private static final String IS_GUEST = "isguest";

    private static final String NOTIFICATION_SMALL_ICON_NAME = "notification_small_icon_name";
    private static final String NOTIFICATION_LARGE_ICON_NAME = "notification_large_icon_name";
    private static final String NOTIFICATION_LOCAL_EVEND_IDS = "local_push_event_ids";

    private static final String LOGIN_EMAIL = "login_email";

    private static final String AGREEMENT_STATUS_NAME = "agreementStatus";
    private static final String AGREEMENT_PUSH_MARKETING_NAME = "agreementPushMarketing";

    private static final String CONNECTED_PLAYGAMES = "connected_pgs";

    private static final String ALREADY_LOGIN_NAME = "alreadyLogin";

    /**
     * Lazily opens the private preference file named by TOKEN_LOCAL_STORE_KEY and keeps the handle
     * for all later calls.
     */
    private static SharedPreferences getPreference(Context ctx) {
        if (mPreferences == null) {
            mPreferences = ctx.getSharedPreferences(TOKEN_LOCAL_STORE_KEY, Context.MODE_PRIVATE);
        }
        return mPreferences;
    }

    /**
     * Both token keys are removed in one editor, so they disappear together and both token getters
     * then return null.
     */
    public static void clearTokens(Context ctx) {
        SharedPreferences.Editor editor = getPreference(ctx).edit();
        editor.remove(SHORT_TOKEN_NAME);
        editor.remove(LONG_TOKEN_NAME);
        editor.apply();
        JoypleLogger.d(TAG + "%s", "access_token & refresh_token preferences has been removed.");
    }

    /**
     * Both tokens go into a single apply, so readers never see a new access token paired with an
     * old refresh token. Passing null for either value removes that key.
     */
    public static void setTokens(Context ctx, String accessToken, String refreshToken) {
        SharedPreferences.Editor editor = getPreference(ctx).edit();
        editor.putString(SHORT_TOKEN_NAME, accessToken);
        editor.putString(LONG_TOKEN_NAME, refreshToken);
        editor.apply();
        JoypleLogger.d(TAG + "%s", "access_token/refresh_token has been stored to preferences.");
    }

    /**
     * Returns null when no token is stored, for example before the first setTokens or after
     * clearTokens.
     */
    public static String getAccessToken(Context ctx) {
        return getPreference(ctx).getString(SHORT_TOKEN_NAME, null);
    }

    public static String getRefreshToken(Context ctx) {
        return getPreference(ctx).getString(LONG_TOKEN_NAME, null);
    }

    public static void setHashAdvertisingId(Context ctx, String hashAdsId) {
        SharedPreferences.Editor editor = getPreference(ctx).edit();
        editor.putString(HASH_ADVERTISING_ID, hashAdsId);
        editor.apply();
    }

    public static String getHashAdvertisingId(Context ctx) {
        return getPreference(ctx).getString(HASH_ADVERTISING_ID, null);
    }

    public static void setHashUserkey(Context ctx, String hashUserKey) {
        SharedPreferences.Editor editor = getPreference(ctx).edit();
        editor.putString(HASH_USERKEY, hashUserKey);
        editor.apply();
    }

    public static String getHashUserkey(Context ctx) {
        return getPreference(ctx).getString(HASH_USERKEY, null);
    }

    public static void setCollectAdvertisingIdState(Context ctx, boolean isCollected) {
        SharedPreferences.Editor editor = getPreference(ctx).edit();
        editor.putBoolean(COLLECT_ADVERTISING_ID_STATE, isCollected);
        editor.apply();
    }

    public static boolean getCollectAdvertisingIdState(Context ctx) {
        // Defaults to false, so a device that never stored the flag is treated as not collected.
        return getPreference(ctx).getBoolean(COLLECT_ADVERTISING_ID_STATE, false);
    }

    /**
     * Stores the enum constant's name, so getLoginType returns that text or null. A null authType
     * throws NullPointerException here before anything is written.
     */
    public static void setLoginType(Context ctx, AuthType authType) {
        SharedPreferences.Editor editor = getPreference(ctx).edit();
        editor.putString(LOGIN_TYPE_NAME, authType.name());
        editor.apply();
    }

    public static String getLoginType(Context ctx) {
        return getPreference(ctx).getString(LOGIN_TYPE_NAME, null);
    }

    public static void setAgreementStatus(Context ctx, boolean agreeStatus) {
        SharedPreferences.Editor editor = getPreference(ctx).edit();
        editor.putBoolean(AGREEMENT_STATUS_NAME, agreeStatus);
        editor.apply();
    }

    public static boolean getAgreementStatus(Context ctx) {
        return getPreference(ctx).getBoolean(AGREEMENT_STATUS_NAME, false);
    }

    /**
     * This class offers no getter for the push marketing flag; it is only written here.
     */
    public static void setAgreementPushMarketing(Context ctx, boolean agreePushMarketing) {
        SharedPreferences.Editor editor = getPreference(ctx).edit();
        editor.putBoolean(AGREEMENT_PUSH_MARKETING_NAME, agreePushMarketing);
        editor.apply();
    }

    public static void setAlreadyLoginStatus(Context ctx, boolean alreadyLoginStatus) {
        SharedPreferences.Editor editor = getPreference(ctx).edit();
        editor.putBoolean(ALREADY_LOGIN_NAME, alreadyLoginStatus);
        editor.apply();
    }

    public static boolean getAlreadyLoginStatus(Context ctx) {
        return getPreference(ctx).getBoolean(ALREADY_LOGIN_NAME, false);
    }

    public static void setAllowedPlayGames(Context ctx, boolean isAllowed) {
        SharedPreferences.Editor editor = getPreference(ctx).edit();
        editor.putBoolean(CONNECTED_PLAYGAMES, isAllowed);
        editor.apply();
    }

    public static boolean getAllowedPlayGames(Context ctx) {
        return getPreference(ctx).getBoolean(CONNECTED_PLAYGAMES, false);
    }

    public static void setIsGuest(Context ctx, boolean isGuest) {
        SharedPreferences.Editor editor = getPreference(ctx).edit();
        editor.putBoolean(IS_GUEST, isGuest);
        editor.apply();
    }

    public static boolean getIsGuest(Context ctx) {
        return getPreference(ctx).getBoolean(IS_GUEST, false);
    }

    /**
     * Opens the separate common preference file on each call instead of the cached one. Values
     * written through the returned object are therefore not seen by the getters in this class.
     */
    public static SharedPreferences getCommonPreferences(Context ctx) {
        return ctx.getSharedPreferences(GALVANO_COMMON_PREF_KEY, Context.MODE_PRIVATE);
    }

    public static void setLoginEmail(Context ctx, String email) {
        SharedPreferences.Editor editor = getPreference(ctx).edit();
        editor.putString(LOGIN_EMAIL, email);
        editor.apply();
    }

    public static String getLoginEmail(Context ctx) {
        // Unlike the token getters, this defaults to the empty string rather than null when no
        // email was saved.
        return getPreference(ctx).getString(LOGIN_EMAIL, "");
    }

    /**
     * Null or empty icon names are normalised to "" before storing, which matches the "" defaults
     * of the two getters.
     */
    public static void setNotificationIconName(Context ctx, String smallIcon, String largeIcon) {
        smallIcon = TextUtils.isEmpty(smallIcon) ? "" : smallIcon;
        largeIcon = TextUtils.isEmpty(largeIcon) ? "" : largeIcon;
        SharedPreferences.Editor editor = getPreference(ctx).edit();
        editor.putString(NOTIFICATION_SMALL_ICON_NAME, smallIcon);
        editor.putString(NOTIFICATION_LARGE_ICON_NAME, largeIcon);
        editor.apply();
    }

    public static String getNotificationSmallIconName(Context ctx) {
        return getPreference(ctx).getString(NOTIFICATION_SMALL_ICON_NAME, "");
    }

    public static String getNotificationLargeIconName(Context ctx) {
        return getPreference(ctx).getString(NOTIFICATION_LARGE_ICON_NAME, "");
    }

    /**
     * Appends the id to the stored comma-joined string. On an empty value this produces a leading
     * comma: "" then 5 gives ",5", and adding 7 next gives ",5,7". A duplicate id is appended
     * again.
     */
    public static void addLocalPushEventID(Context ctx, int eventID) {
        SharedPreferences sharedPreferences = getPreference(ctx);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String localPushEventIDs = sharedPreferences.getString(NOTIFICATION_LOCAL_EVEND_IDS, "");
        try {
            editor.putString(NOTIFICATION_LOCAL_EVEND_IDS, localPushEventIDs + "," + eventID);
            editor.apply();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Splits the stored string on commas and parses each piece, dropping any piece that is not an
     * integer, such as the empty leading piece. For example, ",5,7" yields [5, 7]. A missing or
     * empty value returns a new empty list.
     */
    public static List<Integer> getLocalPushEventIDs(Context ctx){
        String localPushEventIDs = getPreference(ctx).getString(NOTIFICATION_LOCAL_EVEND_IDS, "");

        if(TextUtils.isEmpty(localPushEventIDs)){
            return new ArrayList<Integer>();
        } else{
            ArrayList<Integer> resIDs = new ArrayList<Integer>();
            String [] ids = localPushEventIDs.split(",");
            for(String id : ids) {
                try {
                    resIDs.add(Integer.parseInt(id));
                } catch (NumberFormatException e) {
                    //ID가 number format이 아니면 무시한다.
                }
            }
            return resIDs;
        }
    }

    /**
     * Rebuilds the list without the id and writes it back comma-joined, which also drops the
     * leading comma: ",3,7" minus 3 becomes "7". Only the first occurrence of a duplicated id is
     * removed, and nothing is written when no ids are stored.
     */
    public static void removeLocalPushEventID(Context ctx, int eventID){
        List<Integer> eventIDs = getLocalPushEventIDs(ctx);
        if(eventIDs.size() == 0){
            return;
        }
        // Boxing selects remove(Object). Passing the int directly would call remove(int index),
        // which deletes by position or throws.
        eventIDs.remove(Integer.valueOf(eventID));
        SharedPreferences sharedPreferences = getPreference(ctx);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String localPushEventIDs = TextUtils.join(",", eventIDs);
        editor.putString(NOTIFICATION_LOCAL_EVEND_IDS, localPushEventIDs);
        editor.apply();
    }

}
