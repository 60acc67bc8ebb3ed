package com.galvano.platform.common.internal.net.http;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends a request and reads its answer as a JSON object. call() runs in the background and
 * reports there; get() blocks and gives null on any failure.
 */
public class JSONRequestRunner {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final AbstractRequest.Builder mBuilder;

    public JSONRequestRunner(AbstractRequest.Builder builder) {
        mBuilder = builder;
    }

    public void call(final ResponseListener<JSONObject> listener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject response;
                try {
                    response = request();
                } catch (OkHttpException e) {
                    listener.onException(e);
                    return;
                }
                listener.onComplete(response);
            }
        });
    }

    public JSONObject get() {
        try {
            return request();
        } catch (OkHttpException e) {
            return null;
        }
    }

    private JSONObject request() throws OkHttpException {
        try {
            return new JSONObject(mBuilder.createTemplate().getResponse());
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: OkHttp refuses a URL that can't be parsed
            throw new OkHttpException(-1, e.toString());
        } catch (JSONException e) {
            throw new OkHttpException(-2, e.getMessage());
        }
    }
}
