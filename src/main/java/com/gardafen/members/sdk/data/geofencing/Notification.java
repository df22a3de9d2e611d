/*
 * ActiveAndroid row for one campaign notification, linked to its GeoCampaign through the campaign
 * column. The ten-argument constructor fills every column except action and dbData, so those, and
 * the in-memory data map, have to be set separately.
 */
package com.gardafen.members.sdk.data.geofencing;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.data.Action;

import java.util.HashMap;

/**
 * Persisted notification of a geofence campaign. type is the geofence transition that triggers it;
 * the dynamic title and message are used in place of title and message when set.
 */
@Table(name = "notifications")
public final class Notification extends Model {
    @Column(name = "campaign")
    public GeoCampaign campaign;

    @Column(name = "name")
    public String name;

    @Column(name = "title")
    public String title;

    @Column(name = "message")
    public String message;

    @Column(name = "type")
    public String type;

    /**
     * delay, weekLimit and minimumRepeatDelay are stored exactly as given, with no range checks,
     * and are 0 when never set.
     */
    @Column(name = "delay")
    public int delay;

    @Column(name = "weekLimit")
    public int weekLimit;

    @Column(name = "minimumRepeatDelay")
    public int minimumRepeatDelay;

    @Column(name = "titleDynamic")
    public String titleDynamic;

    @Column(name = "messageDynamic")
    public String messageDynamic;

    @Column(name = "action")
    public Action action;

    @Column(name = "data")
    public byte[] dbData;

    /**
     * Kept in memory beside dbData; setData swaps in the caller's map without copying it.
     */
    private HashMap<String, Object> data = new HashMap<>();

    /**
     * No-argument constructor that ActiveAndroid needs to build rows it loads from the table.
     */
    public Notification() {
    }

    public Notification(GeoCampaign campaign, String name, String title, String message, String type, int delay,
                        int weekLimit, int minimumRepeatDelay, String titleDynamic, String messageDynamic) {
        this.campaign = campaign;
        this.name = name;
        this.title = title;
        this.message = message;
        this.type = type;
        this.delay = delay;
        this.weekLimit = weekLimit;
        this.minimumRepeatDelay = minimumRepeatDelay;
        this.titleDynamic = titleDynamic;
        this.messageDynamic = messageDynamic;
    }

    public void setData(HashMap<String, Object> data) {
        this.data = data;
    }
}
