/*
 * Holds the SDK's process-wide state in static fields (context, current user, colors, typefaces,
 * data store) and sends Matomo (Piwik) analytics. Screen and action triggers look up a
 * "piwikEvent" in server-supplied JSON, resolve its dimensions from literal values or from field
 * views, and send it through a tracker that getTracker builds lazily from the API base URL. Plain
 * screen and event tracking go through trackHelper, which adds fixed platform dimensions,
 * caller-set dimensions and the user's tracking data. appContext must be set before the fonts, the
 * tracker or the package-name dimension are used, and data must be set before trackPiwikScreen or
 * the three-argument trackPiwikEvent run.
 */
package com.gardafen.members.sdk;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.accessibility.UtilsKt;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.DataManager;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.ActionTrigger;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.PiwikEvent;
import com.gardafen.members.sdk.utils.ScreenTrigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.matomo.sdk.Matomo;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;
import org.matomo.sdk.extra.TrackHelper;

public final class ApiInstance {

    private static ApiInstance apiInstance;

    public static BackgroundDownloader backgroundDownloader = null;
    public static Typeface EFFRA_LIGHT, EFFRA_LIGHT_ITALIC, EFFRA_REGULAR, EFFRA_REGULAR_ITALIC;
    public static Typeface EFFRA_MEDIUM, EFFRA_MEDIUM_ITALIC, EFFRA_BOLD, EFFRA_BOLD_ITALIC;

    public static Data data;
    public static DataManager dataManager;
    public static User currentUser;
    public static GardafenAPI gardafenAPI;
    public static String apiKey;
    public static ActivityHelper activityHelper;
    public static long lastRequestTime = -1;
    public static boolean videoConsultRunning;
    public static boolean isProduction = false;
    public static boolean isRootedDevice = false;
    @SuppressWarnings("CanBeFinal")
    public static boolean isAutomatedTesting = false;
    /**
     * control field for demo mode menu item visibility.
     */
    @SuppressWarnings("SameReturnValue")
    public static boolean sdkDemoModeEnabled = false;
    public static int pollingConsultId = -1;
    /**
     * Cached by getTracker; it stays null until a tracker has been built, so each tracking call
     * retries the build.
     */
    public static Tracker piwikTracker = null;
    public static Integer primaryColor, secondaryColor, tertiaryColor, errorColor, errorTextColor;
    /**
     * scaledDensity and density together give the font-size ratio in getDeviceSettings, so both
     * must be set before device settings are reported.
     */
    public static float scaledDensity;
    public static float density;

    /* Stores the last navigation level. */
    public static float lastNavLevel = -1;
    static URLResponse sdkUrlResponse;
    public static boolean userInteractionEnabled = true;
    public static String theme = "";
    public int screenHeight;
    public static HashMap<String, String> translations = new HashMap<>();

    static Integer headerResId;
    public static View headerView;
    static int headerHeight;

    /**
     * populateTypefaces and trackHelper dereference this without a check; in getTracker a null
     * context ends in the caught exception and leaves no tracker.
     */
    public static Context appContext;

    public static Context getContext() {
        return appContext;
    }
    //region ApiInstance

    public ApiInstance() {
        // Overwrites the shared instance, so constructing directly replaces what getApiInstance
        // returns.
        apiInstance = this;
    }

    /**
     * Loads each of the eight typefaces from the SDK assets only while its field is still null, so
     * repeated calls reuse the fonts already loaded; appContext must already be set.
     */
    public static void populateTypefaces() {
        if (EFFRA_LIGHT == null)  EFFRA_LIGHT = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Light.ttf");
        if (EFFRA_LIGHT_ITALIC == null)  EFFRA_LIGHT_ITALIC = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Light Italic.ttf");
        if (EFFRA_REGULAR == null) EFFRA_REGULAR = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra.ttf");
        if (EFFRA_REGULAR_ITALIC == null) EFFRA_REGULAR_ITALIC = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Italic.ttf");
        if (EFFRA_MEDIUM == null) EFFRA_MEDIUM = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Medium.ttf");
        if (EFFRA_MEDIUM_ITALIC == null) EFFRA_MEDIUM_ITALIC = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Medium Italic.ttf");
        if (EFFRA_BOLD == null) EFFRA_BOLD = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Bold.ttf");
        if (EFFRA_BOLD_ITALIC == null) EFFRA_BOLD_ITALIC = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Bold Italic.ttf");
    }

