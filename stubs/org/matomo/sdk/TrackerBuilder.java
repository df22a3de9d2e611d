// Stand-in for the Matomo Android SDK's TrackerBuilder (org.matomo.sdk analytics client).
package org.matomo.sdk;

public final class TrackerBuilder {
    final String apiUrl;
    final int siteId;

    /** apiUrl is the tracker endpoint itself, e.g. https://host/piwik/piwik.php. */
    public TrackerBuilder(String apiUrl, int siteId, String trackerName) {
        try {
            new java.net.URL(apiUrl); // a malformed URL fails here, as in Matomo
        } catch (java.net.MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        // trackerName is dropped here; in Matomo it names the tracker.
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    public Tracker build(Matomo matomo) {
        return new Tracker(matomo, this);
    }
}
