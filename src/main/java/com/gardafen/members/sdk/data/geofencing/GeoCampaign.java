/*
 * ActiveAndroid row for a geofence campaign. geofences and notifications are lists held in memory,
 * while dbGeofences and dbNotifications query the stored rows whose campaign column points at this
 * row. data is a map kept in memory beside the byte[] column dbData.
 */
package com.gardafen.members.sdk.data.geofencing;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Persisted geofence campaign: its geofences and the notifications shown when one is crossed.
 * data holds the campaign's trigger history; dbData is its stored form.
 */
@Table(name = "geo_campaigns")
public final class GeoCampaign extends Model {
    @Column(name = "name")
    public String name;

    /**
     * Both timestamps are stored as plain long values.
     */
    @Column(name = "updated")
    public long updatedDate;

    @Column(name = "lastFetched")
    public long lastFetchedDate;

    @Column(name = "radius")
    public double radius;

    @Column(name = "data")
    public byte[] dbData;

    public List<TDGeofence> geofences = new ArrayList<>();
    public List<Notification> notifications = new ArrayList<>();

    /**
     * This is not a column, and nothing in this class converts between it and dbData.
     */
    private HashMap<String, Object> data = new HashMap<>();

    public List<TDGeofence> dbGeofences() {
        return getMany(TDGeofence.class, "campaign");
    }

    public List<Notification> dbNotifications() {
        return getMany(Notification.class, "campaign");
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    /**
     * Replaces the map itself: the caller's map is kept as it is, not copied.
     */
    public void setData(HashMap<String, Object> data) {
        this.data = data;
    }
}
