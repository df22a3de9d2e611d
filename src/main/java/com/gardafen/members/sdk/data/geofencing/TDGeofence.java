/*
 * Stores a circular geofence (centre latitude/longitude plus radius) linked to a GeoCampaign as an
 * ActiveAndroid row in "geofences". distMiles, transitionType, delay and the data map are not
 * columns, so they are not saved with the row, and compareTo sorts geofences by distMiles.
 */
package com.gardafen.members.sdk.data.geofencing;

import androidx.annotation.NonNull;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.HashMap;
import java.util.UUID;

/**
 * Model representing a Geofence with a Geocampaign and a list of possible alert messages.
 */

@Table(name = "geofences")
public final class TDGeofence extends Model implements Comparable {
    @Column(name="campaign")
    public GeoCampaign campaign;
    @Column(name="geofence_id")
    public String id;
    @Column(name="name")
    public String name;
    @Column(name="latitude")
    public double latitude;
    @Column(name="longitude")
    public double longitude;
    @Column(name="radius")
    public double radius;
    @Column(name="notification")
    public String notificationName;
    @Column(name="data")
    public byte[] dbData;

    public float distMiles;
    public int transitionType;
    public int delay;

    private HashMap<String, Object> data = new HashMap<>();

	public TDGeofence(){

	}
    /**
     * Gives each geofence built this way a fresh random UUID as its id; the empty constructor
     * leaves id null.
     */
    public TDGeofence(GeoCampaign campaign, String name, double latitude, double longitude, double radius){
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.campaign = campaign;

        this.id = UUID.randomUUID().toString();
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // Orders by ascending distMiles, so sorting puts the nearest geofence first; comparing
        // with anything other than a TDGeofence throws ClassCastException.
        return Float.compare(this.distMiles, ((TDGeofence)o).distMiles);
    }

    @Override
    public String toString() {
        // Renders as "latitude:longitude", for example "40.5:-73.2".
        return this.latitude + ":" + this.longitude;
    }

    /**
     * Keeps the caller's map itself rather than a copy, so later changes to it show here.
     */
    public void setDataDirect(HashMap<String, Object> data) {
        this.data = data;
    }

}
