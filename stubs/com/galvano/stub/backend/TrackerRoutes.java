/*
 * Part of the backend stand-in (see BackendStub): the tracker's log servers. /tracker/live,
 * /tracker/qa and /tracker/review each store the events posted to them and answer with how many
 * events they hold.
 */
package com.galvano.stub.backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class TrackerRoutes {
    public static final String[] SERVERS = {"live", "qa", "review"};
    private static final Map<BackendStub, Map<String, List<JSONObject>>> EVENTS =
            Collections.synchronizedMap(new WeakHashMap<BackendStub, Map<String, List<JSONObject>>>());

    static void register(final BackendStub stub) {
        Map<String, List<JSONObject>> byServer = new HashMap<>();
        for (String server : SERVERS) {
            final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
            byServer.put(server, events);
            stub.route("/tracker/" + server, call -> {
                if (call.json == null) {
                    throw new BackendStub.ApiError(-101, "INVALID_PARAMETER_body");
                }
                call.param("event_name");
                events.add(call.json);
                try {
                    return new JSONObject().put("log_count", events.size());
                } catch (JSONException e) {
                    throw new BackendStub.ApiError(-500, e.getMessage());
                }
            });
        }
        EVENTS.put(stub, byServer);
    }

    /** The events the stand-in's log server ("live", "qa" or "review") received, in order. */
    public static List<JSONObject> received(BackendStub stub, String server) {
        return new ArrayList<>(EVENTS.get(stub).get(server));
    }
}
