/*
 * Exposes one method per funnel step to the engine; each writes a debug line through JTLog and
 * calls the matching JoypleTrackerLib method on the singleton. All of them take no arguments
 * except TrackerEventFunnelKpi, which passes an id and a name through. No state is kept here, so
 * steps are reported in whatever order the caller invokes them.
 */
package com.galvano.tracker.ue4.plugin;

import com.galvano.tracker.JoypleTrackerLib;
import com.galvano.tracker.ue4.JTLog;

public class FunnelPlugin {
    private static final String TAG = "[JoypleTrackerFunnelPlugin] ";

    public void TrackerEventFunnelInstallGame() {
        JTLog.d(TAG, "TrackerEventFunnelInstallGame");

        // When JTLog is disabled only the log line is skipped; the library call still runs.
        JoypleTrackerLib.getInstance().trackerEventFunnelInstallGame();
    }

    /**
     * Initialize, download, policy, auth and tutorial steps come as separate Start and End calls,
     * and nothing here checks that an End follows its Start.
     */
    public void TrackerEventFunnelInitializeStart() {
        JTLog.d(TAG, "TrackerEventFunnelInitializeStart");

        JoypleTrackerLib.getInstance().trackerEventFunnelInitializeStart();
    }

    public void TrackerEventFunnelInitializeEnd() {
        JTLog.d(TAG, "TrackerEventFunnelInitializeEnd");

        JoypleTrackerLib.getInstance().trackerEventFunnelInitializeEnd();
    }

    public void TrackerEventFunnelDownloadStart() {
        JTLog.d(TAG, "TrackerEventFunnelDownloadStart");

        JoypleTrackerLib.getInstance().trackerEventFunnelDownloadStart();
    }

    public void TrackerEventFunnelDownloadEnd() {
        JTLog.d(TAG, "TrackerEventFunnelDownloadEnd");

        JoypleTrackerLib.getInstance().trackerEventFunnelDownloadEnd();
    }

    public void TrackerEventFunnelPolicyStart() {
        JTLog.d(TAG, "TrackerEventFunnelPolicyStart");

        JoypleTrackerLib.getInstance().trackerEventFunnelPolicyStart();
    }

    /**
     * Policy and auth are the only steps with a ShowUI call besides Start and End.
     */
    public void TrackerEventFunnelPolicyShowUI() {
        JTLog.d(TAG, "TrackerEventFunnelPolicyShowUI");

        JoypleTrackerLib.getInstance().trackerEventFunnelPolicyShowUI();
    }

    public void TrackerEventFunnelPolicyEnd() {
        JTLog.d(TAG, "TrackerEventFunnelPolicyEnd");

        JoypleTrackerLib.getInstance().trackerEventFunnelPolicyEnd();
    }

    public void TrackerEventFunnelAuthStart() {
        JTLog.d(TAG, "TrackerEventFunnelAuthStart");

        JoypleTrackerLib.getInstance().trackerEventFunnelAuthStart();
    }

    public void TrackerEventFunnelAuthShowUI() {
        JTLog.d(TAG, "TrackerEventFunnelAuthShowUI");

        JoypleTrackerLib.getInstance().trackerEventFunnelAuthShowUI();
    }

    public void TrackerEventFunnelAuthEnd() {
        JTLog.d(TAG, "TrackerEventFunnelAuthEnd");

        JoypleTrackerLib.getInstance().trackerEventFunnelAuthEnd();
    }

    /**
     * This step has no Start or End pair, like the install step.
     */
    public void TrackerEventFunnelInGame() {
        JTLog.d(TAG, "TrackerEventFunnelInGame");

        JoypleTrackerLib.getInstance().trackerEventFunnelInGame();
    }

    public void TrackerEventFunnelTutorialStart() {
        JTLog.d(TAG, "TrackerEventFunnelTutorialStart");

        JoypleTrackerLib.getInstance().trackerEventFunnelTutorialStart();
    }

    public void TrackerEventFunnelTutorialEnd() {
        JTLog.d(TAG, "TrackerEventFunnelTutorialEnd");

        JoypleTrackerLib.getInstance().trackerEventFunnelTutorialEnd();
    }

    /**
     * Both values go to the library unchanged, with no range or null check here.
     */
    public void TrackerEventFunnelKpi(final int event_id, final String event_name) {
        // The int event_id works with %s because String.format boxes it and prints its string
        // form, so 5 logs as "5".
        JTLog.d(TAG, "TrackerEventFunnelKpi: event_id = %s, event_name = %s", event_id, event_name);

        JoypleTrackerLib.getInstance().trackerEventFunnelKpi(event_id, event_name);
    }
}
