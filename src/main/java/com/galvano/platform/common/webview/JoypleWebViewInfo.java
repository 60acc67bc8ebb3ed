package com.galvano.platform.common.webview;

/**
 * How the web view closed, and what it handed back (the Apple login token, else null).
 */
public class JoypleWebViewInfo {

    public enum eWebViewEvent {
        APPLE_LOGIN,
        CLOSE_VIEW
    }

    public eWebViewEvent event;
    public String data;

    public eWebViewEvent getEvent() {
        return event;
    }

    public String getData() {
        return data;
    }
}
