/*
 * Picks up to twenty nearby geofences from the stored geo campaigns and registers them with Google
 * Play location services, refreshing them as the device moves. setGeofences posts all selection
 * work to this class's own handler thread, which owns the tracking state: last location, last
 * update time, tracked radius and the geofence list. After selection it connects a
 * GoogleApiClient, and only once connected does it start passive location updates and register the
 * geofences. Each passive location update feeds back into setGeofences. In SDK mode, notification
 * and campaign details are saved as JSON in SDK preferences, and buildNotificationPayload later
 * reads them to build a transition payload.
 */
package com.gardafen.members.sdk.utils.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.activeandroid.Model;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.gardafen.concurrency.NamedHandlerThread;
import com.gardafen.concurrency.NamedThread;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.Data;
import com.gardafen.members.sdk.data.geofencing.GeoCampaign;
import com.gardafen.members.sdk.data.geofencing.MonitoredGeofence;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.data.geofencing.TDGeofence;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A dedicated handler thread serialises geofence refreshes; the constructor starts it, so an
 * instance is ready to accept posts as soon as it is built.
 */
public final class GeofenceHandler  extends NamedHandlerThread {
    public static final String GARDAFEN_SDK_PREF_FILE_SUFFIX = ".gardafen_sdk";
    public static final String GARDAFEN_SDK_PREF_GEOFENCE_NOTIFICATIONS = "gardafen_sdk_pref_geofence_notifications";
    public static final String GARDAFEN_SDK_PREF_GEOFENCE_CAMPAIGNS = "gardafen_sdk_pref_geofence_campaigns";

    /**
     * Created lazily by connectGoogleApiClientAndExecute and reused for later calls.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Holds the most recent task to run on connection; it is volatile so the connection callback
     * reads the latest assignment.
     */
    private volatile OnConnectTask pendingConnectTask;
    /**
     * Non-null while passive location updates are registered; the setGeofences task checks it so
     * updates are requested only once.
     */
    private LocationCallback locationCallback = null;
    private Handler handler;

    private Location lastKnownLocation;
    /**
     * Wall-clock milliseconds of the last accepted refresh, or -1 before the first one.
     */
    private long lastGeofenceUpdateTime = -1L;
    /**
     * Rebuilt on every accepted refresh and holds at most twenty entries, which registerGeofences
     * submits.
     */
    private List<Geofence> geofenceList = new ArrayList<>();
    /**
     * Measured in miles, since it is copied from distMiles; -1 means unset. It only ever grows, to
     * the farthest distance among geofences added so far.
     */
    private float trackedRadius = -1;
    /**
     * In meters; used when a geofence's resolved radius is zero.
     */
    private final float RADIUS_DEFAULT = 100.0f;

    public GeofenceHandler() {
        // After start() the looper exists, so getHandler can build the handler immediately instead
        // of on the first post.
        super("geofence_handler", 1);
        start();
        getHandler();
    }

    /**
     * Builds the handler on this thread's looper once and caches it; it returns null when no
     * looper is available.
     */
    private Handler getHandler() {
        if (handler != null) {
            return handler;
        }
        Looper looper = getLooper();

        if (looper == null) {
            // the handler thread is not running.
            return null;
        }

        handler = new Handler(looper);
        return handler;
    }


