/*
 * Opens a shared web view screen and turns its result into a JoypleWebViewInfo for the caller.
 * Both public entry points put their settings in a Bundle and hand it to showWebViewWithBundle.
 * That method loads the activity class by name and starts it through ActivityResultHelper with a
 * fixed request code. A result code equal to the APPLE login type becomes an APPLE_LOGIN event
 * carrying the "Token" extra, and any other result code becomes CLOSE_VIEW with null data. Callers
 * reach one shared instance through GetInstance.
 */
package com.galvano.platform.common.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.common.core.ActivityResultHelper;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * 조이플 공용 웹뷰창을 띄우기 위한 Helper 클래스
 */
public class JoypleWebViewManager {

    private static final String TAG = JoypleUtil.GetClassTagName(JoypleWebViewManager.class);

    /**
     * Package-private extra keys, so the same names are used when the bundle is built here and
     * when the intent is read inside this package.
     */
    static final String JOYPLE_WEBVIEW_ENABLE_LOADING_BAR_PARAM_KEY = "joyple_webview_enable_loading_bar";
    static final String JOYPLE_WEBVIEW_URL_PARAM_KEY = "joyple_webview_url";
    static final String JOYPLE_WEBVIEW_TITLE_PARAM_KEY = "joyple_webview_title";

    /**
     * Only showWebViewByAppleLogin sets this flag; showWebView never puts it.
     */
    static final String JOYPLE_WEBVIEW_APPLE_LOGIN = "joyple_webview_apple_login";

    /**
     * The target activity is named as a string and resolved with Class.forName at launch, so this
     * class has no compile-time reference to it.
     */
    private static final String JOYPLE_WEBVIEW_ACTIVITY = "com.galvano.platform.common.webview.JoypleWebViewActivity";

    /**
     * The holder class is initialized on the first call, and class initialization makes creating
     * the single instance thread-safe without locking.
     */
    public static JoypleWebViewManager GetInstance() {
        return JoypleWebViewHolder.INSTANCE;
    }

    /**
     * 조이플 공용 웹뷰를 띄우기 위한 메소드
     *
     * @param activity          현재 Activity
     * @param enableLoadingBar  로딩바를 보여줄지 여부
     * @param webViewURL        보여줄 URL
     * @param webViewTitle      보여줄 타이틀
     * @param callback          (IJoypleResultCallback) 실행 결과를 받기 위한 callback.
     *                          - JoypleWebViewInfo 로 웹뷰의 종료 이벤트와 전달 받은 데이터를 반환합니다.
     *                          - 전달 받은 데이터가 없는 경우 data 는 null 입니다.
     *
     */
    public void showWebView(Activity activity, boolean enableLoadingBar, String webViewURL,
                            String webViewTitle, IJoypleResultCallback<JoypleWebViewInfo> callback) {

        // Loading bar flag, URL and title travel as intent extras; a null URL or title is stored
        // as null.
        Bundle bundle = new Bundle();
        bundle.putBoolean(JOYPLE_WEBVIEW_ENABLE_LOADING_BAR_PARAM_KEY, enableLoadingBar);
        bundle.putString(JOYPLE_WEBVIEW_URL_PARAM_KEY, webViewURL);
        bundle.putString(JOYPLE_WEBVIEW_TITLE_PARAM_KEY, webViewTitle);

        showWebViewWithBundle(activity, bundle, callback);
    }

    public void showWebViewByAppleLogin(Activity activity, String webViewURL,
                                        IJoypleResultCallback<JoypleWebViewInfo> callback) {

        // No loading bar or title extra is put here, so the activity finds those keys absent.
        Bundle bundle = new Bundle();
        bundle.putString(JOYPLE_WEBVIEW_URL_PARAM_KEY, webViewURL);
        bundle.putBoolean(JOYPLE_WEBVIEW_APPLE_LOGIN, true);

        showWebViewWithBundle(activity, bundle, callback);
    }

    private void showWebViewWithBundle(Activity activity, Bundle bundle, IJoypleResultCallback<JoypleWebViewInfo> callback) {
        Class<?> entry = null;
        try {
            // If the class cannot be found, the exception is only printed and the callback is
            // never called, so the caller gets no result at all.
            entry = Class.forName(JOYPLE_WEBVIEW_ACTIVITY);
            Intent intent = new Intent(activity, entry);
            intent.putExtras(bundle);

            // 15013 is the request code under which the helper routes the activity's result back
            // to the listener below.
            ActivityResultHelper.startActivityForResult(activity, 15013, intent, new ActivityResultHelper.ActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    JoypleWebViewInfo info = new JoypleWebViewInfo();
                    // Any other result code, a plain close or cancel included, is reported as a
                    // successful CLOSE_VIEW.
                    if (resultCode == AuthType.APPLE.getLoginType()) {
                        //애플로그인의 경우, token과 같이 리턴되게 됨
                        info.event = JoypleWebViewInfo.eWebViewEvent.APPLE_LOGIN;
                        String token = data.getStringExtra("Token");
                        // A missing token gives an empty string rather than null, so APPLE_LOGIN
                        // data is never null.
                        if (token != null) {
                            info.data = token;
                        }
                        else {
                            info.data = "";
                        }

                    }
                    else {
                        info.event = JoypleWebViewInfo.eWebViewEvent.CLOSE_VIEW;
                        info.data = null;
                    }
                    // A null callback is allowed; the result is then dropped.
                    if(callback != null)
                        callback.onResult(JoypleResult.GetSuccessResult(info));
                }
            });

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static final class JoypleWebViewHolder {
        public static final JoypleWebViewManager INSTANCE = new JoypleWebViewManager();
    }

}
