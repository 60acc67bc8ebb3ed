/*
 * Stand-in for the game's backend server, which is not rebuilt here. It runs in-process on
 * 127.0.0.1 with a free port (JDK com.sun.net.httpserver), keeps its data in memory and answers
 * the SDK's requests with the server envelope {status: 1, result} / {status: 0, error{errorCode,
 * errorType}}, computing each answer from what it was sent and what it holds.
 */
package com.galvano.stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BackendStub {

    /** One area's answer to one path. */
    public interface Route {
        JSONObject handle(Call call) throws ApiError;
    }

    /** An error answer: {status: 0, error: {errorCode, errorType}}. */
    public static class ApiError extends Exception {
        final int code;

        public ApiError(int code, String type) {
            super(type);
            this.code = code;
        }
    }

    /** One request as received: form, query and JSON body fields merged into params. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public final byte[] body;
        public JSONObject json;

        Call(String method, String path, byte[] body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        public String param(String key) throws ApiError {
            String value = params.get(key);
            if (value == null || value.isEmpty()) {
                throw new ApiError(-101, "INVALID_PARAMETER_" + key);
            }
            return value;
        }

        public String opt(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }
    }

    private final HttpServer mServer;
    private final Map<String, Route> mRoutes = new HashMap<>();
    /** Device ids (jdid) whose user is linked to a Google account. */
    public final Set<String> googleLinkedJdids = ConcurrentHashMap.newKeySet();
    /** Every call received, in order. */
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

    private static int sPort;

    public BackendStub() throws IOException {
        // one port for the whole run: the SDK keeps some server URLs from when its classes load
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", sPort), 0);
        sPort = mServer.getAddress().getPort();
        mServer.createContext("/", this::serve);
        ServerListRoutes.register(this);
        AccountRoutes.register(this);
        SnsRoutes.register(this);
        CommonRoutes.register(this);
        TrackerRoutes.register(this);
        MessageRoutes.register(this);
        BillingRoutes.register(this);
        mServer.start();
    }

    /** http://127.0.0.1:port, the base of every URL it serves. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void route(String path, Route route) {
        mRoutes.put(path, route);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), readAll(exchange.getRequestBody()));
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            call.headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
        parseForm(exchange.getRequestURI().getRawQuery(), call.params);
        String type = call.headers.getOrDefault("content-type", "");
        String text = new String(call.body, StandardCharsets.UTF_8);
        JSONObject envelope = new JSONObject();
        try {
            if (type.startsWith("application/json") && !text.isEmpty()) {
                call.json = new JSONObject(text);
                for (java.util.Iterator<String> keys = call.json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    call.params.put(key, String.valueOf(call.json.get(key)));
                }
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(text, call.params);
            }
            calls.add(call);
            Route route = mRoutes.get(call.path);
            if (route == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            try {
                JSONObject result = route.handle(call);
                envelope.put("status", 1).put("result", result == null ? new JSONObject() : result);
            } catch (ApiError e) {
                envelope.put("status", 0).put("error", new JSONObject().put("errorCode", e.code).put("errorType", e.getMessage()));
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] out = envelope.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
