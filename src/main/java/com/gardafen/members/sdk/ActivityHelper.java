/*
 * Builds the app's system notifications, registers the device's Firebase push token with the
 * backend, forwards analytics events, seeds geofences from the last known location and formats
 * localized strings. Most of the state it reads is shared static state on ApiInstance (API client,
 * current user, app context, translations, the installed helper) and on Gardafen (tracking
 * listener, display contact values). Push registration and geofence setup both finish
 * asynchronously, on a new named thread and in a Play services task callback respectively. The
 * only instance state is the geofence handler.
 */
package com.gardafen.members.sdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.gardafen.concurrency.NamedThread;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.utils.AnalyticsEventType;
import com.gardafen.members.sdk.utils.CreditCardScanInfo;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.geofence.GeofenceHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Many members here are hooks with empty bodies or fixed results (false, null, MainActivity); the
 * working logic is push registration, notification building, event forwarding, geofences and
 * localized strings.
 */
public class ActivityHelper {
    /**
     * Created lazily by whichever of prepareGeofences or onLastLocationReceived runs first, so
     * both null-check it before use.
     */
    protected GeofenceHandler geofenceHandler;

    public void initData(Context context) {
    }

    public boolean useCrashlytics() {
        return false;
    }

    public void logException(Exception e) {
    }

    public Class getLaunchActivity() {
        return MainActivity.class;
    }

    public void beginInteraction(String interaction) {
    }

    public void endInteraction(String interaction) {
    }

    public void runCardIOIntent(MainActivity activity) {
    }

    public CreditCardScanInfo getCreditCardInfo(Intent intent) {
        return null;
    }

    public boolean canReadCardWithCardIO() {
        return false;
    }

    public void logEvent(AnalyticsEventType eventType, String optionLabel) {
    }

    public void logEvent(AnalyticsEventType eventType, String optionLabel, Map<String, String> params) {
    }

    public int getNotificationIcon() {
        return R.drawable.icn_stat;
    }

    public void markPushNotificationOpened(final int trackingId) {
    }

