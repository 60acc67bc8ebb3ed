/*
 * Tests the tracker plugins against log servers that the stage backend imitates.
 * CommonPlugin.Initialize takes game, market, auth and gcode values, a provider JSON, a server
 * code and a console-log flag, and every later event from EventPlugin or FunnelPlugin reaches one
 * log server carrying that data. Sending happens in the background, so tests poll
 * TrackerRoutes.received through received(). Server codes 0, 1 and 2 choose live, qa and review,
 * and any other code goes to live.
 */
package com.galvano.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvano.host.UE4Stage;
import com.galvano.stub.backend.TrackerRoutes;
import com.galvano.tracker.ue4.plugin.CommonPlugin;
import com.galvano.tracker.ue4.plugin.EventPlugin;
import com.galvano.tracker.ue4.plugin.FunnelPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackerPluginsTest {
    private UE4Stage stage;
    private final CommonPlugin common = new CommonPlugin();
    private final EventPlugin events = new EventPlugin();

    @Before
    public void setUp() throws Exception {
        stage = new UE4Stage();
    }

    @After
    public void tearDown() {
        stage.stop();
    }

    /** The events the log server has received, once there are at least count of them. */
    private List<JSONObject> received(String server, int count) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about 5 s. On timeout it returns the shorter list, so
        // a later get past its end fails at once with IndexOutOfBoundsException.
        for (int i = 0; i < 100 && TrackerRoutes.received(stage.backend, server).size() < count; i++) {
            Thread.sleep(50);
        }
        return TrackerRoutes.received(stage.backend, server);
    }

    @Test
    public void initializeKeepsGameAndDeviceDataForEachEvent() throws Exception {
        // Server code 1 sends to qa. An unknown provider name does not stop Initialize, and the
        // tracker ID and build version set after Initialize still appear in the event.
        common.Initialize(11, 1, 2, 1001, "{\"provider\":[\"NOT_A_PROVIDER\"]}", 1, false);
        common.SetTrackerID("trk-1");
        common.SetGameBulidVersion("1.0.3");
        events.TrackerEventGamePlayStart();

        JSONObject event = received("qa", 1).get(0);
        assertEquals("game_play_start", event.getString("event_name"));
        assertEquals(11, event.getInt("game_id"));
        assertEquals(1, event.getInt("market_id"));
        assertEquals(2, event.getInt("auth_type_id"));
        assertEquals(1001, event.getInt("gcode"));
        assertEquals("trk-1", event.getString("tracker_id"));
        assertEquals("1.0.3", event.getString("build_version"));
        assertEquals(common.GetDeviceOsVersion(), event.getString("os_version"));
        assertEquals(common.GetDeviceModel(), event.getString("device_model"));
        assertEquals(common.GetDeviceUDID(), event.getString("udid"));
        // The ADID is checked as non-empty first, so the equality below can't pass with two empty
        // strings.
        assertFalse(common.GetDeviceADID().isEmpty());
        assertEquals(common.GetDeviceADID(), event.getString("adid"));
    }

    @Test
    public void eventsCarryTheUserInfoAndTheirValues() throws Exception {
        // with the console log on, a '%' in a provider or a value is logged as it is
        common.Initialize(11, 1, 2, 1001, "{\"provider\":[\"100%\"]}", 0, true);
        // User info set once is carried by this event itself and by all four events after it, as
        // the loop below checks.
        events.TrackerEventChangeUserInfo(3, "s-7", 12, "auth-1", "gu-1", "sub-1");
        events.TrackerEvent("buy", "{\"gold\":5,\"tags\":[1,2],\"off\":\"50%\"}");
        // Malformed value JSON still sends the event, with an empty event_values object (checked
        // for live.get(2)).
        events.TrackerEvent("broken", "{oops");
        events.TrackerEventGamePlayEnd();
        events.TrackerEventLogout();

        // Code 0 sends to live, and the five events are expected in the order they were sent.
        List<JSONObject> live = received("live", 5);
        String[] names = {"change_user_info", "buy", "broken", "game_play_end", "logout"};
        for (int i = 0; i < names.length; i++) {
            JSONObject event = live.get(i);
            assertEquals(names[i], event.getString("event_name"));
            assertEquals(3, event.getInt("world_id"));
            assertEquals("s-7", event.getString("game_server_id"));
            assertEquals(12, event.getInt("game_user_level"));
            assertEquals("auth-1", event.getString("auth_user_key"));
            assertEquals("gu-1", event.getString("game_user_key"));
            assertEquals("sub-1", event.getString("game_sub_user_key"));
        }
        JSONObject values = live.get(1).getJSONObject("event_values");
        assertEquals(5, values.getInt("gold"));
        assertEquals("[1,2]", values.getJSONArray("tags").toString());
        assertEquals("50%", values.getString("off"));
        assertEquals(0, live.get(2).getJSONObject("event_values").length());
    }

    @Test
    public void everyFunnelStepAndTheKpiReachTheServer() throws Exception {
        common.Initialize(11, 1, 2, 1001, "{}", 2, false);
        FunnelPlugin funnel = new FunnelPlugin();
        int steps = 0;
        // Every declared method without parameters counts as a funnel step, and 14 are expected.
        // getDeclaredMethods has no fixed order, so names are checked through contains and a set
        // rather than by position. The KPI event is sent after the loop and is expected last, at
        // index steps.
        for (Method step : FunnelPlugin.class.getDeclaredMethods()) {
            if (step.getParameterCount() == 0) {
                step.invoke(funnel);
                steps++;
            }
        }
        funnel.TrackerEventFunnelKpi(7, "first_quest");

        List<JSONObject> review = received("review", steps + 1);
        assertEquals(14, steps);
        List<String> names = new ArrayList<>();
        for (JSONObject event : review) {
            names.add(event.getString("event_name"));
        }
        assertTrue(names.contains("funnel_install_game") && names.contains("funnel_tutorial_end"));
        // All 15 event names (14 steps plus the KPI) must be distinct.
        assertEquals(steps + 1, new java.util.HashSet<>(names).size());
        JSONObject kpi = review.get(steps).getJSONObject("event_values");
        assertEquals(7, kpi.getInt("kpi_id"));
        assertEquals("first_quest", kpi.getString("kpi_name"));
    }

    @Test
    public void theServerCodeChoosesTheLogServerAndUnknownCodesGoLive() throws Exception {
        int[] codes = {0, 1, 2, 9};
        String[] servers = {"live", "qa", "review", "live"};
        for (int i = 0; i < codes.length; i++) {
            // Initialize is called again on each pass and picks the server anew. Each event name
            // carries its code, so the server it reached can be checked.
            common.Initialize(11, 1, 2, 1001, "{}", codes[i], false);
            events.TrackerEvent("server-" + codes[i], "{}");
        }
        // Live gets code 0 and then code 9, in that order, so the unknown code 9 falls back to
        // live.
        assertEquals("server-0", received("live", 2).get(0).getString("event_name"));
        assertEquals("server-9", received("live", 2).get(1).getString("event_name"));
        assertEquals("server-1", received("qa", 1).get(0).getString("event_name"));
        assertEquals("server-2", received("review", 1).get(0).getString("event_name"));
    }

    @Test
    public void nothingIsSentBeforeInitialize() throws Exception {
        // ReflectionHelpers builds a JoypleTrackerLib separate from the one the plugins use and
        // never initializes it. Its tracker ID, custom event and funnel step must reach no server.
        JoypleTrackerLib fresh = ReflectionHelpers.callConstructor(JoypleTrackerLib.class);
        fresh.setTrackerID("trk-early");
        fresh.trackerEvent("early", new HashMap<String, Object>());
        fresh.trackerEventFunnelInstallGame();
        // There is nothing to poll for, so a fixed 300 ms wait gives a stray send time to arrive
        // before every server in TrackerRoutes.SERVERS is checked.
        Thread.sleep(300);
        for (String server : TrackerRoutes.SERVERS) {
            assertTrue(TrackerRoutes.received(stage.backend, server).isEmpty());
        }
    }
}