    //endregion
    /**
     * piwik integration
     *
     */
    static void trackPiwikScreen(String screenName) {
        // The call dereferences data, so data must be assigned before any screen is tracked.
        data.currentUser();
        Tracker piwikTracker = getTracker();
        if (piwikTracker != null) {
            // Screen views carry every dimension built by trackHelper; nothing is sent when no
            // tracker could be built.
            trackHelper().screen(screenName).with(piwikTracker);
        }
    }

    /**
     * @return , whether accessibility is enabled via talkback or not
     */
    public static boolean isTalkbackEnabled() {
        // Without a context there is nothing to query, so TalkBack counts as off.
        if (getContext() == null) return false;
        return UtilsKt.touchExplorationEnabled(getContext());
    }

    /**
     * @return the sorted, comma separated device settings
     */
    public static String getDeviceSettings() {

        // Each active setting adds one token; the list is sorted before joining, so the same
        // settings always produce the same string.
        List<String> deviceSettings = new ArrayList<>();
        /* Location settings */
        GardafenSdkPreferences sdkPreferences = GardafenSdkPreferences.Companion.getInstance();
        boolean isAllowed = sdkPreferences.isLocationAllowed();
        boolean isMonitorEnabled = sdkPreferences.isMonitoringLocationEnabled();
        if (isAllowed && isMonitorEnabled) {
            deviceSettings.add("geofencing");
        }

        User currentUser = ApiInstance.currentUser;

        /* Fingerprint auth settings */
        if (null != currentUser && currentUser.hasBiometricsEnabled()) {
            deviceSettings.add("fingerprint");
        }

        /* LOCATION PERMISSION */
        if (LocationHandler.locationPermissionGranted(ApiInstance.getContext())) {
            deviceSettings.add("location");
        }

        /* Rooted device setting */
        if (ApiInstance.isRootedDevice) {
            deviceSettings.add("root");
        }

        /* Assistive technologies notification setting */
        if (isTalkbackEnabled()) {
            deviceSettings.add("voice_assistant");
        }
        /* font zoom Level */
        deviceSettings.add("font_size_" + String.format("%.2f",  (float)(ApiInstance.scaledDensity / ApiInstance.density)));

        Collections.sort(deviceSettings);
        // List.toString yields "[a, b]", and stripping the brackets leaves tokens separated by ",
        // "; fingerprint plus location at ratio 1.1 gives "fingerprint, font_size_1.10, location".
        return deviceSettings.toString().replace("[","").replace("]","");
    }

    public static String getPiwikID() {
        // Returns the tracker's user id, or null when no tracker can be built.
        Tracker tracker = getTracker();
        if (tracker != null) {
            return tracker.getUserId();
        }
        return null;
    }

    static void trackPiwikEvent(String eventAction, String eventCategory, String eventName) {
        data.currentUser();
        Tracker piwikTracker = getTracker();
        if (piwikTracker != null) {
            // Callers pass (action, category), as ActivityHelper.trackEvent does; the tracker takes
            // the category first.
            trackHelper().event(eventCategory, eventAction).name(eventName).with(piwikTracker);
        }
    }


    /**
     * The integer key is a dimension ID.
     */
    private static final Map<Integer, String> trackingDimensions = new HashMap<>();

    /**
     * The integer key is a dimension ID.
     */
    private static final Map<Integer, String> actionTrackingDimensions = new HashMap<>(); // cleared when an event asks for it

    /**
     * Builds a track helper carrying the static dimensions and the user's tracking data dimensions.
     *
     * @return TrackHelper
     */
    private static TrackHelper trackHelper() {
        // Dimensions are added in order: the fixed ids 2, 3 and 4, then the caller-set
        // trackingDimensions, then the user's tracking data.
        TrackHelper trackHelper = TrackHelper.track();
        // 2, platform-type
        trackHelper.dimension(2, "android");
        //3, platform-settings
        trackHelper.dimension(3, getDeviceSettings());
        //4, package name
        trackHelper.dimension(4, ApiInstance.getContext().getPackageName());
        // set other static dimensions
        for (Integer key: trackingDimensions.keySet()) {
            trackHelper.dimension(key, trackingDimensions.get(key));
        }
        setTrackingDataDimensions(trackHelper);
        return trackHelper;
    }