    public void registerDeviceInfoForPush() {
        // The token can be null when Firebase has none yet; registration is then skipped and not
        // retried here.
        final String registrationToken = FirebaseInstanceId.getInstance().getToken();
        Logger.TDLogI(this, "registerDeviceInfoForPush, is sdk: " + Misc.isSdk() + " ,token present: " + (registrationToken != null));
        if (registrationToken == null || ApiInstance.gardafenAPI == null || Misc.isSdk()) {
            Logger.TDLogE(this, "registerDeviceInfoForPush, exiting");
            return;
        }
        // Registration needs a logged-in user, so a call made before login does nothing.
        if (ApiInstance.currentUser == null) {
            Logger.TDLogI(this, "registerDeviceInfoForPush, exiting: no logged in user");
            return;
        }
        // The POST runs on a new named thread rather than the caller's; success is judged by the
        // first element of the pair returned by makeApiCall.
        NamedThread.Factory.create(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> data = new HashMap<>();
                data.put("FirebaseToken", registrationToken);
                if ((Boolean) ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/push/register", data, false).first) {
                    Logger.TDLogI(this, "registerDeviceInfoForPush: device successfully registered");
                } else {
                    Logger.TDLogE(this, "registerDeviceInfoForPush: failed to register device");
                }
            }
        }, "registerDeviceInfoForPush").start();
    }

    public Notification createNotification(String title, String body, Context context, Class<?> activityClass, Map<String, String> data, boolean playSound, String channelId) {
        // The small icon comes from the globally installed ApiInstance.activityHelper, not from
        // this instance, so an overriding helper's icon is used.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(ApiInstance.activityHelper.getNotificationIcon()).setContentText(body).setStyle(new NotificationCompat.BigTextStyle().bigText(body)).setContentTitle(title);
        if (playSound) {
            // The sound is the app's own raw resource phone_ring, addressed by package name.
            Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/phone_ring");
            builder.setSound(alarmSound);
            Vibrator v = (Vibrator) context.getSystemService("vibrator");
            if (v != null) {
                // The pattern alternates wait and vibrate durations in milliseconds: 100 ms wait,
                // then six 1500 ms pulses separated by 2500 ms gaps, 21600 ms in all; -1 plays it
                // once without repeating.
                v.vibrate(new long[]{100, 1500, 2500, 1500, 2500, 1500, 2500, 1500, 2500, 1500, 2500, 1500}, -1);
            }
        }
        builder.setCategory(NotificationCompat.CATEGORY_ALARM);
        // Channels exist only from API 26, and a null channelId leaves the builder's default.
        if (Build.VERSION.SDK_INT >= 26 && channelId != null) {
            builder.setChannelId(channelId);
        }
        Intent intent = new Intent();
        // Extras are copied only for a non-empty map; the addPushData in this class has an empty
        // body.
        if (data != null && data.size() > 0) {
            addPushData(intent, data);
        }
        // Target order: the explicit class, then the helper's launch activity; if neither exists
        // the intent has no component.
        if (activityClass != null) {
            intent.setClass(context, activityClass);
        } else if (ApiInstance.activityHelper != null && ApiInstance.activityHelper.getLaunchActivity() != null) {
            intent.setClass(context, ApiInstance.activityHelper.getLaunchActivity());
        }
        // On API 31 and later a second flag bit is ORed into the flags given to
        // PendingIntent.getActivity.
        int pendingFlags = 134217728;
        if (Build.VERSION.SDK_INT >= 31) {
            pendingFlags = 67108864 | 134217728;
        }
        // The request code is always 0, so every notification built here yields a PendingIntent
        // with the same request code.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, pendingFlags);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        return notification;
    }

    public void addPushData(Intent intent, Map<String, String> data) {
    }

    /**
     * Every event goes to Piwik; only with externalExport is it also sent to the Gardafen listener
     * (type "event", name = action) and to trackAppsFlyerEvent with success=true, without category
     * or label.
     */
    public void trackEvent(String action, String category, String option, boolean externalExport) {
        Logger.TDLogI(ApiInstance.class, " analytics event: " + action + ", category: " + category + ", label: " + option);
        ApiInstance.trackPiwikEvent(action, category, option);
        if (externalExport) {
            Gardafen.TrackingEventListener listener = Gardafen.getTrackingEventListener();
            if (listener != null) {
                HashMap<String, String> event = new HashMap<>();
                event.put("type", "event");
                event.put("name", action);
                listener.onTrackingEvent(event);
            }
            Map<String, Object> values = new HashMap<>();
            values.put("success", true);
            trackAppsFlyerEvent(action, values);
        }
    }

    public void trackEvent(String action, String category, String option) {
        trackEvent(action, category, option, false);
    }

    /**
     * Only logs; String.valueOf prints "null" for a null map.
     */
    public void trackAppsFlyerEvent(String action, Map<String, Object> data) {
        String values = String.valueOf(data);
        Logger.TDLogI(ApiInstance.class, " App Flyer analytics event: " + action + ", values: " + values);
    }

    public void trackAppsFlyerEvent(String action, String category, String option) {
        Logger.TDLogI(ApiInstance.class, " App Flyer analytics event: " + action + ", category: " + category + ", label: " + option);
    }

    public void trackScreen(String screenTitle) {
        ApiInstance.trackPiwikScreen(screenTitle);
    }

    /**
     * The handler is created up front, but geofences are set only once the asynchronous
     * last-location task succeeds; a NoSuchMethodError from the location API is swallowed, leaving
     * geofences unset.
     */
    public void prepareGeofences() {
        if (this.geofenceHandler == null) {
            this.geofenceHandler = new GeofenceHandler();
        }
        try {
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(ApiInstance.appContext);
            final Task<Location> lastLocation = fusedLocationClient.getLastLocation();
            lastLocation.addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    // A successful task can still carry a null location when none is known, and it
                    // is passed on unchanged.
                    if (lastLocation.isSuccessful()) {
                        ActivityHelper.this.onLastLocationReceived(lastLocation.getResult());
                    }
                }
            });
        } catch (NoSuchMethodError e) {
        }
    }

    public void onLastLocationReceived(Location location) {
        if (this.geofenceHandler == null) {
            this.geofenceHandler = new GeofenceHandler();
        }
        this.geofenceHandler.setGeofences(location);
    }

    public void clearGeofences() {
    }

    /**
     * A missing key becomes its own template, formatted with the device locale: "Hi %s" with "Ann"
     * gives "Hi Ann", while "%d" with "x" throws and the raw "%d" is returned.
     */
    public String getLocalizedString(String localizationKey, Object... args) {
        String template = ApiInstance.translations.get(localizationKey);
        if (template == null) {
            template = localizationKey;
        }
        try {
            return String.format(ApiInstance.appContext.getResources().getConfiguration().locale, template, args);
        } catch (Exception ex) {
            Logger.TDLogE(this, "getLocalizedString error: " + ex.getMessage() + ", for string: " + template);
            return template;
        }
    }

    public String getDisplayBrand() {
        // Each display getter maps a null Gardafen value to an empty string, so callers never
        // receive null.
        return Gardafen.getDisplayBrand() == null ? "" : Gardafen.getDisplayBrand();
    }

    public String getDisplayPhone() {
        return Gardafen.getDisplayPhone() == null ? "" : Gardafen.getDisplayPhone();
    }

    public String getDisplayEmail() {
        return Gardafen.getDisplayEmail() == null ? "" : Gardafen.getDisplayEmail();
    }
}