    // posts the geofence setup to the handler thread
    public void setGeofences(final Location loc) {
        // Location work runs on the handler thread, so the tracking fields below are read and
        // written by posted tasks in order.
        Handler handler = getHandler();
        if (handler == null) {
            // no handler thread available.
            return;
        }

        if (loc == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The Api and preference calls below need the application context.
                if (ApiInstance.appContext == null) {
                    // requires appContext for Api calls
                    return;
                }

                if (BackgroundDownloader.fetchingGeofencesInProgress) {
                    // if background refresh currently running, skip
                    return;
                }

                // An exactly identical latitude and longitude counts as no movement.
                if ((lastKnownLocation != null) &&
                    loc.getLatitude() == lastKnownLocation.getLatitude() &&
                    loc.getLongitude() == lastKnownLocation.getLongitude())
                {
                    return;
                }

                Logger.TDLogI(this, "GeofenceHandler: received location update " + loc + ", last known location: " + lastKnownLocation);

                if (lastGeofenceUpdateTime != -1) {
                    // The elapsed milliseconds are divided by 100060 and must reach 10 to proceed.
                    // The first comparison therefore needs 1,000,600 ms, about 16.7 minutes; for
                    // example, 600,000 ms gives about 6.0 and the refresh is skipped.
                    float elapsedSinceLastUpdate = (float) (System.currentTimeMillis() - lastGeofenceUpdateTime) / 100060.0F;
                    Logger.TDLogI(this, "GeofenceHandler: " + elapsedSinceLastUpdate + " elapsed from last location update");

                    if (elapsedSinceLastUpdate < 10) {
                        // too soon since the last update, do nothing.
                        return;
                    }
                }

                // Both values are in miles; the device must have moved at least the tracked radius
                // from the last accepted location before geofences are rebuilt.
                if (lastKnownLocation != null && trackedRadius != -1) {
                    float distMilesFromLastUpdate = metersToMiles(lastKnownLocation.distanceTo(loc));
                    Logger.TDLogI(this, "GeofenceHandler: " + distMilesFromLastUpdate + " miles traveled from last location update, trackedRadius: " + trackedRadius);

                    if (distMilesFromLastUpdate < trackedRadius) {
                        // if it's been less than the tracked radius since last location update, do nothing.
                        return;
                    }
                }

                // The time and location are recorded before the rebuild, so a failure in the try
                // block still throttles the next attempt.
                lastGeofenceUpdateTime = System.currentTimeMillis();
                lastKnownLocation = loc;

                try {
                    // get our geofences from sdk
                    List<GeoCampaign> campaigns = ApiInstance.data.getGeoCampaigns();

                    // put all our geofence into a single list, each one linked to a specific Notification
                    List<TDGeofence> tdGeofenceList = new ArrayList<>();
                    // One entry is created per notification and geofence pair; a campaign with 2
                    // notifications and 3 geofences yields 6 entries that share coordinates but
                    // differ in trigger and delay.
                    for (GeoCampaign campaign : campaigns) {
                        for (Notification notification : campaign.notifications) {
                            for (TDGeofence geofence : campaign.geofences) {
                                double radius;

                                TDGeofence tdGeofence = new TDGeofence();
                                tdGeofence.latitude = geofence.latitude;
                                tdGeofence.longitude = geofence.longitude;
                                // A null notification type throws inside getTransitionType; the
                                // catch at the end logs it and aborts this refresh.
                                tdGeofence.transitionType = getTransitionType(notification.type);
                                tdGeofence.delay = notification.delay;
                                tdGeofence.notificationName = notification.name;
                                tdGeofence.id = geofence.id;

                                // use individual geofence radius if non-zero, otherwise use campaign radius.
                                radius = geofence.radius;

                                if (radius == 0 || radius == Double.NaN) {
                                    radius = campaign.radius;
                                }

                                tdGeofence.radius = radius;
                                tdGeofence.campaign = geofence.campaign;
                                tdGeofence.name = geofence.name;

                                tdGeofenceList.add(tdGeofence);
                            }
                        }
                    }

                    // The previous selection is discarded; the registration step uses only the
                    // entries added below.
                    geofenceList.clear();

                    // compute distance of each geofence from current location
                    Location geofenceLocation;
                    // Distance is measured from the new location in meters and stored in miles,
                    // which later drives trackedRadius.
                    for (TDGeofence tdGeofence : tdGeofenceList) {
                        geofenceLocation = new Location( "" );
                        geofenceLocation.setLatitude(tdGeofence.latitude);
                        geofenceLocation.setLongitude(tdGeofence.longitude);

                        tdGeofence.distMiles = metersToMiles(loc.distanceTo(geofenceLocation));
                    }

                    // sort by distance, we'll use the top 20 closest ones
                    Collections.sort(tdGeofenceList);

                    HashMap<String, HashMap<String, Object>> campaignLookup = new HashMap<>();
                    HashMap<String, HashMap<String, Object>> notificationLookup = new HashMap<>();
                    String requestId;
                    for (int i = 0; i < tdGeofenceList.size(); i++) {
                        TDGeofence tdGeofence = tdGeofenceList.get(i);
                        // A radius still zero after the campaign fallback becomes 100 meters.
                        float radius = (float) (tdGeofence.radius != 0 ? tdGeofence.radius : RADIUS_DEFAULT);
                        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
                        formatter.setMinimumFractionDigits(4);
                        Logger.TDLogI(this, "GeofenceHandler: adding geofence at distance: " + formatter.format(tdGeofence.distMiles) +
                                                  ", coordinate: " + tdGeofence.latitude + ", " + tdGeofence.longitude +
                                                  ", id: " + tdGeofence.id + ", type: " + tdGeofence.transitionType +
                                                  ", delay: " + tdGeofence.delay + " minutes, radius: " + radius + " meters.");

                        // A request id is built as notification name and geofence id, plus ":__"
                        // and the geofence name in SDK mode. It is capped at 100 characters, and
                        // clearGeofences uses the same string to remove the geofence.
                        requestId = tdGeofence.notificationName + ":" + tdGeofence.id;
                        if (Misc.isSdk()) {
                            requestId = requestId + ":__" + tdGeofence.name;
                        }

                        if (requestId.length() > 100) {
                            requestId = requestId.substring(0, 100);
                        }

                        // Outside SDK mode each request id is saved as a MonitoredGeofence record
                        // so clearGeofences can find it later.
                        Model monitoredGeofence = new MonitoredGeofence(requestId);
                        if (!Misc.isSdk()) {
                            // don't record monitored geofences for sdk
                            monitoredGeofence.save();
                        } else {
                            // Only the first entry for each campaign name or notification name is
                            // stored; later duplicates are skipped by the containsKey checks.
                            if (tdGeofence.campaign != null) {
                                if (!campaignLookup.containsKey(tdGeofence.campaign.name)) {
                                    HashMap<String, Object> campaign = new HashMap<>();
                                    campaign.put("updated", tdGeofence.campaign.updatedDate);
                                    campaignLookup.put(tdGeofence.campaign.name, campaign);
                                }

                                // Details come from the stored notification looked up by name;
                                // entries without a campaign record nothing here.
                                Notification notification = ApiInstance.data.getNotificationByName(tdGeofence.notificationName);
                                if (notification != null && !notificationLookup.containsKey(tdGeofence.notificationName)) {
                                    HashMap<String, Object> notificationMap = new HashMap<>();
                                    notificationMap.put("name", notification.name);
                                    notificationMap.put("type", notification.type);
                                    notificationMap.put("title", notification.title);
                                    notificationMap.put("message", notification.message);
                                    notificationMap.put("delay", notification.delay);
                                    notificationMap.put("weekLimit", notification.weekLimit);
                                    notificationMap.put("minimumRepeatDelay", notification.minimumRepeatDelay);
                                    notificationMap.put("titleDynamic", notification.titleDynamic);
                                    notificationMap.put("messageDynamic", notification.messageDynamic);
                                    notificationMap.put("campaign_name", notification.campaign.name);
                                    notificationLookup.put(tdGeofence.notificationName, notificationMap);
                                }
                            }
                        }

                        // The loitering delay converts minutes to milliseconds, so a delay of 5
                        // becomes 300,000 ms; it only matters for dwell transitions.
                        geofenceList.add(new Geofence.Builder()
                                    .setRequestId( requestId )
                                    .setCircularRegion(tdGeofence.latitude, tdGeofence.longitude, radius)
                                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                    .setTransitionTypes(tdGeofence.transitionType)
                                    .setLoiteringDelay(tdGeofence.delay*1000*60)
                                    .build());

                        // Growing trackedRadius to the farthest selected geofence means the next
                        // refresh waits until the device has moved at least that far.
                        if (tdGeofence.distMiles > trackedRadius) {
                            trackedRadius = (float)tdGeofence.distMiles;
                        }

                        // track at most 20 geofences
                        if (geofenceList.size() > 19) {
                            break;
                        }
                    }

                    // Each lookup is written only when non-empty, so an empty pass keeps the
                    // previously stored JSON; commit writes synchronously on this handler thread.
                    if (Misc.isSdk()) {
                        SharedPreferences prefs = Misc.getSDKPref(ApiInstance.appContext);
                        if (campaignLookup.size() > 0) {
                            prefs.edit().putString(GARDAFEN_SDK_PREF_GEOFENCE_CAMPAIGNS, JSON.toJSON(campaignLookup).toString()).commit();
                        }
                        if (notificationLookup.size() > 0) {
                            prefs.edit().putString(GARDAFEN_SDK_PREF_GEOFENCE_NOTIFICATIONS, JSON.toJSON(notificationLookup).toString()).commit();
                        }
                    }

                    // Registration happens only after the client connects; location permission is
                    // checked first, and without it nothing is registered.
                    connectGoogleApiClientAndExecute(new OnConnectTask() {
                        public void run(GoogleApiClient apiClient) {
                            if (locationCallback == null) {
                                setLocationUpdates();
                            }

                            registerGeofences();
                        }
                    });
                } catch (Exception e) {
                    Logger.TDLogE(this, "GeofenceHandler :error adding geofences: " + e.getMessage());
                }
            }
        });
    }

    /**
     * PRIORITY_NO_POWER asks for no active positioning, so this callback receives locations only
     * when other requests produce them. The interval values describe the requested pacing.
     */
    private void setLocationUpdates() {
        LocationRequest mLocationRequest = new LocationRequest()
                .setInterval(60000*15) // send location updates approximately every 15 minutes
                .setFastestInterval(60000*5) // receive fastest location updates every 5 minutes
                .setPriority(LocationRequest.PRIORITY_NO_POWER);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Only the first location of a batch is used; it re-enters setGeofences, which
                // applies the time and distance gates.
                if (locationResult == null || locationResult.getLocations().size() == 0) {
                    return;
                }

                Location location = locationResult.getLocations().get(0);
                setGeofences(location);
            }
        };

        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(ApiInstance.appContext);
        //noinspection MissingPermission
        client.requestLocationUpdates(mLocationRequest, locationCallback, null);
    }

    /**
     * An empty geofence list yields a null request, and in that case nothing is sent.
     */
    private void registerGeofences() {
        GeofencingRequest geofencingRequest = getGeofencingRequest();
        if (geofencingRequest == null) {
            return;
        }

        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(ApiInstance.appContext);
        //noinspection MissingPermission
        geofencingClient.addGeofences(geofencingRequest, getGeofencePendingIntent());
    }

    /**
     * Maps a notification type to a transition constant, falling back to enter for unknown types.
     * The argument must be non-null, because a switch on a null String throws.
     */
    private int getTransitionType(String triggerAction) {
        int transitionType;

        switch (triggerAction) {
            case "arrival":
                transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
                break;
            case "exit":
                transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
                break;
            case "dwell":
                transitionType = Geofence.GEOFENCE_TRANSITION_DWELL;
                break;
            default:
                transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
                break;
        }

        return transitionType;
    }

    /**
     * With INITIAL_TRIGGER_ENTER, a device already inside a newly added fence fires enter, even
     * when that fence was built for exit or dwell.
     */
    private GeofencingRequest getGeofencingRequest() {
        if (geofenceList.size() == 0) {
            return null;
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_ENTER flag indicates that geo-fencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geo-fence is added and if the device
        // is already inside that geo-fence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    private PendingIntent mGeofencePendingIntent;
    /**
     * The intent targets the transitions service with request code 0 and FLAG_UPDATE_CURRENT, so
     * repeated calls resolve to the same PendingIntent. FLAG_MUTABLE lets location services attach
     * the geofencing event.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(ApiInstance.appContext, GeofenceTransitionsIntentService.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        return PendingIntent.getService(ApiInstance.appContext, 0, intent, flags);
    }

    /**
     * Builds a map with "notification", an optional "campaign" and "name" keys from the JSON saved
     * by setGeofences. It returns null when geofenceName is null or notificationName is null or
     * empty.
     */
    public static HashMap<String, Object> buildNotificationPayload(Context context, String notificationName, String geofenceName) {
        if (geofenceName == null || notificationName == null || notificationName.isEmpty()) {
            return null;
        }

        HashMap<String,Object> payload = new HashMap<>();
        SharedPreferences prefs = Misc.getSDKPref(context);
        String campaignsJson = prefs.getString(GARDAFEN_SDK_PREF_GEOFENCE_CAMPAIGNS, null);
        String notificationsJson = prefs.getString(GARDAFEN_SDK_PREF_GEOFENCE_NOTIFICATIONS, null);

        // A missing preference string or a missing name key makes the JSON parsing throw; the
        // exception is logged and the payload keeps at most the geofence name.
        try {
            // get the notification stored in setGeofences
            JSONObject notificationLookup = new JSONObject(notificationsJson);
            JSONObject json = notificationLookup.getJSONObject(notificationName);

            if (json != null) {
                // optString returns an empty string for absent keys, so getTitleAndMessage
                // receives no nulls from here.
                Pair<String,String> titleMessage = getTitleAndMessage(json.optString("title"), json.optString("message"), json.optString("titleDynamic"), json.optString("messageDynamic"), geofenceName);

                HashMap<String,Object> notificationMap = new HashMap<>();
                notificationMap.put("title", titleMessage.first);
                notificationMap.put("message", titleMessage.second);
                notificationMap.put("name", json.optString("name"));
                notificationMap.put("type", json.optString("type"));
                notificationMap.put("delay", json.optInt("delay"));
                notificationMap.put("weekLimit", json.optInt("weekLimit"));
                notificationMap.put("minimumRepeatDelay", json.optInt("minimumRepeatDelay"));

                payload.put("notification", notificationMap);

                // if there's a campaign for this notification
                String campaignName = json.optString("campaign_name");
                // setGeofences stores campaign_name from the notification's campaign, and it is
                // looked up in the separately saved campaign JSON.
                if (!campaignName.isEmpty()) {
                    HashMap<String,Object> campaignMap = new HashMap<>();
                    campaignMap.put("name", campaignName);

                    JSONObject campaignLookup = new JSONObject(campaignsJson);
                    JSONObject campaignJson = campaignLookup.getJSONObject(campaignName);
                    if (campaignJson != null) {
                        if (campaignJson.has("updated")) {
                            campaignMap.put("updatedDate", campaignJson.optLong("updated"));
                        }
                    }

                    payload.put("campaign", campaignMap);
                }
            }
        } catch (Exception ex) {
            Logger.TDLogI(GeofenceHandler.class, "error processing: " + ex.getMessage());
        }

        if (!geofenceName.isEmpty()) {
            payload.put("name", geofenceName);
        }

        return payload;
    }

    /**
     * Dynamic text replaces the defaults only when the dynamic title, the dynamic message and the
     * geofence name are all non-empty. For example, "Welcome to {geofence_name}" with "Dock"
     * becomes "Welcome to Dock". Null arguments throw.
     */
    public static Pair<String, String> getTitleAndMessage(String titleDefault, String messageDefault, String titleDynamic, String messageDynamic, String geofenceName) {
        if (!titleDynamic.isEmpty() && !messageDynamic.isEmpty() && !geofenceName.isEmpty()) {
            titleDefault = titleDynamic.replace("{geofence_name}", geofenceName);
            messageDefault = messageDynamic.replace("{geofence_name}", geofenceName);
        }

        return new Pair<>(titleDefault, messageDefault);
    }

    public interface OnConnectTask {
        void run(GoogleApiClient apiClient);
    }

    /**
     * Only the latest task is kept: a second call before connection replaces the first. A new
     * client connects and runs the pending task in onConnected, and a connected client runs the
     * task at once. A disconnected client reconnects, which should fire onConnected again with the
     * stored task.
     */
    public void connectGoogleApiClientAndExecute(final OnConnectTask task) {
        if (!LocationHandler.locationPermissionGranted(ApiInstance.appContext)) {
            return;
        }
        // The task is stored before the context check, so it stays pending even if no client is
        // built.
        pendingConnectTask = task;
        if (googleApiClient == null) {
            if (ApiInstance.appContext == null) {
                return;
            }
            googleApiClient = new GoogleApiClient.Builder(ApiInstance.appContext)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {
                            Logger.TDLogI(this, "Google Api Client connected! ");
                            OnConnectTask connectTask = pendingConnectTask;
                            if (connectTask != null) {
                                connectTask.run(googleApiClient);
                            }
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            Logger.TDLogE(this, "failed to connect Google Api Client: " + connectionResult);
                        }
                    })
                    .addApiIfAvailable(LocationServices.API)
                    .build();

            googleApiClient.connect();
        } else {
            if (googleApiClient.isConnected()) {
                task.run(googleApiClient);
            } else {
                googleApiClient.reconnect();
            }
        }
    }

    /**
     * Runs after connection on a new thread, stopping location updates first. It then deletes each
     * saved MonitoredGeofence and removes those request ids from geofencing.
     */
    public void clearGeofences() {
        connectGoogleApiClientAndExecute(new OnConnectTask() {
            @Override
            public void run(GoogleApiClient apiClient) {
                NamedThread.Factory.create(new Runnable() {
                    @Override public void run() {
                        if (locationCallback != null) {
                            stopLocationUpdates();
                        }

                        Data data = ApiInstance.data;
                        if (data == null) {
                            return;
                        }

                        List<MonitoredGeofence> monitoredGeofencesList = data.getMonitoredGeofences();
                        // Location updates are stopped even when no records exist; SDK mode saves
                        // no records, so nothing is removed from geofencing in that mode.
                        if (monitoredGeofencesList == null || monitoredGeofencesList.size() == 0) {
                            return;
                        }
                        // remove persisted monitored geofences from local database
                        ArrayList<String> requestIds = new ArrayList<>();
                        for (MonitoredGeofence monitoredGeofence : monitoredGeofencesList) {
                            requestIds.add(monitoredGeofence.requestId);
                            monitoredGeofence.delete();
                        }

                        GeofencingClient client = LocationServices.getGeofencingClient(ApiInstance.appContext);
                        //noinspection MissingPermission
                        client.removeGeofences(requestIds);

                        Logger.TDLogI(this, "clearGeofences: removed: " + requestIds.size() + " geofences");
                    }
                }).start();
            }
        });
    }

    /**
     * Clearing the callback lets the next setGeofences task request location updates again.
     */
    private void stopLocationUpdates() {
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(ApiInstance.appContext);
        client.removeLocationUpdates(locationCallback);
        locationCallback = null;
    }

    /**
     * Converts meters to miles; 1609.344 meters gives about 1.0 mile.
     */
    private float metersToMiles(float meters) {
        return meters * 0.0006213712F;
    }
}
