/*
 * Each test starts from Init on market 1 and the branch URL answer, then checks one rule against
 * the backend's common routes. The rules are AES with crypto info fetched from the server, which
 * log levels reach the log server and how logs held while it is down are sent later, and how a
 * policy entry's JSON is read and written back.
 */
package com.galvano.platform.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.text.Spanned;

import com.galvano.host.UE4Stage;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.collection.ExtraLogInfo;
import com.galvano.platform.common.log.collection.JoypleLogManager;
import com.galvano.platform.common.log.collection.LogInfo;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.CryptoInfo;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.ue4.plugin.CommonPlugin;
import com.galvano.stub.backend.CommonRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The key info's AES, the log level filter and local retry, and how policy entries are read. */
@RunWith(RobolectricTestRunner.class)
public class CommonDataRulesTest {
    private UE4Stage stage;
    private CommonRoutes routes;

    @Before
    public void setUp() throws Exception {
        stage = new UE4Stage();
        routes = CommonRoutes.of(stage.backend);
        CommonPlugin plugin = new CommonPlugin();
        plugin.Init("{\"game_code\":1001,\"client_secret_key\":\"secret-1001\",\"market\":1}");
        plugin.RequestJoypleServiceURL(stage.backend.url() + "/branch", "cb");
        stage.await("RequestJoypleServiceURL(branchUrl, callbackId)");
    }

    @After
    public void tearDown() {
        stage.stop();
    }

    @Test
    public void aesRoundTripWithStandInKey() throws Exception {
        // The crypto info comes back on a callback, so a one-slot queue hands it to the test
        // thread. poll returns null after 20 seconds, and getContent then throws.
        final BlockingQueue<JoypleResult<CryptoInfo>> results = new ArrayBlockingQueue<>(1);
        JoypleGameInfoManager.GetInstance().requestCrytInfo(new IJoypleResultCallback<CryptoInfo>() {
            @Override
            public void onResult(JoypleResult<CryptoInfo> result) {
                results.add(result);
            }
        });
        CryptoInfo info = results.poll(20, TimeUnit.SECONDS).getContent();
        assertTrue(info.isValidCrypto());
        String hex = CryptoUtil.AesEncryptWithCryptoInfo("user-42 키", info);
        // Text with a non-ASCII character must round-trip both through the backend, decrypting
        // with the Init key, and through local decryption.
        assertEquals("user-42 키", routes.decrypt("secret-1001", hex));
        assertEquals("user-42 키", CryptoUtil.AesDecryptWithCryptoInfo(hex, info, null, null));
    }

    private JSONObject received(int logCode) {
        // Reads the received logs under their lock and returns the first whose body has this
        // log_code, or null.
        synchronized (routes.logs) {
            for (JSONObject log : routes.logs) {
                if (log.optJSONObject("body").optInt("log_code") == logCode) {
                    return log;
                }
            }
        }
        return null;
    }

    @Test
    public void logLevelAndLocalRetry() throws Exception {
        JoypleLogManager logs = JoypleLogManager.GetInstance();
        // At level 1 the error with code 3001 is dropped, and the last assertion checks that it
        // never arrives.
        logs.startWithLogLevel(1);
        logs.sendErrorLog(LogInfo.LogSubType.JOYPLE, 3001, -100, "DROPPED");

        logs.startWithLogLevel(2);
        routes.logServerDown = true;
        // While the log server is down, the level-2 error and a crash raised through the default
        // uncaught exception handler both reach the server as nothing.
        logs.sendErrorLog(LogInfo.LogSubType.JOYPLE, 3002, -101, "KEPT", new ExtraLogInfo("api", "login"));
        Thread.sleep(300);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        Thread.sleep(300);
        assertEquals(0, routes.logs.size());

        routes.logServerDown = false;
        // Each startWithLogLevel call gives held logs another chance. The loop waits at most 40
        // rounds of 500 ms for both the error and the crash, which arrives under code 99999.
        for (int i = 0; i < 40 && (received(3002) == null || received(99999) == null); i++) {
            logs.startWithLogLevel(2);
            Thread.sleep(500);
        }
        JSONObject error = received(3002);
        assertEquals("error", error.getJSONObject("header").getString("log_type"));
        assertEquals(1001, error.getJSONObject("header").getInt("joyple_game_code"));
        assertEquals("login", error.getJSONObject("body").getJSONObject("data").getJSONObject("error_extra").getString("api"));
        JSONObject crash = received(99999);
        assertEquals("crash", crash.getJSONObject("header").getString("log_type"));
        assertTrue(crash.getJSONObject("body").getJSONObject("data").getString("reason").contains("boom"));
        assertEquals(null, received(3001));
    }

    @Test
    public void policyEntries() throws Exception {
        JoyplePolicyInfo required = new JoyplePolicyInfo(new JSONObject("{\"type\":\"AD\",\"required\":\"y\",\"comment\":\"(Must) ads\"}"));
        assertTrue(required.isRequired());
        assertTrue(required.getHtmlComment() instanceof Spanned);
        // A required entry gives its comment as Spanned, and its update JSON holds only type and
        // agreed N.
        assertEquals("{\"type\":\"AD\",\"agreed\":\"N\"}", required.getUpdatePolicyJsonData().toString());

        JoyplePolicyInfo optional = new JoyplePolicyInfo(new JSONObject("{\"type\":\"NIGHT_PUSH\",\"comment\":\"(x) night\",\"agreed\":true}"));
        assertFalse(optional.isRequired());
        assertEquals("(x) night", optional.getHtmlComment());
        // An optional entry reads agreed as a boolean and writes it as Y, and its comment comes
        // back as the plain string.
        assertEquals("Y", optional.getUpdatePolicyJsonData().getString("agreed"));
        try {
            // An entry with only a type is refused with IllegalArgumentException.
            new JoyplePolicyInfo(new JSONObject("{\"type\":\"MARKETING\"}"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
