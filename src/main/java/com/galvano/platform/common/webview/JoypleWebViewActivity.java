/*
 * Builds a full-screen web view from intent extras. The orientation comes from the game settings;
 * then the URL, title and loading-bar flag are read, and a WebViewClient toggles the loading bar
 * as pages start and finish. The close button only finishes the activity, so the caller sees the
 * default cancelled result. The Apple bridge sets its own result before it finishes.
 */
package com.galvano.platform.common.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.internal.eJoypleScreenOrientation;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * The SDK's web view screen: shows a URL with an optional title and loading bar. For Apple login
 * the page hands back "<id token>:<sns key>" through the JoypleWebView script interface
 * (appleLoginResult), which closes the screen with the Apple login type as result code.
 */
public class JoypleWebViewActivity extends Activity {

    private static final String TAG = JoypleUtil.GetClassTagName(JoypleWebViewActivity.class);

    private View mLoadingBar;
    private boolean mEnableLoadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only PORTRAIT and LANDSCAPE lock the screen; any other value leaves the activity's
        // declared or default orientation in place.
        eJoypleScreenOrientation orientation = JoypleGameInfoManager.GetInstance().getWebviewOrientation();
        if (orientation == eJoypleScreenOrientation.PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (orientation == eJoypleScreenOrientation.LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        setContentView(JR.layout("joyple_webview"));

        Intent intent = getIntent();
        String url = intent.getStringExtra(JoypleWebViewManager.JOYPLE_WEBVIEW_URL_PARAM_KEY);
        String title = intent.getStringExtra(JoypleWebViewManager.JOYPLE_WEBVIEW_TITLE_PARAM_KEY);
        mEnableLoadingBar = intent.getBooleanExtra(JoypleWebViewManager.JOYPLE_WEBVIEW_ENABLE_LOADING_BAR_PARAM_KEY, false);
        JoypleLogger.d(TAG + "onCreate ( url : %s, loadingBar : %s )", url, mEnableLoadingBar);

        TextView titleView = (TextView) findViewById(JR.id("joyple_webview_title"));
        titleView.setText(TextUtils.isEmpty(title) ? "" : title);

        mLoadingBar = findViewById(JR.id("joyple_webview_loading"));
        // The bar is visible from the start only when the caller asked for it; a missing extra
        // counts as false.
        mLoadingBar.setVisibility(mEnableLoadingBar ? View.VISIBLE : View.GONE);

        findViewById(JR.id("joyple_webview_close_btn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = (WebView) findViewById(JR.id("joyple_webview_web"));
        // JavaScript has to be on for the page to call the script bridge at all.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new page shows the bar again if it is enabled; onPageFinished hides it
                // whatever the flag says.
                mLoadingBar.setVisibility(mEnableLoadingBar ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mLoadingBar.setVisibility(View.GONE);
            }
        });
        // The script interface is added only for Apple login, so ordinary pages get no
        // JoypleWebView object.
        if (intent.getBooleanExtra(JoypleWebViewManager.JOYPLE_WEBVIEW_APPLE_LOGIN, false)) {
            webView.addJavascriptInterface(new AppleLoginBridge(), "JoypleWebView");
        }
        webView.loadUrl(url);
    }

    /**
     * What the Apple login page calls when it has the user's tokens.
     */
    class AppleLoginBridge {
        @JavascriptInterface
        public void appleLoginResult(String token) {
            // The page's string is passed on whole as the Token extra; it is not split here.
            Intent data = new Intent();
            data.putExtra("Token", token);
            // The result code is the Apple login type rather than RESULT_OK, so the caller tells
            // this outcome apart by that code.
            setResult(AuthType.APPLE.getLoginType(), data);
            finish();
        }
    }
}
