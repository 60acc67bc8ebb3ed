/*
 * Uploads a file with OkHttp directly rather than the common runner. post sets POST and adds
 * credential headers. On a new thread it then builds a multipart form from the file and the
 * parameters, executes it synchronously and parses the body as JSON. Success and every failure go
 * through deliver, which switches to the main thread.
 */
package com.galvano.platform.account.net;

import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Uploads one file as the multipart part "file", with the request's parameters beside it.
 */
public class JoypleMultipartRequest extends Request {
    static final String FILE_PART_NAME = "file";

    private final String mFilePath;

    public JoypleMultipartRequest(String url, String filePath) {
        super(url);
        mFilePath = filePath;
    }

    @Override
    public String getRequestBody() {
        // A log view of the body: path /a/b.png with parameter k=1 gives file=/a/b.png, {"k":1}.
        return FILE_PART_NAME + "=" + mFilePath + ", " + super.getRequestBody();
    }

    public void post(final JoypleAppResponse handler) {
        mMethod = HttpMethod.POST;
        addCredentials();
        // A separate thread is needed because execute blocks, and Android forbids network calls on
        // the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    deliver(Response.create(JoypleMultipartRequest.this, new JSONObject(upload())), handler);
                } catch (IOException | IllegalArgumentException e) {
                    deliver(Response.failed(JoypleMultipartRequest.this, -1, e.toString()), handler);
                } catch (JSONException e) {
                    deliver(Response.failed(JoypleMultipartRequest.this, -2, e.getMessage()), handler);
                }
            }
        }).start();
    }

    private String upload() throws IOException {
        File file = new File(mFilePath);
        // The file part is sent as application/octet-stream under the file's own name. The file is
        // read only when the request is written, so a missing file surfaces as an IOException from
        // execute.
        MultipartBuilder body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart(FILE_PART_NAME, file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
        for (Map.Entry<String, Object> param : mParams.entrySet()) {
            // Values are sent as text via String.valueOf, so a null value becomes "null".
            body.addFormDataPart(param.getKey(), String.valueOf(param.getValue()));
        }
        com.squareup.okhttp.Request.Builder request = new com.squareup.okhttp.Request.Builder().url(getApiPath()).post(body.build());
        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        com.squareup.okhttp.Response response = new OkHttpClient().newCall(request.build()).execute();
        try {
            if (!response.isSuccessful()) {
                // Non-2xx statuses become an IOException: a 404 gives "HTTP 404" and then code -1.
                throw new IOException("HTTP " + response.code());
            }
            return response.body().string();
        } finally {
            // Runs on both paths, so the response body is released even when the status is
            // rejected.
            response.body().close();
        }
    }
}
