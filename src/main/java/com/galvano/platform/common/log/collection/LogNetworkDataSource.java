/*
 * Sends one log entry to the log collection server as a JSON POST and turns the server's reply
 * into a result with no content. Only sendLogInfo does any work. The server address comes from
 * JoypleServer, and BASE_URL is used when that address is an empty string.
 */
package com.galvano.platform.common.log.collection;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpContentType;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.List;

import org.json.JSONObject;

public class LogNetworkDataSource implements LogDataSource {
    private static LogNetworkDataSource INSTANCE = null;
    private static final String TAG = JoypleUtil.GetClassTagName(LogNetworkDataSource.class);

    private final static String BASE_URL = "https://collector.example";

    /**
     * Private, so the only instance is the one getInstance builds on its first call.
     */
    private LogNetworkDataSource() {}

    public static LogNetworkDataSource getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LogNetworkDataSource();
        }

        return INSTANCE;
    }

    @Override
    public void sendLogInfo(LogInfo logInfo, final IJoypleResultCallback<Void> callback) {
        String logServerUrl = JoypleServer.getInstance().getLogServerUrl();
        if (logServerUrl.equals("")) {
            logServerUrl = BASE_URL;
        }

        // The "clients" path is appended to whichever base address was chosen.
        String url = logServerUrl + "/" + "clients";
        // The entry's JSON becomes the request body, sent as JSON content.
        AbstractRequest.Builder request = new AbstractRequest.Builder(url)
                .method(HttpMethod.POST)
                .contentType(HttpContentType.JSON)
                .params(logInfo.getInfoJson());

        // The entry's header value travels in the "joyple_log" header next to the body.
        request.addHeader("joyple_log", logInfo.getHederValue());

        // The caller's callback is invoked only from inside this response handler.
        new JSONRequestRunner(request).call(
                new JoypleServerResponseHandler(TAG + "sendLogInfo", new IJoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> result) {
                        // Only the status and the error code and message are copied; the response
                        // JSON is dropped because callers receive a Void result.
                        callback.onResult(new JoypleResult.Builder<Void>()
                                .status(result.getStatus())
                                .error(result.getErrorCode(), result.getErrorMessage())
                                .build());
                    }
                }));
    }

    @Override
    public void getLogInfos(IJoypleResultCallback<List<LogInfo>> callback) {

    }

    @Override
    public void deleteLogInfo(String id, LogInfo logInfo, IJoypleResultCallback<Void> callback) {

    }
}
