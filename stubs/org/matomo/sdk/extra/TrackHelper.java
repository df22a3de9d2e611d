// Stand-in for the Matomo Android SDK's extra.TrackHelper (org.matomo.sdk analytics client): builds a screen
// or event hit with custom dimensions and hands it to a Tracker.
package org.matomo.sdk.extra;

import org.matomo.sdk.Tracker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * track() starts a builder; screen and event copy its dimensionN entries into a new builder that
 * adds their own keys, and with hands that map to the Tracker.
 */
public class TrackHelper {
    protected final Map<String, String> parameters = new LinkedHashMap<>();

    private TrackHelper() {}

    private TrackHelper(TrackHelper base) {
        parameters.putAll(base.parameters);
    }

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public TrackHelper dimension(int id, String value) {
        parameters.put("dimension" + id, value);
        return this;
    }

    public Screen screen(String path) {
        return new Screen(this, path);
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(this, category, action);
    }

    public void with(Tracker tracker) {
        tracker.track(parameters);
    }

    public static class Screen extends TrackHelper {
        Screen(TrackHelper base, String path) {
            super(base);
            parameters.put("action_name", path);
            parameters.put("url", "/" + path);
        }
    }

    public static class EventBuilder extends TrackHelper {
        EventBuilder(TrackHelper base, String category, String action) {
            super(base);
            parameters.put("e_c", category);
            parameters.put("e_a", action);
        }

        public EventBuilder name(String name) {
            parameters.put("e_n", name);
            return this;
        }
    }
}
