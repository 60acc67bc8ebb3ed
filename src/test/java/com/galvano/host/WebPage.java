package com.galvano.host;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The page in the top activity's web view navigating to a URL (script line ui.web ["url"]): the web
 * view loads it, and a page of the backend stand-in whose answer holds "script" {bridge, method,
 * args} runs it, calling that method of the script interface the activity added under that name.
 */
public class WebPage {
    public static void navigate(UE4Stage stage, String url) {
        try {
            load(stage, url);
        } catch (Exception e) {
            throw new AssertionError("ui.web " + url, e);
        }
        stage.settle();
    }

    private static void load(UE4Stage stage, String url) throws Exception {
        WebView webView = find(stage.top().getWindow().getDecorView());
        if (webView == null) {
            throw new AssertionError("no web view on " + stage.screen());
        }
        webView.loadUrl(url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String body;
        try (InputStream in = connection.getInputStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject script = new JSONObject(body).optJSONObject("result") == null ? null
                : new JSONObject(body).getJSONObject("result").optJSONObject("script");
        if (script != null) {
            Object bridge = shadowOf(webView).getJavascriptInterface(script.getString("bridge"));
            JSONArray args = script.getJSONArray("args");
            Class<?>[] types = new Class<?>[args.length()];
            Object[] values = new Object[args.length()];
            for (int i = 0; i < args.length(); i++) {
                types[i] = String.class;
                values[i] = args.getString(i);
            }
            Method method = bridge.getClass().getMethod(script.getString("method"), types);
            method.setAccessible(true);
            method.invoke(bridge, values);
        }
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
