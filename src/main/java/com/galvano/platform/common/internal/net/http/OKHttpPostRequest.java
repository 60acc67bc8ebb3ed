package com.galvano.platform.common.internal.net.http;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * POST with a form body, or a JSON body when enabled: the given JSON, else the parameters as one
 * JSON object.
 */
class OKHttpPostRequest extends OKHttpTemplate {
    private final JSONObject mJsonBody;

    OKHttpPostRequest(String url, Map<String, Object> param, JSONObject jsonBody) {
        super(url, param);
        mJsonBody = jsonBody;
    }

    @Override
    String getResponse() throws OkHttpException, IOException {
        RequestBody body;
        if (bodyType == BodyType.JSON) {
            JSONObject json = mJsonBody != null ? mJsonBody : new JSONObject(parameters);
            body = RequestBody.create(MediaType.parse(contentType), json.toString());
        } else {
            FormEncodingBuilder form = new FormEncodingBuilder();
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                // a null value is left out, as the JSON body leaves it out
                if (entry.getValue() != null) {
                    form.add(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            body = form.build();
        }
        Request.Builder request = new Request.Builder().url(url).post(body);
        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        return read(client.newCall(request.build()).execute());
    }

    /**
     * The body of a 2xx response; any other code is an OkHttpException with that code.
     */
    static String read(Response response) throws OkHttpException, IOException {
        try {
            if (!response.isSuccessful()) {
                throw new OkHttpException(response.code(), response.message());
            }
            return response.body().string();
        } finally {
            response.body().close();
        }
    }
}
