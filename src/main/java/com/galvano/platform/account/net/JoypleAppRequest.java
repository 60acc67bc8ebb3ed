/*
 * Sends a request through the common JSON request runner. get or post fixes the method and adds
 * credential headers. It then copies the parameters and headers into a builder with a JSON or form
 * content type and runs it. The runner's body or failure becomes a Response, which deliver hands
 * to the JoypleAppResponse on the main thread.
 */
package com.galvano.platform.account.net;

import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpContentType;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.internal.net.http.OkHttpException;
import com.galvano.platform.common.internal.net.http.ResponseListener;

import org.json.JSONObject;

import java.util.Map;

/**
 * A form or JSON request on the common network layer.
 */
public class JoypleAppRequest extends Request {

    public JoypleAppRequest(String url) {
        super(url);
    }

    public void get(JoypleAppResponse response) {
        send(HttpMethod.GET, response);
    }

    public void post(JoypleAppResponse response) {
        send(HttpMethod.POST, response);
    }

    private void send(HttpMethod method, final JoypleAppResponse handler) {
        mMethod = method;
        // Credentials go into mHeaders before the copy below, so the builder receives them. A
        // repeated send overwrites the same header keys.
        addCredentials();
        // isJsonBody is true when either the body type or the content type is JSON; otherwise the
        // request is sent as a form.
        AbstractRequest.Builder builder = new AbstractRequest.Builder(getApiPath())
                .method(method)
                .contentType(isJsonBody() ? HttpContentType.JSON : HttpContentType.FORM);
        for (Map.Entry<String, Object> param : mParams.entrySet()) {
            builder.addParameters(param.getKey(), param.getValue());
        }
        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        new JSONRequestRunner(builder).call(new ResponseListener<JSONObject>() {
            @Override
            public void onComplete(JSONObject body) {
                deliver(Response.create(JoypleAppRequest.this, body), handler);
            }

            @Override
            public void onException(OkHttpException e) {
                // The runner's error code goes to Response.failed, which maps -2 to
                // INVALID_RESPONSE and any other code to NETWORK_UNSTABLE.
                deliver(Response.failed(JoypleAppRequest.this, e.getErrorCode(), e.getMessage()), handler);
            }
        });
    }
}
