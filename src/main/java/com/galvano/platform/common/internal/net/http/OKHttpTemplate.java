/*
 * Base for OkHttp request classes, holding shared request state in protected fields for the
 * subclasses' getResponse. The no-argument constructor gives each instance its own client with a
 * TLS socket factory and timeouts, and the other constructors chain to it. Headers, parameters,
 * content type and JSON body mode are set through the package-private methods.
 */
package com.galvano.platform.common.internal.net.http;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public abstract class OKHttpTemplate {

    static final String BASE_CONTENT_TYPE = "application/x-www-form-urlencoded";
    enum BodyType {
        NORMAL, JSON
    }
    /**
     * 1000 * 120 = 120000 ms, that is 120 seconds for both connect and read.
     */
    protected static final int CONNECT_TIMEOUT = 1000 * 120;
    protected static final int READ_TIMEOUT = 1000 * 120;

    protected String contentType = OKHttpTemplate.BASE_CONTENT_TYPE;
    protected BodyType bodyType = BodyType.NORMAL;
    protected OkHttpClient client = new OkHttpClient();
    protected String url;
    protected Map<String, Object> parameters = new HashMap<String, Object>();
    protected Map<String, String> mHeaders = new HashMap<String, String>();

    OKHttpTemplate() {
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // Null arguments use the platform's default key managers, trust managers and random
            // source.
            sslContext.init(null, null, null);
        } catch (GeneralSecurityException e) {
            // The system has no TLS. Just give up.
            throw new AssertionError();
        }
        client.setSslSocketFactory(sslContext.getSocketFactory());
        client.setReadTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);
        client.setConnectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    OKHttpTemplate(String url) {
        // Chaining first makes the client configured before the url is stored.
        this();
        this.url = url;
    }

    OKHttpTemplate(String url, Map<String, Object> param) {
        this();
        this.url = url;
        // The given map replaces the empty default, so later addParameter calls write into the
        // caller's map, and a null map makes addParameter throw.
        this.parameters = param;
    }

    void setContentType(String contentType) {
        this.contentType = contentType;
    }

    void addHeader(String key, String value){
        mHeaders.put(key, value);
    }

    void addParameter(String key, Object value) {
        parameters.put(key, value);
    }

    void enableJsonBody() {
        this.bodyType = BodyType.JSON;
    }

    abstract String getResponse() throws OkHttpException, IOException;

}
