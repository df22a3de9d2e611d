/*
 * Turns a geofence transition into a notification for the user. onHandleIntent takes the first
 * triggering geofence's request ID and passes it to processRequestID, which fills the instance
 * fields (names, title, message, stored geofence, notification). The rest of the flow then reads
 * those fields, so processRequestID must run first for each intent. In SDK mode the event goes to
 * a listener and an in-package broadcast. Otherwise it is first checked against weekly and
 * repeat-delay limits stored in the campaign's serialized data, then shown as a system
 * notification and recorded as a trigger.
 */
package com.gardafen.members.sdk.utils.geofence;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Pair;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.gardafen.members.sdk.ActivityHelper;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.Data;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.data.geofencing.GeoCampaign;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.data.geofencing.TDGeofence;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class GeofenceTransitionsIntentService extends IntentService
{
    /**
     * Per-intent state: processRequestID resets every one of these fields, so values from an
     * earlier intent never carry over.
     */
    private String notificationName = "", geofenceName = "";
    private String title = "";
    private String message = "";
    /**
     * Action of the broadcast sent in SDK mode; receivers must filter on this exact string.
     */
    private static final String GEOFENCE_EVENT_TEST = "gardafen.intent.action.GEOFENCE_EVENT";
    private TDGeofence storedGeofence = null;
    private Notification notification = null;

    public GeofenceTransitionsIntentService()
    {
        super("GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String request_id;
        // A non-geofencing intent would not carry valid geofence data, so the error check below is
        // the first gate.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if(geofencingEvent.hasError())
        {
            Logger.TDLogE(this, "error code: " + geofencingEvent.getErrorCode());
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Only the first geofence in this list supplies the request ID, even when several fired
        // together.
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        if(triggeringGeofences != null)
            request_id = getRequestID(triggeringGeofences);
        else
            request_id = "";

        // An empty ID means either no triggering geofences or an ID that parsed to nothing; there
        // is then nothing to look up.
        if(request_id.isEmpty())
        {
            Logger.TDLogE(this, "error: No request ID");
            return;
        }

        try
        {
            // Fills notificationName, geofenceName, title, message, storedGeofence and
            // notification, which the limit check and the display below depend on.
            processRequestID(request_id);
        }
        catch(Exception e)
        {
            Logger.TDLogE(this, "error: processing Request ID: " + e.getMessage());
            return;
        }

        Logger.TDLogI(this, "received " + triggeringGeofences.size() + " geofence events, transition type: " + geofenceTransition + ", notification: " + request_id);

        // verify limits
        if(!Misc.isSdk())
        {
            // If the request ID had three parts, storedGeofence and notification stay null here,
            // and checkLimits returns true for a null notification, so such events are blocked in
            // this mode.
            if(checkLimits(notification, storedGeofence))
            {
                Logger.TDLogW(this, "limit reached for geofence notification");
                return;
            }
        }

        // Send notification and log the transition details.
        if(Misc.isSdk())
        {
            // SDK mode skips the limit checks entirely and passes only the two names on.
            HashMap<String, Object> notification_payload = GeofenceHandler.buildNotificationPayload(getApplicationContext(), notificationName, geofenceName);

            // Notify callback
            if(Gardafen.getGeofenceEventListener() != null)
                Gardafen.getGeofenceEventListener().onEvent(notification_payload);

            // broadcast event and pass along notification_payload
            Intent broadcastIntent = new Intent(GEOFENCE_EVENT_TEST);
            if(notification_payload != null) broadcastIntent.putExtra("gardafen_intent_geofence_payload", notification_payload);
            // Restricting the broadcast to this app's own package keeps other apps from receiving
            // the payload.
            broadcastIntent.setPackage(getPackageName());
            sendBroadcast(broadcastIntent);
        }
        else
        {
            // Display notification if the App is in the background
            if(!MainActivity.isMainActResumed)
                displayGeofenceNotification();
        }
    }

    /**
     * Any exception, such as a null storedGeofence or an activity class that cannot be found, is
     * caught and logged, and no notification or trigger record results.
     */
    private void displayGeofenceNotification()
    {
        try
        {
            // For example, latitude 45.1 and longitude 9.2 give "<45.1,9.2>", appended to the
            // tracked screen path and sent with the tap intent.
            String label_geofence = "<" + storedGeofence.latitude + "," + storedGeofence.longitude + ">";
            // track screen
            if(ApiInstance.activityHelper!=null)
            {
                ApiInstance.activityHelper.trackScreen("notifications/geofence/" + notificationName + label_geofence);
                ApiInstance.dispatchPiwikEvents();
            }

            android.app.Notification.Builder notificationBuilder = new android.app.Notification.Builder(getApplicationContext())
                    .setSmallIcon(ApiInstance.activityHelper.getNotificationIcon())
                    .setContentText(message)
                    .setStyle(new android.app.Notification.BigTextStyle().bigText(message))
                    .setContentTitle(title);

            notificationBuilder.setCategory(android.app.Notification.CATEGORY_ALARM);

            // API 26 or higher, notification channel
            if(Build.VERSION.SDK_INT >= 26)
                notificationBuilder.setChannelId("NOTIFICATION_CHANNEL_ID_GENERAL");

            Intent notificationIntent = new Intent();
            // The target activity is resolved by name at runtime; if it is absent, Class.forName
            // throws and the catch below handles it.
            notificationIntent.setClass(getApplicationContext(), Class.forName("com.gardafen.members.AppMainActivity"));
            notificationIntent.putExtra("intent_geofence_notification_name", notificationName);
            notificationIntent.putExtra("intent_geofence_label", label_geofence);
            PendingIntent contentIntent;
            // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
            // there.
            if(Build.VERSION.SDK_INT >= 31) // api31 or higher, add FLAG_IMMUTABLE
                contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else
                contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(contentIntent);

            // track screen
            if(ApiInstance.activityHelper!=null)
            {
                ApiInstance.activityHelper.trackScreen("notifications/geofence/" + notificationName + label_geofence);
                ApiInstance.dispatchPiwikEvents();
            }

            // Get an instance of the Notification manager
            android.app.Notification mBuilder = notificationBuilder.build();
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Issue the notification
            mNotifyMgr.notify(1, mBuilder);

            // Recorded only after notify succeeds, so the stored triggers count notifications that
            // were actually posted.
            registerTriggeredNotification(notification, storedGeofence);
        }
        catch(Exception e)
        {
            Logger.TDLogE(this, "error displaying notification: " + e.getMessage());
        }
    }

    // Request ID format if there is geofence payload: <notification_name>:<geofence_id>:<u>
    private void processRequestID(String request_id) throws Exception
    {
        // With one colon, e.g. "promo:g42", the ID is looked up as a stored geofence; with two,
        // e.g. "promo:g42:xyTag", geofenceName becomes "Tag" (first two characters dropped) and no
        // lookup happens. An ID without a colon leaves every field empty.
        String[] tokens = request_id.split(":");
        notificationName = "";
        geofenceName = "";
        title = "";
        message = "";
        storedGeofence = null;
        notification = null;
        if(tokens.length>1)
        {
            String geofence_id = tokens[1];

            notificationName = tokens[0];
            if(Misc.countStringMatches(request_id, ":")>1)
                geofenceName = tokens[2].substring(2); // tag is the third part of the request ID
            else
            {
                // Needs ApiInstance.data to be initialised; a failure here propagates to
                // onHandleIntent, which logs it and stops.
                storedGeofence = ApiInstance.data.getGeofenceById(geofence_id);
                if(storedGeofence != null)
                {
                    if(notificationName != null && !notificationName.isEmpty())
                    {
                        geofenceName = storedGeofence.name;

                        notification = ApiInstance.data.getNotificationByName(notificationName);
                        if(notification != null)
                        {
                            // set title and message as dynamic Strings
                            Pair<String, String> pair_dynamic_title_message =
                                    GeofenceHandler.getTitleAndMessage(notification.title, notification.message, notification.titleDynamic, notification.messageDynamic, geofenceName);

                            title = pair_dynamic_title_message.first;
                            message = pair_dynamic_title_message.second;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the ID out of the Geofence's string form, e.g. "[CIRCLE id:promo:g42 transitions:1
     * ...]" gives "promo:g42". Only the first element is used; an empty list returns "".
     */
    private String getRequestID(List<Geofence> geofences)
    {
        String data;
        for(Geofence geofence : geofences)
        {
            // "[CIRCLE id:..., transitions:...]"
            int idx1 = geofence.toString().indexOf("CIRCLE id:");
            int idx2 = geofence.toString().indexOf(" transitions:");
            data = geofence.toString().substring(idx1+"CIRCLE id:".length(), idx2);
            return data;
        }
        return "";
    }

    /**
     * Returns true to block. A null geofence always blocks and a zero delay never does; otherwise
     * a trigger at the same coordinates younger than the delay in seconds blocks. For example, a
     * trigger 30 s old with a delay of 60 gives 30 < 60, so it blocks.
     */
    private boolean checkMinimumRepeatDelayLimit(ArrayList<String> triggers, int minimumRepeatDelay, TDGeofence currentGeofence)
    {
        if(currentGeofence == null)
            return true;

        if(minimumRepeatDelay == 0)
            return false; // the notification has no seconds repeat delay

        for(int i=0;i<triggers.size();i++)
        {
            String item = triggers.get(i);
            // parse triggers: <timestamp1>:<latitude>:<longitude>
            String triggerInfo[] = item.split(":");

            double latitude = Double.parseDouble(triggerInfo[1]);
            double longitude = Double.parseDouble(triggerInfo[2]);

            // Coordinates are matched by exact double equality, so a trigger counts only if its
            // stored values parse to the very same numbers.
            if(latitude==currentGeofence.latitude && longitude==currentGeofence.longitude) // look for the same geofence
            {
                long timestamp1 = Long.parseLong(triggerInfo[0]);
                long timestamp2 = System.currentTimeMillis();

                long diff = (timestamp2-timestamp1)/1000; // seconds diff
                if(diff<minimumRepeatDelay)
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the notification must not be shown. A null notification or campaign
     * blocks, while missing trigger data or an empty list allows, whatever weekLimit is. Malformed
     * trigger entries make parsing throw, which this method does not catch.
     */
    private boolean checkLimits(Notification notification, TDGeofence currentGeofence)
    {
        // return true if notification needs to be blocked (limit reached)
        if(notification!=null && notification.campaign!=null)
        {
            // Rebuilds the campaign's map from its stored form so the check sees the persisted
            // triggers.
            notification.campaign.setData(Data.deSerializeData(notification.campaign.dbData));

            HashMap<String, Object> campaign_data = notification.campaign.getData();
            Object map = campaign_data.get("triggered_notifications");

            if(map instanceof HashMap)
            {
                HashMap mapNotifs = (HashMap)map;
                Object notifs = mapNotifs.get(notification.name);

                if(notifs != null)
                {
                    ArrayList<String> triggers = (ArrayList<String>)notifs;
                    if(triggers.size()>0)
                    {
                        // remove triggers older than one week
                        for(int i=0;i<triggers.size();i++)
                        {
                            String item = triggers.get(i);

                            // parse triggers: <timestamp1>:<latitude>:<longitude>
                            String triggerInfo[] = item.split(":");

                            long timestamp1 = Long.parseLong(triggerInfo[0]);
                            long timestamp2 = System.currentTimeMillis();
                            long diff = timestamp2-timestamp1; // milliseconds diff

                            // 604800000 ms is 7 × 24 × 3600 × 1000, one week.
                            if(diff>604800000L) // older than 1 week
                            {
                                triggers.remove(i);
                                // Stepping back keeps the loop from skipping the element that
                                // shifted into the removed slot.
                                i--;
                            }
                        }

                        // For example, weekLimit 3 with two triggers left after pruning passes on
                        // to the repeat-delay check, while three or more block.
                        if(triggers.size()<notification.weekLimit)
                        {
                            // there is minimum space for new notification, check for next limits (minimum repeat delay)

                            if(checkMinimumRepeatDelayLimit(triggers, notification.minimumRepeatDelay, currentGeofence))
                            {
                                // stop here, minimum repeat delay limit is reached
                                return true;
                            }
                            else
                            {
                                // allow new triggering
                                return false;
                            }
                        }
                        else
                        {
                            // stop here, weekly limit is reached
                            return true;
                        }
                    }
                    else
                    {
                        // no triggers registered, allow new triggering
                        return false;
                    }
                }
                else
                    return false; // no triggers registered for this notification
            }
            else
                return false; // no triggers registered in the campaign
        }
        else
            return true;
    }

    /**
     * Appends "<now in ms>:<geofence>" under the notification's name in the campaign's
     * "triggered_notifications" map, creating the list or the map on first use, then persists it.
     * Nothing is stored if the geofence, notification, campaign or data store is null.
     */
    private void registerTriggeredNotification(Notification notification, TDGeofence geofence)
    {
        if(geofence!=null && notification!=null && notification.campaign!=null && ApiInstance.data!=null)
        {
            // checkMinimumRepeatDelayLimit later splits this entry on ":" and reads parts 1 and 2
            // as latitude and longitude, so the geofence's string form must supply them in that
            // layout.
            String triggerInfo = System.currentTimeMillis() + ":" + geofence.toString(); // desired format: <timestamp1>:<latitude>:<longitude>
            // Deserialized afresh here, so the trigger is added to the stored state rather than to
            // the copy pruned in checkLimits.
            notification.campaign.setData(Data.deSerializeData(notification.campaign.dbData));

            HashMap<String, Object> campaign_data = notification.campaign.getData();
            Object map = campaign_data.get("triggered_notifications");
            if(map instanceof HashMap)
            {
                HashMap mapNotifs = (HashMap)map;
                Object notifs = mapNotifs.get(notification.name);

                if(notifs != null)
                {
                    ArrayList<String> triggers = (ArrayList<String>)notifs;
                    triggers.add(triggerInfo);

                    saveTriggeredNotificationsChanges(notification.campaign, campaign_data);
                }
                else
                {
                    // first ever trigger of this notification
                    ArrayList<String> triggers = new ArrayList<>();
                    triggers.add(triggerInfo);

                    mapNotifs.put(notification.name, triggers);

                    saveTriggeredNotificationsChanges(notification.campaign, campaign_data);
                }
            }
            else
            {
                // first ever trigger in the campaign

                ArrayList<String> triggers = new ArrayList<>();
                triggers.add(triggerInfo);

                HashMap<String, ArrayList<String>> notifications = new HashMap<>();
                notifications.put(notification.name, triggers);

                campaign_data.put("triggered_notifications", notifications);

                saveTriggeredNotificationsChanges(notification.campaign, campaign_data);
            }
        }
    }

    /**
     * Writes the whole map back into the campaign's dbData and saves it; campaign_data must be the
     * map taken from this campaign so the change is kept.
     */
    private void saveTriggeredNotificationsChanges(GeoCampaign campaign, HashMap<String, Object> campaign_data)
    {
        campaign.dbData = ApiInstance.data.serializeData(campaign_data);
        campaign.save();
    }
}
