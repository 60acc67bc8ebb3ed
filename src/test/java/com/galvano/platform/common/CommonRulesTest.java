/*
 * Checks the layers every job sits on, without going through the plugin. One test feeds JSON
 * envelopes straight into JoypleServerResponseHandler and reads the JoypleResult it builds.
 * Another sends real requests through JSONRequestRunner to a route on the stage's backend, which
 * records the method, content type, params and a header. The remaining tests cover Market code
 * lookup and the message UE4SendObject sends to the engine, which the stage captures by name. The
 * stage is built per test for its backend and its message capture, and stopped after.
 */
package com.galvano.platform.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvano.host.UE4Stage;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpContentType;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.ue4.UE4SendObject;
import com.galvano.stub.backend.BackendStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The rules every job rests on: the server envelope, request encodings, results, codes, the UE4 message. */
@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {
    private UE4Stage stage;

    @Before
    public void setUp() throws Exception {
        stage = new UE4Stage();
    }

    @After
    public void tearDown() {
        stage.stop();
    }

    /**
     * Hands a ready envelope to onComplete and returns what the callback received. This relies on
     * the callback running before onComplete returns; otherwise out[0] would still be null.
     */
    private JoypleResult<JSONObject> answer(String json) throws Exception {
        final JoypleResult<?>[] out = new JoypleResult<?>[1];
        new JoypleServerResponseHandler("test", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                out[0] = result;
            }
        }).onComplete(new JSONObject(json));
        @SuppressWarnings("unchecked") JoypleResult<JSONObject> result = (JoypleResult<JSONObject>) out[0];
        return result;
    }

    /**
     * Sends a real request and waits up to 20 seconds on a one-slot queue for the callback. A
     * timeout returns null, so the caller then fails on first use.
     */
    private JoypleResult<JSONObject> send(AbstractRequest.Builder builder) throws InterruptedException {
        final BlockingQueue<JoypleResult<JSONObject>> results = new ArrayBlockingQueue<>(1);
        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler("test", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                results.add(result);
            }
        }));
        return results.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void envelopeBranches() throws Exception {
        JoypleResult<JSONObject> ok = answer("{\"status\":1,\"result\":{\"a\":1}}");
        assertTrue(ok.isSuccess());
        assertEquals(1, ok.getContent().getInt("a"));

        // A status of 1 with a result that is not an object counts as failure, with error code 0.
        JoypleResult<JSONObject> notObject = answer("{\"status\":1,\"result\":5}");
        assertFalse(notObject.isSuccess());
        assertEquals(0, notObject.getErrorCode());

        // On status 0, errorCode becomes the error code and errorType the error message.
        JoypleResult<JSONObject> error = answer("{\"status\":0,\"error\":{\"errorCode\":-100,\"errorType\":\"NO_USER\"}}");
        assertFalse(error.isSuccess());
        assertEquals(-100, error.getErrorCode());
        assertEquals("NO_USER", error.getErrorMessage());

        // A status other than 0 or 1 is not success, and status 0 with no error object gives code
        // 0.
        assertFalse(answer("{\"status\":7}").isSuccess());
        assertEquals(0, answer("{\"status\":0}").getErrorCode());
    }

    @Test
    public void requestEncodings() throws Exception {
        final String[] seen = new String[1];
        // The route packs method, content type, params and the x-test header into one string, so
        // each send is checked with a single assert.
        stage.backend.route("/echo", new BackendStub.Route() {
            @Override
            public JSONObject handle(BackendStub.Call call) {
                seen[0] = call.method + " " + call.headers.get("content-type") + " " + call.params + " " + call.headers.get("x-test");
                return new JSONObject();
            }
        });
        String url = stage.backend.url() + "/echo";

        assertTrue(send(new AbstractRequest.Builder(url).addParameters("gcode", 7).addParameters("lan", "en")).isSuccess());
        // A GET carries its params in the query, with no content type and no header.
        assertEquals("GET null {gcode=7, lan=en} null", seen[0]);

        send(new AbstractRequest.Builder(url).method(HttpMethod.POST).addParameters("c", "a b&c").addHeader("X-Test", "h"));
        // Form encoding brings "a b&c" back intact. The X-Test header is read back under the
        // lower-case key.
        assertEquals("POST application/x-www-form-urlencoded {c=a b&c} h", seen[0]);

        send(new AbstractRequest.Builder(url).method(HttpMethod.POST).contentType(HttpContentType.JSON)
                .params(new JSONObject().put("log_type", "info")));
        // A JSON body is sent as application/json with the utf-8 charset, and its keys come back
        // as params.
        assertEquals("POST application/json; charset=utf-8 {log_type=info} null", seen[0]);

        JoypleResult<JSONObject> missing = send(new AbstractRequest.Builder(stage.backend.url() + "/nothing-here"));
        assertFalse(missing.isSuccess());
        // An unknown path fails with the HTTP status, 404, as the error code.
        assertEquals(404, missing.getErrorCode());
    }

    @Test
    public void codes() {
        assertEquals(Market.ONESTORE, Market.ValueOf(5));
        // An unmapped code does not throw or give null; it falls back to a fixed constant.
        assertEquals(Market.GOOGLE, Market.ValueOf(1234));
    }

    @Test
    public void ue4MessageShape() throws Exception {
        // A failure result still carries the response data next to error.error_code; status 0 and
        // is_keep_callback false come from the default builder.
        UE4SendObject.CreateDefaultSendObjectBuilder("cb-9", "Login", JoypleResult.GetFailResult(-104, "CLOSED"))
                .responseData(Collections.<String, Object>singletonMap("k", "v")).build().SendUE4Message();
        JSONObject failed = stage.await("Login");
        assertEquals(0, failed.getInt("status"));
        assertEquals("cb-9", failed.getString("callback_id"));
        assertFalse(failed.getBoolean("is_keep_callback"));
        assertEquals("v", failed.getJSONObject("result").getJSONObject("data").getString("k"));
        assertEquals(-104, failed.getJSONObject("result").getJSONObject("error").getInt("error_code"));

        UE4SendObject.CreateDefaultSendObjectBuilder("cb-10", "Login", JoypleResult.GetSuccessResult()).build().SendUE4Message();
        JSONObject ok = stage.await("Login");
        assertEquals(1, ok.getInt("status"));
        // On success the error object is present but empty.
        assertEquals(0, ok.getJSONObject("result").getJSONObject("error").length());
    }
}