    /**
     * Stored values join every later helper built by trackHelper, which trackPiwikScreen and the
     * three-argument trackPiwikEvent use; events from screenTrigger and actionTrigger do not read
     * this map. A repeated id replaces the earlier value.
     */
    public static void setTrackingDimension(int id, @NonNull String value) {
        trackingDimensions.put(id, value);
    }

    private static void setTrackingDataDimensions(TrackHelper trackHelper) {
        // trackingData is a JSON object string whose keys are dimension ids; for example
        // {"7":"gold"} adds dimension 7 with "gold". Keys that Misc.parseInt turns into -1 and
        // null values are skipped.
        if (null != currentUser && null != currentUser.trackingData) {
            // If the string is not valid JSON, the exception is swallowed and no user dimensions
            // are added.
            try {
                JSONObject trackingData = new JSONObject(currentUser.trackingData);
                Iterator<String> keys = trackingData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    int id = Misc.parseInt(key);
                    Object value = trackingData.opt(key);
                    if (-1 == id || null == value) {
                        continue;
                    }
                    trackHelper.dimension(id, value.toString());
                }
            } catch (Exception e) {
            }
        }
    }

    public static void dispatchPiwikEvents() {
        Tracker tracker = getTracker();
        if (tracker != null) {
            // Sends the queued events now instead of waiting for the tracker's own dispatch
            // schedule.
            tracker.dispatch();
        }
    }

    /**
     * Lazily creates the tracker; returns null if it can't be built.
     */
    private static synchronized Tracker getTracker() {
        // The method is synchronized, so two threads cannot each build a tracker; once built, the
        // cached one is returned.
        if (null != piwikTracker)
            return piwikTracker;
        try {

            String piwikUrl = GardafenAPI.tasBaseUrl;

            // A base "X/api" becomes "X/api/piwik/piwik.php"; a base that already ends in "/" gets
            // only the path appended.
            if (!piwikUrl.endsWith("/")) {
                piwikUrl += "/";
            }

            piwikUrl = piwikUrl + "piwik/piwik.php";
            // The site id comes from the integer resource piwik_site_id in the app's resources.
            @SuppressWarnings("null")
            int piwikSiteId = appContext.getResources().getInteger(R.integer.piwik_site_id);
            Logger.TDLogI(ApiInstance.class, "setting piwik , url:" + piwikUrl + " ,siteId: " + piwikSiteId);
            piwikTracker = new TrackerBuilder(piwikUrl, piwikSiteId, "Android Tracker").build(Matomo.getInstance(appContext));
        } catch (Exception e) {
            // On any failure, including a null base URL or a missing resource, piwikTracker stays
            // null and the next call tries again.
            Logger.TDLogE(ApiInstance.class, "Piwik url is malformed: " + e);
        }
        return piwikTracker;
    }

    /**
     * singleton getter
     *
     * @return apiInstance
     */

    public static ApiInstance getApiInstance() {
        // An instance is created only when none exists, through the constructor, which also stores
        // it.
        if (apiInstance == null) apiInstance = new ApiInstance();
        return apiInstance;
    }
    /**
     * For a screen trigger and screen name, this method will find the according piwik event data from the screen data and proceed with sending by matomo sdk
     *
     *
     * @param screen
     * @param trigger
     * @param viewController
     */
    public static void screenTrigger(@NonNull final Screen screen, @NonNull final ScreenTrigger trigger, @NonNull final BaseViewController viewController) {
        // The screen data must hold a JSONObject under "screenTracking"; anything else, including
        // no entry, sends nothing.
        Object screenTrackingObject = Misc.screenDataObject(screen, "screenTracking");
        if (!(screenTrackingObject instanceof JSONObject))
            return;
        JSONObject screenTrackingData = (JSONObject)screenTrackingObject;
        // The trigger's key selects the block for this moment; a missing block gives null, which
        // trackPiwikEvent ignores.
        JSONObject trackingData = screenTrackingData.optJSONObject(trigger.getKey());
        trackPiwikEvent(trackingData, "screenTrigger", trigger.toString(), viewController.fields);
    }
    /**
     * For an action trigger and action, this method will find the according piwik event data from the action data and proceed with sending by matomo sdk
     *
     *
     * @param action
     * @param trigger
     * @param viewController
     */
    public static void actionTrigger(@NonNull final Action action, @NonNull final ActionTrigger trigger, @NonNull final BaseViewController viewController) {
        // Both action.data and its "actionTracking" object are optional; if either is missing, no
        // event is sent.
        JSONObject actionData = action.data;
        if (null == actionData)
            return;
        JSONObject actionTracking = actionData.optJSONObject("actionTracking");
        if (null == actionTracking)
            return;
        JSONObject trackingData = actionTracking.optJSONObject(trigger.getKey());
        trackPiwikEvent(trackingData, "actionTrigger", trigger.toString(), viewController.fields);
    }

    /**
     * this method will find the according piwik event data and proceed with sending by matomo sdk
     *
     */
    private static void trackPiwikEvent(@Nullable JSONObject trackingData, String type, String trigger, @NonNull HashMap<String, View> fieldsMap) {
        // Only a tracking block that contains a "piwikEvent" object leads to an event.
        if (null == trackingData) {
            return;
        }
        JSONObject jsonEvent = trackingData.optJSONObject("piwikEvent");
        if (null == jsonEvent) {
            return;
        }
        PiwikEvent piwikEvent = PiwikEvent.Factory.fromJson(jsonEvent);
        Logger.TDLogI(ApiInstance.class, type +": "+trigger+", event: " + piwikEvent);
        /** dispatch the piwikEvent custom dimensions*/
        TrackHelper trackHelper = TrackHelper.track();

        // Without a tracker, the method returns before any dimension is stored, so nothing
        // accumulates.
        Tracker piwikTracker = getTracker();
        if (null == piwikTracker)
            return;
        // For each dimension a non-empty literal value wins; otherwise the named field's current
        // value is read from the view controller's fields, and only FieldValueHandler views with a
        // non-null value contribute. Example: id 5, empty value and fieldName "amount", with the
        // amount field holding 20, sets dimension 5 to "20".
        for (PiwikEvent.PiwikDimension piwikDimension : piwikEvent.getDimensions()) {
            if (!piwikDimension.getValue().isEmpty()) {
                // Values go into the shared actionTrackingDimensions, so they carry over to later
                // trigger events until some event asks for clearing.
                actionTrackingDimensions.put(piwikDimension.getId(), piwikDimension.getValue());
                Logger.TDLogI(ApiInstance.class, "piwik event. Setting event value dimension id: "+ piwikDimension.getId() + ", value: " + piwikDimension.getValue());
            } else if (!piwikDimension.getFieldName().isEmpty()) {
                View fieldView = fieldsMap.get(piwikDimension.getFieldName());
                if (fieldView instanceof FieldValueHandler) {
                    Object value = ((FieldValueHandler) fieldView).getFieldValue();
                    if (null != value) {
                        actionTrackingDimensions.put(piwikDimension.getId(), value.toString());
                        Logger.TDLogI(ApiInstance.class, "piwik event. Setting event fieldValue dimension id: "+ piwikDimension.getId() + ", value: " + value.toString());

                    }
                }
            }
        }

        // set other tracking dimensions
        for (Integer key: actionTrackingDimensions.keySet()) {
            // This helper gets only the accumulated trigger dimensions, not the platform,
            // caller-set or user dimensions that trackHelper adds.
            trackHelper.dimension(key, actionTrackingDimensions.get(key));
        }
        trackHelper.event(piwikEvent.getCategory(), piwikEvent.getAction()).name(piwikEvent.getEvent()).with(piwikTracker);

        // Clearing happens after sending, so the event that asks for it still carries the
        // dimensions.
        if (piwikEvent.getClearDimensions()) {
            actionTrackingDimensions.clear();
        }
    }

    public static boolean useDesignPulseRev1() {
        // When MainActivity.mainActivity is null, the cached radius is left unchanged; the method
        // returns true in every case.
        Context context = MainActivity.mainActivity;
        if (context != null) {
            cornerRadiusDefault = (int) context.getResources().getDimensionPixelSize(R.dimen.pulse_rev_1_corner_radius);
        }
        return true;
    }

    public static boolean useDesignPulseRev1Fonts() {
        return useDesignPulseRev1();
    }
    public static int getCornerRadius() {
        // A zero radius triggers a load, and it stays 0 while no MainActivity is available, so
        // callers can receive 0.
        if (cornerRadiusDefault == 0) {
            useDesignPulseRev1();
        }
        return cornerRadiusDefault;
    }


    /**
     * Pixel size cached by useDesignPulseRev1; 0 means it has not been loaded yet.
     */
    private static int cornerRadiusDefault = 0;

}
