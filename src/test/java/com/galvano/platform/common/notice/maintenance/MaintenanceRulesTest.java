/*
 * Tests MaintenanceInfo's parsing of the joyple_check and info objects directly, and
 * MaintenanceManager's market and type checks after real fetches. setUp inits the SDK with the
 * maintenance game code and loads the service URLs, which the fetches need. Before each request,
 * fetch writes platform and flag into the backend's stored entry for that code. Each check
 * therefore reflects the values just written.
 */
package com.galvano.platform.common.notice.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvano.host.UE4Stage;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.ue4.plugin.CommonPlugin;
import com.galvano.stub.backend.CommonRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** What MaintenanceInfo reads from the server and the market/type checks made on it. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceRulesTest {
    private UE4Stage stage;

    @Before
    public void setUp() throws Exception {
        stage = new UE4Stage();
        CommonPlugin plugin = new CommonPlugin();
        plugin.Init("{\"game_code\":" + CommonRoutes.MAINTENANCE_GAME_CODE + ",\"client_secret_key\":\"s\",\"market\":1}");
        plugin.RequestJoypleServiceURL(stage.backend.url() + "/branch", "cb");
        stage.await("RequestJoypleServiceURL(branchUrl, callbackId)");
    }

    @After
    public void tearDown() {
        stage.stop();
    }

    private static MaintenanceInfo parse(String checkAndInfo) throws Exception {
        return new MaintenanceInfo(new JSONObject(checkAndInfo));
    }

    @Test
    public void bypassUsersAndServers() throws Exception {
        // Flag 1 gives JoypleMaintenance. The bypass list is split on commas with spaces trimmed
        // and matches whole keys only, so 222 passes while 22 and the empty key do not. gserver
        // "s1,s2" becomes two servers.
        MaintenanceInfo info = parse("{\"joyple_check\":{\"flag\":1,\"bypass_userkey\":\"111, 222\"},\"info\":{\"idx\":3,"
                + "\"title\":\"t\",\"content\":\"c\",\"url\":\"\",\"platform\":0,\"gserver\":\"s1,s2\",\"start_date\":10,\"end_date\":20}}");
        assertEquals(MaintenanceType.JoypleMaintenance, info.getMaintenanceType());
        assertTrue(info.isBypassUser("222"));
        assertFalse(info.isBypassUser("22"));
        assertFalse(info.isBypassUser(""));
        assertEquals(Arrays.asList("s1", "s2"), info.getGameServers());

        // Flag 2 gives GameMaintenance. The literal string "null" matches no userkey, and a blank
        // gserver gives an empty list.
        MaintenanceInfo none = parse("{\"joyple_check\":{\"flag\":2,\"bypass_userkey\":\"null\"},\"info\":{\"idx\":3,"
                + "\"title\":\"t\",\"content\":\"c\",\"url\":\"\",\"platform\":0,\"gserver\":\" \",\"start_date\":10,\"end_date\":20}}");
        assertEquals(MaintenanceType.GameMaintenance, none.getMaintenanceType());
        assertFalse(none.isBypassUser("111"));
        assertEquals(Collections.emptyList(), none.getGameServers());

        // A missing key stops parsing: what came before it is kept.
        MaintenanceInfo partial = parse("{\"joyple_check\":{\"flag\":2,\"bypass_userkey\":\"\"}}");
        assertEquals(MaintenanceType.GameMaintenance, partial.getMaintenanceType());
        // The info object is absent here, so the title stays null.
        assertNull(partial.getTitle());
    }

    /**
     * Requests maintenance info, then settles up to 100 times until the callback fires, and
     * requires success. The manager answers later checks from what this request read.
     */
    private void fetch(int platform, int flag) throws Exception {
        CommonRoutes.of(stage.backend).maintenances.get(CommonRoutes.MAINTENANCE_GAME_CODE).put("platform", platform).put("flag", flag);
        final JoypleResult<?>[] out = new JoypleResult<?>[1];
        MaintenanceManager.GetInstance().requestMaintenanceInfo(stage.game, new IJoypleResultCallback<MaintenanceInfo>() {
            @Override
            public void onResult(JoypleResult<MaintenanceInfo> result) {
                out[0] = result;
            }
        });
        for (int i = 0; i < 100 && out[0] == null; i++) {
            stage.settle();
        }
        assertTrue(out[0].isSuccess());
    }

    @Test
    public void marketsAndTypes() throws Exception {
        MaintenanceManager manager = MaintenanceManager.GetInstance();
        // Platform 0 counts AMAZON as under maintenance. Flag 1 is platform-level maintenance, not
        // game maintenance.
        fetch(0, 1);
        assertTrue(manager.isMaintenancedMarket(Market.AMAZON));
        assertTrue(manager.isJoypleMaintenance());
        assertFalse(manager.isGameMaintenance());

        // Platform 5 matches ONESTORE, the market that Market.ValueOf(5) gives, and not GOOGLE.
        fetch(5, 2);
        assertTrue(manager.isMaintenancedMarket(Market.ONESTORE));
        assertFalse(manager.isMaintenancedMarket(Market.GOOGLE));
        assertTrue(manager.isGameMaintenance());

        // A platform code no market has is no market's maintenance.
        fetch(99, 2);
        assertFalse(manager.isMaintenancedMarket(Market.GOOGLE));
    }
}
