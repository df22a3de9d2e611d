/*
 * Checks that tracking reaches both the tracker's HTTP endpoint and the host's listener. The test
 * clears the cached tracker, collects listener events, opens the reschedule screen and waits for
 * its screen hit, then taps Save and waits for the action's event hit.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;

/** Shown screens and tracked actions reach the tracker (<base>/piwik/piwik.php) and the host's listener. */
public class AnalyticsTest extends SdkTest {
    /**
     * Locks the shared requests list while scanning it. A hit needs both the tracker's GET prefix
     * and the query fragment, such as e_a=reschedule_submitted.
     */
    private static boolean hit(String part) {
        synchronized (requests) {
            for (String r : requests) if (r.startsWith("GET /piwik/piwik.php?") && r.contains(part)) return true;
        }
        return false;
    }

    @Test
    public void screensAndTrackedActionsAreTracked() throws Exception {
        ApiInstance.piwikTracker = null;  // the tracker is built once for the base URL in use
        List<HashMap<String, String>> events = new ArrayList<>();
        Gardafen sdk = loggedInSdk();
        sdk.setOnTrackingEventListener(events::add);
        sdk.rescheduleConsult("42", null);
        Activity main = launchStarted();
        await("the screen's hit", () -> hit("action_name=RescheduleConsult"));

        click(main.getWindow().getDecorView(), "Save new time");  // its action carries trackingKey reschedule_submitted
        await("the action's hit", () -> hit("e_a=reschedule_submitted"));
        assertEquals("[{name=reschedule_submitted, type=event}]", events.toString());
    }
}
