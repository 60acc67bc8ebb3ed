package com.galvano.platform.common.internal.net.http;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request as the callers describe it; the Builder stays open to more parameters until a
 * runner sends it.
 */
public abstract class AbstractRequest {

    public static class Builder {
        final String url;
        HttpMethod method = HttpMethod.GET;
        HttpContentType contentType = HttpContentType.FORM;
        final Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        JSONObject jsonBody;

        public Builder(String url) {
            this.url = url;
        }

        public Builder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder contentType(HttpContentType contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder addParameters(String key, Object value) {
            parameters.put(key, value);
            return this;
        }

        public Builder addParameters(Map<String, Object> params) {
            if (params != null) {
                parameters.putAll(params);
            }
            return this;
        }

        /**
         * The whole JSON body; it is sent in place of the parameters.
         */
        public Builder params(JSONObject body) {
            this.jsonBody = body;
            return this;
        }

        public Builder addHeader(String key, String value) {
            headers.put(key, value);
            return this;
        }

        /**
         * The template that performs this request: a query string for GET, else a form or JSON
         * body.
         */
        OKHttpTemplate createTemplate() {
            OKHttpTemplate template = method == HttpMethod.GET
                    ? new OKHttpGetRequest(url, new LinkedHashMap<String, Object>(parameters))
                    : new OKHttpPostRequest(url, new LinkedHashMap<String, Object>(parameters), jsonBody);
            if (contentType == HttpContentType.JSON) {
                template.setContentType("application/json; charset=utf-8");
                template.enableJsonBody();
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                template.addHeader(header.getKey(), header.getValue());
            }
            return template;
        }
    }
}
