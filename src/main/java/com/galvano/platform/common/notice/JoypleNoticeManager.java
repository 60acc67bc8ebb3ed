/*
 * Fetches the notice list from the common server and returns it as JoypleNoticeInfos. A GET
 * request is built from game, device and language parameters plus optional user levels, and a
 * progress indicator is shown. When a local user exists, the user key is added in encrypted form,
 * and only then is the request sent. The progress indicator is hidden when the reply arrives. A
 * failed reply is passed on with its error code and message; a successful one is wrapped and
 * returned.
 */
package com.galvano.platform.common.notice;

import android.app.Activity;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.CryptoInfo;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import org.json.JSONObject;

public class JoypleNoticeManager {

    /**
     * The JVM creates the instance lazily on the first GetInstance call, and class initialization
     * makes that creation happen only once.
     */
    private static final class JoypleNoticeHolder {
        public static final JoypleNoticeManager INSTANCE = new JoypleNoticeManager();
    }

    /**
     * get the instance of JoypleNoticeManager
     *
     * @return instance of JoypleNoticeManager
     */
    public static JoypleNoticeManager GetInstance() {
        return JoypleNoticeHolder.INSTANCE;
    }

    private static final String TAG = JoypleUtil.GetClassTagName(JoypleNoticeManager.class);

    /**
     * @param activity the activity
     * @param callback callback(onResult) being called asynchronously Joyple notice informations
     */
    public void RequestNoticeInfos(final Activity activity, final IJoypleResultCallback<JoypleNoticeInfos> callback) {
        // Passing -100 for both levels means neither "lv" nor "vip" is sent.
        RequestNoticeInfosWithUserData(activity, -100, -100, callback);
    }


    /**
     * @param activity the activity
     * @param userLevel user level, -100 to leave it out
     * @param userVipLevel user VIP level, -100 to leave it out
     * @param callback callback(onResult) being called asynchronously Joyple notice informations
     */
    public void RequestNoticeInfosWithUserData(final Activity activity, final int userLevel, final int userVipLevel,
            final IJoypleResultCallback<JoypleNoticeInfos> callback) {
        String url = JoypleServer.getInstance().getCommonServerUrl() + "/" + "integrate/notice/list";

        final AbstractRequest.Builder request = new AbstractRequest.Builder(url)
                .method(HttpMethod.GET)
                .addParameters("clientSecret", JoypleGameInfoManager.GetInstance().getClientSecret())
                .addParameters("gcode", JoypleGameInfoManager.GetInstance().getGameCode())
                .addParameters("mcc", DeviceUtilsManager.GetInstance().getMcc())
                .addParameters("lan", JoypleGameInfoManager.GetInstance().getJoypleLanguage())
                .addParameters("market", JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(false));

        // -100 marks a level to leave out; for example, userLevel 5 with userVipLevel -100 adds
        // only lv=5.
        if (userLevel != -100)
            request.addParameters("lv", userLevel);

        if (userVipLevel != -100)
            request.addParameters("vip", userVipLevel);

        // The indicator is shown before the crypto lookup in addUid, so it covers that wait too;
        // it is hidden only inside the response handler.
        JoypleLoadingManager.GetInstance().showProgress(activity);

        addUid(request, new IJoypleResultCallback<AbstractRequest.Builder>() {
            @Override
            public void onResult(JoypleResult<AbstractRequest.Builder> uidResult) {
                // addUid always reports success and carries the builder it was given, so the
                // request goes out with or without a uid.
                new JSONRequestRunner(uidResult.getContent()).call(
                        new JoypleServerResponseHandler(TAG + "requestNoticeInfos", new IJoypleResultCallback<JSONObject>() {
                            @Override
                            public void onResult(JoypleResult<JSONObject> result) {
                                JoypleLoadingManager.GetInstance().hideProgress(activity);

                                // Only the error code and message carry over; the progress
                                // indicator has already been hidden on both paths.
                                if (result.isSuccess() == false) {
                                    callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                                    return;
                                }

                                JoypleNoticeInfos noticeInfos = new JoypleNoticeInfos(result.getContent());
                                callback.onResult(JoypleResult.GetSuccessResult(noticeInfos));
                            }
                        }));
            }
        });
    }

    /**
     * Adds the local user's key, encrypted with the fetched CryptoInfo, as the "uid" parameter and
     * then passes the builder on; it never reports failure. With no local user or an empty key,
     * the builder is passed on untouched and no crypto lookup is made. If fetching the crypto info
     * fails or encryption throws, uid is left out and the request still goes ahead.
     */
    private void addUid(final AbstractRequest.Builder request, final IJoypleResultCallback<AbstractRequest.Builder> callback) {
        JoypleUser localUser = Profile.getLocalUser();
        if (localUser == null || ObjectUtils.isEmpty(localUser.getUserKey())) {
            callback.onResult(JoypleResult.GetSuccessResult(request));
            return;
        }

        final String userKey = localUser.getUserKey();
        JoypleGameInfoManager.GetInstance().requestCrytInfo(new IJoypleResultCallback<CryptoInfo>() {
            @Override
            public void onResult(JoypleResult<CryptoInfo> cryptoResult) {
                if (cryptoResult.isSuccess()) {
                    try {
                        String encryptedKey = CryptoUtil.AesEncryptWithCryptoInfo(userKey, cryptoResult.getContent());
                        request.addParameters("uid", encryptedKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                callback.onResult(JoypleResult.GetSuccessResult(request));
            }
        });
    }
}
