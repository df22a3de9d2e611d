/*
 * ActiveAndroid row in monitored_geofences that holds one request id.
 */
package com.gardafen.members.sdk.data.geofencing;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Request id of a geofence registered with the location service, kept so it can be removed later.
 */
@Table(name = "monitored_geofences")
public final class MonitoredGeofence extends Model {
    @Column(name = "requestId")
    public String requestId;

    /**
     * ActiveAndroid uses this constructor when it loads rows; the other one builds a new row that
     * is not yet saved.
     */
    public MonitoredGeofence() {
    }

    public MonitoredGeofence(String requestId) {
        this.requestId = requestId;
    }
}
