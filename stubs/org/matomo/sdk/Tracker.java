// Stand-in for the Matomo Android SDK's Tracker (org.matomo.sdk analytics client): each hit is queued and
// sent on Matomo's background thread as GET <apiUrl>?<hit parameters>; a hit that fails stays queued for
// the next send or dispatch().
package org.matomo.sdk;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class Tracker {
    private final Matomo matomo;
    private final String apiUrl;
    private final int siteId;
    private final String visitorId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    private final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();
    private final Random random = new Random();

    Tracker(Matomo matomo, TrackerBuilder builder) {
        this.matomo = matomo;
        this.apiUrl = builder.apiUrl;
        this.siteId = builder.siteId;
    }

    /** The user id (uid) hits carry; the SDK never sets one, so it is null as in Matomo. */
    public String getUserId() {
        return null;
    }

    /** Sends the hits still queued. */
    public void dispatch() {
        matomo.sender.execute(this::sendQueued);
    }

    /** Queues one hit (screen or event parameters plus dimensions) and sends it. */
    public void track(Map<String, String> parameters) {
        StringBuilder query = new StringBuilder("idsite=").append(siteId).append("&rec=1&apiv=1&_id=").append(visitorId)
                .append("&rand=").append(random.nextInt(100000));
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            String value = parameter.getValue();
            if (value != null) {
                // a screen's path becomes http://<package><path>, as Matomo does
                if (parameter.getKey().equals("url") && value.startsWith("/")) value = "http://" + matomo.packageName + value;
                query.append('&').append(parameter.getKey()).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
        }
        queue.add(apiUrl + "?" + query);
        // Sends at once on every hit, unlike Matomo, which by default queues hits and dispatches
        // them in batches on a timer.
        dispatch();
    }

    private void sendQueued() {
        for (String hit = queue.peek(); hit != null; hit = queue.peek()) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(hit).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code >= 400) return;
            } catch (Exception e) {
                return;
            }
            queue.poll();
        }
    }
}
