/*
 * Builds a GET on top of the given URL and its own query, appends each parameter in the map's
 * order, and reads the response through the POST request's shared read helper, so error codes
 * match for both methods.
 */
package com.galvano.platform.common.internal.net.http;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * GET with the parameters in the query string.
 */
class OKHttpGetRequest extends OKHttpTemplate {

    OKHttpGetRequest(String url, Map<String, Object> param) {
        super(url, param);
    }

    @Override
    String getResponse() throws OkHttpException, IOException {
        HttpUrl httpUrl = HttpUrl.parse(url);
        // HttpUrl.parse returns null for a malformed or non-http(s) URL, and that case becomes
        // error code -1.
        if (httpUrl == null) {
            throw new OkHttpException(-1, "Invalid url : " + url);
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        // A null value is sent as the text "null", whereas the POST form drops it.
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            // fully escaped: OkHttp leaves '{', '}', '|' raw, which strict servers refuse (HTTP 400)
            urlBuilder.addEncodedQueryParameter(entry.getKey(), URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        Request.Builder request = new Request.Builder().url(urlBuilder.build()).get();
        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        return OKHttpPostRequest.read(client.newCall(request.build()).execute());
    }
}
