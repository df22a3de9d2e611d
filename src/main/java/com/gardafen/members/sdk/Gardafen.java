package com.gardafen.members.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.gardafen.concurrency.NamedThread;
import com.gardafen.concurrency.UtilsKt;
import com.gardafen.members.sdk.api.JWT;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.data.DataManager;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.JWTRefreshWorker;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Gardafen {

    public interface OnCompleteWithJSONObjectListener {
        void onSuccess(@NonNull JSONObject result);
        void onFailure(int errorCode, String errorString);
    }

    public interface OnCompleteWithJSONArrayListener {
        void onSuccess(@NonNull JSONArray result);
        void onFailure(int errorCode, String errorString);
    }

    public interface OnCompleteListener {
        void onSuccess();
        void onFailure(int errorCode, String errorString);
    }

    public interface OnCompleteWithResultListener {
        void onSuccess(boolean result);
        void onFailure(int errorCode, String errorString);
    }

    /** @hide internal interface. app developers should not use this. */
    public interface TrackingEventListener {
        /**
         * Used to internally report tracking events
         *
         * @hide internal interface. app developers should not use this.
         */
        void onTrackingEvent(HashMap<String, String> body);
    }

    public interface OnGeofenceEventListener {
        /**
         * Used to retrieve Geofence Events
         *
         * @param body event data
         */
        void onEvent(HashMap body);
    }

    public interface ErrorEventListener {
        /**
         * Used to retrieve SDK Errors
         * @param fatal indicating a fatal error
         * @param errorString containing the error string (optional)
         */
        void onError(String errorString, boolean fatal);
    }

    public interface ProgressStatusListener {

        /**
         * Called when the completion state changes
         *
         * @param view the view used to render this modal
         * @param data completion data
         */
        void onChange(View view, float[] data);
    }

    @SuppressWarnings("unused")
    public enum TDRegistrationStatus {
        /**
         * registration status has not been set yet
         */
        TDRegistrationStatusUnknown,

        /**
         * given user profile is not registered
         */
        TDRegistrationStatusNotRegistered,

        /**
         * given user profile is invalid
         */
        TDRegistrationStatusNotValid,

        /**
         * given user profile is registered and valid
         */
        TDRegistrationStatusRegistered,
    }

    @SuppressWarnings("unused")
    public enum TDRoute {
        TDRouteDashboard,
        TDRouteRequestConsult,
        TDRouteMessageCenter,
        TDRouteMedicalInfo,
        TDRouteConsultList,
        TDRouteAccountSettings,
        TDRouteBackCare,
        TDRouteExpertMedicalOpinion,
        TDRouteFindBestDoctor,
        TDRouteSymptomChecker,
    }

    @SuppressWarnings("unused")
    public enum TDAlert {
        TDAlertLocationServicesDisabled,
    }

    private final static String ERROR_TASK_CANCELLED = "task cancelled";
    public final static String GARDAFEN_INTENT_GEOFENCE_PAYLOAD = "gardafen_intent_geofence_payload";

    // callback as static variables
    private static class SDKHelper {
        static TrackingEventListener trackingEventListener = null;
        static OnGeofenceEventListener geofenceEventListener = null;
        static ErrorEventListener errorEventListener = null;
        static ProgressStatusListener progressStatusListener = null;
        static String displayBrand;
        static String displayPhone;
        static String displayEmail;
        static boolean hideGardafenHeader = false;
    }

    // state
    private Context context;
    private String loginTokenString;
    private TDRegistrationStatus regStatus = TDRegistrationStatus.TDRegistrationStatusUnknown;
    private static Gardafen instance = null;
    private static UUID tokenRefreshWorkerId;

    private Gardafen(Context appContext) {
        context = appContext;
    }

    /**
     * The first caller's context fixes the application context for the whole process. Later calls
     * return the same instance and ignore their argument. The method is synchronized so two first
     * callers cannot create two instances or run init twice.
     */
    public static synchronized Gardafen getInstance(Context appContext) {
        if (instance == null) {
            instance = new Gardafen(appContext.getApplicationContext());
            // init runs once, right after the instance is created. Because of this,
            // ApiInstance.data exists before any call clears its screens.
            init(appContext.getApplicationContext());
        }
        return instance;
    }

    /**
     * Sets the API to be used by the SDK.  Used for testing API Keys.
     *
     * @param apiKey set the API key to be used by the SDK
     * @param tasBaseUrl set the TAS Base Url to be used by the SDK.
     */
    public void setTestApiKey(String apiKey, @Nullable String tasBaseUrl) {

        // format the TAS base url
        if (tasBaseUrl != null && !tasBaseUrl.isEmpty()) {
                // Strips every character outside lowercase letters, digits, hyphen, underscore and
                // dot, so " QA1 " becomes "qa1". The result only picks a branch; the http branch
                // stores the raw argument.
                String lowerCaseUrl = tasBaseUrl.toLowerCase().replaceAll("[^a-z0-9\\-\\_.]", "");
                // An argument that cleans down to nothing leaves the current base URL unchanged
                // and only sets the key.
                if (!lowerCaseUrl.isEmpty()) {
                    // An absolute URL is kept as given. A short name is expanded into a host:
                    // "qa1" gives the hyphenated form, and "stage.us" (it has a dot) gives the
                    // dotted form.
                    if (lowerCaseUrl.startsWith("http"))
                        GardafenAPI.tasBaseUrl = tasBaseUrl;
                    else if (lowerCaseUrl.equals("sales")) //unique case sales endpoint
                        GardafenAPI.tasBaseUrl = "https://mobile-sales.health-vendor.example";
                    else if (lowerCaseUrl.contains("."))
                        GardafenAPI.tasBaseUrl = "https://mobile-api."+lowerCaseUrl+".health-vendor-dev.example";
                    else
                        GardafenAPI.tasBaseUrl = "https://mobile-api-"+lowerCaseUrl+".health-vendor.example";
                }
        }

        // set key
        setTestApiKey(apiKey);
    }

    /**
     * Set custom dashboard colors
     *
     * @param primaryColor primary theme color
     * @param secondaryColor secondary theme color
     * @param tertiaryColor tertiary theme color
     * @param errorColor error color
     * @param errorTextColor error text color
     */
    public void setColors(@ColorInt @Nullable Integer primaryColor,
                                 @ColorInt @Nullable Integer secondaryColor,
                                 @ColorInt @Nullable Integer tertiaryColor,
                                 @ColorInt @Nullable Integer errorColor,
                                 @ColorInt @Nullable Integer errorTextColor) {

        ApiInstance.primaryColor = primaryColor;
        ApiInstance.secondaryColor = secondaryColor;
        ApiInstance.tertiaryColor = tertiaryColor;
        ApiInstance.errorColor = errorColor;
        ApiInstance.errorTextColor = errorTextColor;
    }
    /**
     * Set custom dashboard colors
     *
     * @param primaryColor primary theme color
     * @param secondaryColor secondary theme color
     * @param tertiaryColor tertiary theme color
     * @param errorColor error color
     */
    public void setColors(@ColorInt @Nullable Integer primaryColor,
                                 @ColorInt @Nullable Integer secondaryColor,
                                 @ColorInt @Nullable Integer tertiaryColor,
                                 @ColorInt @Nullable Integer errorColor) {

        ApiInstance.primaryColor = primaryColor;
        ApiInstance.secondaryColor = secondaryColor;
        ApiInstance.tertiaryColor = tertiaryColor;
        ApiInstance.errorColor = errorColor;
    }

    /**
     * Sets the test API key to be used by the SDK
     *
     * @param apiKey set the API key to be used by the SDK
     */
    public void setTestApiKey(String apiKey) {
        // A null key is ignored and the earlier key and API instance stay in place.
        if (apiKey == null) {
            return;
        }

        ApiInstance.apiKey = apiKey;
        // context is set in the constructor from getApplicationContext(). When it is null, only
        // the key is stored and no API instance is built.
        if (context != null) {
            ApiInstance.gardafenAPI = GardafenAPI.getInstance(context, apiKey);
        }
    }

    /**
     * Sets the API to be used by the SDK.
     *
     * @param apiKey set the API key to be used by the SDK
     * @param tasBaseUrl set the TAS Base Url to be used by the SDK.
     */
    public void setApiKey(String apiKey, @Nullable String tasBaseUrl) {

        // format the TAS base url
        if (tasBaseUrl != null && !tasBaseUrl.isEmpty()) {
            String lowerCaseUrl = tasBaseUrl.toLowerCase().replaceAll("[^a-z0-9\\-\\_.]", "");
            if (!lowerCaseUrl.isEmpty()) {
                GardafenAPI.tasBaseUrl = lowerCaseUrl.startsWith("http") ? tasBaseUrl : lowerCaseUrl;
            }
        }

        // set key
        setApiKey(apiKey);
    }

    /**
     * Sets the API to be used by the SDK
     *
     * @param apiKey set the API key to be used by the SDK
     */
    public void setApiKey(String apiKey) {
        if (apiKey == null) {
            return;
        }

        ApiInstance.apiKey = apiKey;
        // A production key always turns on the production endpoint. This also makes
        // isVideoDemoModeActive() false from here on, whatever the demo flag holds.
        GardafenAPI.useProductionEndpoint = true;
        if (context != null) {
            ApiInstance.gardafenAPI = GardafenAPI.getInstance(context, apiKey);
        }
    }

    /**
     * Set the sdk for use in demo environment.
     * @param sdkDemoModeEnabled boolean representing the demo mode
     */
    public void setVideoDemoMode(boolean sdkDemoModeEnabled) {
        ApiInstance.sdkDemoModeEnabled = sdkDemoModeEnabled;
    }

    /**
     * Whether or not video demo mode is active in the sdk
     * @return true if demo mode is enabled and the production endpoint is not used
     */
    public boolean isVideoDemoModeActive() {
        // Both conditions must hold. Demo mode is never active once setApiKey has run.
        return (!GardafenAPI.useProductionEndpoint && ApiInstance.sdkDemoModeEnabled);
    }

    /**
     * Log out a user, erasing all credentials
     */
    public void logout() {
        // Without an API instance, logout does nothing. Registration status, the pending token and
        // the current user are all left as they were.
        if (ApiInstance.gardafenAPI == null) { return; }

        this.regStatus = TDRegistrationStatus.TDRegistrationStatusUnknown;
        this.loginTokenString = null;
        ApiInstance.currentUser = null;

        ApiInstance.gardafenAPI.deleteExistingCredentials();
        WorkManager workManager = WorkManager.getInstance(this.context);
        // The worker id exists only after a login has started the refresh worker. Before that
        // there is nothing to cancel.
        if (tokenRefreshWorkerId != null) {
            workManager.cancelWorkById(tokenRefreshWorkerId);
        }
    }

    /**
     * Helper method to see if a user is currently logged in
     *
     * @return current logged in state
     */
    public static boolean isLoggedIn() {
        // Logged in means there is both a current user and some credential, either a JWT or saved
        // credentials. Clearing the JWT alone does not log the user out while credentials remain.
        if (ApiInstance.gardafenAPI == null || ApiInstance.currentUser == null)
            return false;
        else
            return (ApiInstance.gardafenAPI.jwt != null || ApiInstance.gardafenAPI.credentials != null);
    }

    //MAKE API CALL
    private TDTask makeScreensCall(@NonNull final String relativeURL, @NonNull String taskName, @NonNull final HashMap<String, Object> params, final OnCompleteListener listener) {
        TDTask task = new TDTask(taskName);

        // check if the API is initialized
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this, "Error");
            task.setError();
            return task;
        }

        //callback if there is one
        final Handler handler = new Handler();

        // go to separate thread and execute the call, return results in handler
        Thread apiCall= new Thread(() -> {
            // The screen cache is cleared before the request. A failed call therefore also leaves
            // no screens from an earlier flow.
            ApiInstance.data.screens.clear();
            UtilsKt.setThreadName("sdk_route_call_"+taskName);
            Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, relativeURL, params, false);

            // Cancellation is checked only after the network call returns. A cancelled task still
            // sends its request, and the listener gets 500 with "task cancelled" instead of the
            // result.
            if (task.isCancelled()) {
                if (listener != null) handler.post(()->listener.onFailure(500, ERROR_TASK_CANCELLED));
                return;
            }

            // response.first means transport success. The second element is then a JSONObject, and
            // otherwise an api Error, which the casts below rely on.
            if (response.first) {
                ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) response.second);
                // A successful response with no screens counts as failure code 0 with an empty
                // message, and no activity is started.
                if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                    task.setError(0, "");
                    if (listener != null)  //callback if there is one
                        handler.post(()->listener.onFailure(0, ""));
                    return;
                }

                // Success is posted before the activity starts. The listener may run before or
                // after MainActivity appears.
                if (listener != null)  //callback if there is one
                    handler.post(listener::onSuccess);

                task.complete();
                Intent sdkDashIntent = new Intent(this.context, MainActivity.class);
                // NEW_TASK is needed because the context is the application context, not an
                // Activity.
                sdkDashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(sdkDashIntent);
                // context is always an application context, so this transition override does not
                // apply here.
                if (this.context instanceof Activity) {
                    ((Activity)this.context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                }
            } else {
                com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) response.second;
                task.setError(error.code, error.errorString);
                if (listener != null)  //callback if there is one
                    handler.post(()->listener.onFailure(error.code, error.errorString));
            }
        });
        apiCall.start();

        return task;
    }

    private TDTask runSdkRoute(OnCompleteListener listener, @NonNull String routeName, @NonNull TDRoute route) {
        // An unknown route yields "", which is then posted as the relative URL.
        String url = registrationPath(route);

        // create parameter object and populations user id
        HashMap<String, Object> params = new HashMap<>();
        // With no logged-in member the request still goes out, just without logged_in_member_id.
        // The server decides what to return.
        if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
            Logger.TDLogE(this, "error setting 'logged_in_member_id'");
        } else {
            params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
        }

        return makeScreensCall(url, routeName, params, listener);
    }

    /**
     * Sets the theme used by the SDK
     *
     * @hide
     * @param theme the theme name; ignored if null or empty
     */
    public void setTheme(String theme) {
        if (theme == null || theme.isEmpty()) return;
        ApiInstance.theme = theme;
    }

    /**
     * Only NotRegistered counts. Unknown, NotValid and Registered all report false.
     */
    private boolean needsRegistration() {
        return this.regStatus == TDRegistrationStatus.TDRegistrationStatusNotRegistered;
    }

    public TDRegistrationStatus getRegistrationStatus() { return this.regStatus; }

    /**
     * Sets a custom header layout and height, hiding the default header.
     */
    public void setCustomHeader(int headerHeight, @LayoutRes int headerResId) {
        ApiInstance.headerHeight = headerHeight;
        ApiInstance.headerResId = headerResId;
        // This two-argument overload always hides the built-in header. Use the three-argument form
        // to keep it visible.
        SDKHelper.hideGardafenHeader = true;
    }

    /**
     * Sets a custom header layout and height, and whether to hide the default header.
     */
    public void setCustomHeader(int headerHeight, @LayoutRes int headerResId, boolean reallyHideGardafenHeader) {
        ApiInstance.headerHeight = headerHeight;
        ApiInstance.headerResId = headerResId;
        SDKHelper.hideGardafenHeader = reallyHideGardafenHeader;
    }

    /**
     * Set the listener for a progress status for a screen
     */
    public void setProgressStatusListener(ProgressStatusListener newListener) {
        SDKHelper.progressStatusListener = newListener;
    }

    /**
     * Sets the typefaces that should be used for the UI. Requires an array of 8 typefaces to set
     * light, light_italic, regular, regular_italic, medium, medium_italic, bold, and bold_italic
     * typefaces to render.
     * @param typefaces specified as above 8 typefaces. Each is optional, but they must remain in
     *                  their respective positions.
     */
    public void setTypefaces(Typeface[] typefaces) {

        // bail if no typefaces are supplied
        if (typefaces == null) { return; }
        // Arrays shorter than 8 are ignored entirely. Extra entries beyond index 7 are ignored.
        if (typefaces.length < 8) {
            return;
        }

        // set typefaces
        if (typefaces[0] != null) ApiInstance.EFFRA_LIGHT = typefaces[0];
        if (typefaces[1] != null) ApiInstance.EFFRA_LIGHT_ITALIC = typefaces[1];
        if (typefaces[2] != null) ApiInstance.EFFRA_REGULAR = typefaces[2];
        if (typefaces[3] != null) ApiInstance.EFFRA_REGULAR_ITALIC = typefaces[3];
        if (typefaces[4] != null) ApiInstance.EFFRA_MEDIUM = typefaces[4];
        if (typefaces[5] != null) ApiInstance.EFFRA_MEDIUM_ITALIC = typefaces[5];
        if (typefaces[6] != null) ApiInstance.EFFRA_BOLD = typefaces[6];
        if (typefaces[7] != null) ApiInstance.EFFRA_BOLD_ITALIC = typefaces[7];
    }

    /**
     * Geofence Event Listener
     * @param newListener The Geofence Event Listener
     */
    public void setOnGeofenceEventListener(OnGeofenceEventListener newListener) {
        SDKHelper.geofenceEventListener = newListener;
    }

    /**
     * Error Event Listener
     * @param newListener The Error Event Listener
     */
    public void setOnErrorEventListener(ErrorEventListener newListener) {
        SDKHelper.errorEventListener = newListener;
    }

    /** @hide */
    public void setOnTrackingEventListener(TrackingEventListener newListener) {
        SDKHelper.trackingEventListener = newListener;
    }

    /**
     * @return retrieves the partner display brand
     */
    public static String getDisplayBrand() {
        return SDKHelper.displayBrand;
    }

    /**
     * @return the user's partner's phone number
     */
    public static String getDisplayPhone() {
        return SDKHelper.displayPhone;
    }

    /**
     * @return the user's partner's email
     */
    public static String getDisplayEmail() {
        return SDKHelper.displayEmail;
    }

    /**
     * @return sdk tracking listener
     */
    public static TrackingEventListener getTrackingEventListener() { return SDKHelper.trackingEventListener; }

    /**
     * @return geofence event listener
     */
    public static OnGeofenceEventListener getGeofenceEventListener() { return SDKHelper.geofenceEventListener; }

    /**
     * @return error event listener
     */
    public static ErrorEventListener getErrorEventListener() { return SDKHelper.errorEventListener; }

    /**
     * @return boolean representing whether to show/hide the dashboard header
     */
    public static boolean hideGardafenHeader() { return SDKHelper.hideGardafenHeader; }

    /**
     * @return progress status listener
     */
    public static ProgressStatusListener getProgressStatusListener() { return SDKHelper.progressStatusListener; }

    /**
     * Registers the user credentials with the API service. Starts the background downloader for
     * Geofence campaigns if location permission is granted.
     *
     * @param loginToken String the sso token used to log in
     * @param listener success/failure
     */
    public void loginWithToken(String loginToken, final OnCompleteListener listener) {

        // The token is stored before the guard below. If the SDK is not ready it stays pending, so
        // dashboard or callRoute can still use it for registration later.
        this.loginTokenString = loginToken;

        // With no context or API instance this returns with no callback at all, and the listener
        // is never told.
        if (this.context == null || ApiInstance.gardafenAPI == null)
            return;

        final Handler handler = new Handler();

        HashMap<String,Object> params = new HashMap<String, Object>();
        params.put("sso_token",this.loginTokenString);

        // go to separate thread and execute the call, return results in handler
        new Thread(new Runnable() {
            @Override
            public void run() {
                Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "authentication/token_login", params, false);
                if (response.first) {
                    try {
                        JSONObject responseObject = (JSONObject) response.second;
                        // Status is taken from the valid and registered fields first, so it is set
                        // even when handleResponse then reports an error.
                        setRegistrationStatus(responseObject);

                        Pair<Integer, String> errors = GardafenAPI.handleResponse(responseObject);
                        // handleResponse returns -1 in first when the body has no error. Any other
                        // value is passed on as the failure code.
                        if (errors.first != -1) {
                            if (listener != null) {
                                handler.post(() -> listener.onFailure(errors.first, errors.second));
                            }
                            return;
                        }

                        // collect display_brand, display_phone and display_email
                        String displayBrand = responseObject.optString("display_brand");
                        // optString gives "" for a missing key, so missing display fields keep the
                        // values from an earlier login.
                        if (!displayBrand.isEmpty()) {
                            SDKHelper.displayBrand = displayBrand;
                        }

                        String displayPhone = responseObject.optString("display_contact_phone");
                        if (!displayPhone.isEmpty()) {
                            SDKHelper.displayPhone = displayPhone;
                        }

                        String displayEmail = responseObject.optString("display_email");
                        if (!displayEmail.isEmpty()) {
                            SDKHelper.displayEmail = displayEmail;
                        }

                        // save credentials
                        JSONObject authObject = responseObject.getJSONObject("authentication");
                        ApiInstance.gardafenAPI.saveCredential(authObject);

                        // set our current user
                        JSONObject userData = new JSONObject();
                        // optInt returns 0 for a missing or non-numeric field, so 0 is treated as
                        // absent and is not written into the user data.
                        int personId = authObject.optInt("person_id");
                        if (personId != 0)
                            userData.put("person_id", personId);

                        int memberId = authObject.optInt("domain_id");
                        if (memberId != 0)
                            userData.put("member_id", memberId);

                        if (responseObject.has("member")) {
                            // Fields of "member" are merged into the user data after person_id and
                            // member_id are set. Any same-named key there is handled by
                            // JSON.addAll.
                            JSON.addAll(responseObject.getJSONObject("member"), userData);
                        }

                        // Stamped just before the user is created, so the session timing starts at
                        // a successful login.
                        ApiInstance.lastRequestTime = System.currentTimeMillis();
                        ApiInstance.currentUser = User.createUserWithData(userData);

                        // start jwt updating
                        startTokenWorker();
                    } catch (Exception e) {
                        // Any failure while reading the response leaves no JWT. Status is read
                        // again so the message can name an invalid or unregistered member.
                        ApiInstance.gardafenAPI.jwt = null;
                        setRegistrationStatus((JSONObject) response.second);
                        if (listener != null) {
                            handler.post(() -> {
                                String errorStr = "";
                                // regStatus is read on the handler thread after it was set here.
                                // Any other status gives an empty message with code 0.
                                if (regStatus == TDRegistrationStatus.TDRegistrationStatusNotValid) {
                                    errorStr = "Member not valid.";
                                } else if (regStatus == TDRegistrationStatus.TDRegistrationStatusNotRegistered){
                                    errorStr = "Member not registered.";
                                }
                                listener.onFailure(0, errorStr);
                            });
                        }
                        Logger.TDLogE(this, "loginWithToken: Error: " + e.getMessage());
                        return;
                    }

                    // registration is completed
                    regStatus = TDRegistrationStatus.TDRegistrationStatusRegistered;
                    // The token is consumed here, so later dashboard calls do not send sso_token
                    // or run the registration handshake again.
                    loginTokenString = null;
                    if (listener != null)  //callback if there is one
                        handler.post(listener::onSuccess);

                    // start retrieving geo campaigns
                    boolean isLocationAvailable = LocationHandler.locationPermissionGranted(context);
                    if (isLocationAvailable) {
                        // start listening to the activities
                        if (ApiInstance.activityHelper == null)
                            ApiInstance.activityHelper = new ActivityHelper();

                        // start background downloader
                        ApiInstance.backgroundDownloader = new BackgroundDownloader(context);
                        ApiInstance.backgroundDownloader.retrieveGeoCampaigns();
                    } else {
                        Logger.TDLogE(this, "Cannot retrieve geoCampaigns - app does not have location permission");
                    }

                    Logger.TDLogI(this, "loginWithToken: Jdt token received");
                } else {
                    //reset jwtToken so we know in the future that the user isn't logged in
                    ApiInstance.gardafenAPI.jwt = null;
                    regStatus = TDRegistrationStatus.TDRegistrationStatusUnknown;
                    Logger.TDLogE(this, "loginWithToken Error, response: " + response.second);
                    com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error)response.second;

                    if (listener != null) {  //callback if there is one
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    private void startTokenWorker() {
        // set jst refresh timer
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(JWTRefreshWorker.class, 25, TimeUnit.MINUTES, 15, TimeUnit.MINUTES).build();

        WorkManager workManager = WorkManager.getInstance(this.context);
        // A refresh worker from an earlier login is cancelled before it is replaced.
        if (tokenRefreshWorkerId != null) {
            workManager.cancelWorkById(tokenRefreshWorkerId);
        }

        // The id is kept in a static field so logout can cancel this exact request.
        tokenRefreshWorkerId = workRequest.getId();
        workManager.enqueue(workRequest);
        Logger.TDLogI(this, "setting JWT refresh timer");
    }

    /**
     * sets the registration status from the response's valid and registered fields
     */
    private void setRegistrationStatus(JSONObject jsonObject) {
        // gather keys
        boolean isValid = jsonObject.optBoolean("valid");
        boolean isRegistered = jsonObject.optBoolean("registered");

        // not valid
        if (!isValid) {
            regStatus = TDRegistrationStatus.TDRegistrationStatusNotValid;
        // not registered
        } else if (!isRegistered) {
            regStatus = TDRegistrationStatus.TDRegistrationStatusNotRegistered;
        // valid and registered
        } else {
           regStatus = TDRegistrationStatus.TDRegistrationStatusUnknown;
        }
    }

    /**
     * Initializing SDK upon starting the SDK
     *
     * @param context app context
     */
    private static void init(Context context) {
        // retrieve app context
        Context appContext = context.getApplicationContext();
        // Without an application context nothing is set up and ApiInstance.data stays null. Calls
        // that clear screens depend on it being set.
        if (appContext == null) { return; }
        // Existing data is kept if it was created earlier. Only a missing store is allocated here.
        if (ApiInstance.data == null) { ApiInstance.data = new Data(); }
        GardafenSdkPreferences.Companion.getInstance().setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(appContext));
        ApiInstance.appContext = appContext;
        ApiInstance.populateTypefaces();
        // This reads a boolean resource bundled with the SDK. It is separate from the production
        // endpoint flag that setApiKey sets.
        ApiInstance.isProduction = appContext.getResources().getBoolean(R.bool.isProduction);

        // initialize data manager
        ApiInstance.dataManager = DataManager.getInstance();
    }

    /**
     * Refresh the existing JWT
     */
    public void tokenRefresh() {

        // go to separate thread and execute the call
        Thread tokenRefreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // No parameters are sent. The refresh relies on credentials already held by the
                // API instance.
                Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "authentication/token_refresh", null, false);
                if (response.first) {
                    try {
                        // get authentication from response
                        JSONObject responseObject = (JSONObject) response.second;
                        JSONObject authentication = responseObject.getJSONObject("authentication");

                        // init jwt
                        ApiInstance.gardafenAPI.jwt = new JWT(authentication);

                        // create a new user object for a member domain
                        if (ApiInstance.gardafenAPI.jwt.domain.equals("Member")) {
                            User user = new User();
                            user.setMemberID(ApiInstance.gardafenAPI.jwt.domainId);
                            ApiInstance.currentUser = user;
                        }

                        Logger.TDLogI(this, "successfully refreshed JDT" );
                    } catch (Exception e) {
                        // Any failed refresh clears the JWT. The user stays logged in only while
                        // saved credentials remain.
                        ApiInstance.gardafenAPI.jwt = null;
                        Logger.TDLogE(this, "tokenRefresh: Error: " + e.getMessage());
                    }
                } else {
                    ApiInstance.gardafenAPI.jwt = null;
                    Logger.TDLogE(this, "tokenRefresh: Error: " + response.second);
                }
            }
        });
        tokenRefreshThread.start();
    }

    /**
     * Finish the SDK activity if it is running
     */
    public void exit() {
        // MainActivity keeps a static reference to its running instance. Finishing twice is
        // avoided by checking isFinishing.
        if (MainActivity.mainActivity != null && !MainActivity.mainActivity.isFinishing()) {
            MainActivity.mainActivity.finish();
            MainActivity.mainActivity.overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
        }
    }

    /**
     * Override for onBackPressed
     */
    public void onBackPressed() {
        if (MainActivity.mainActivity != null) {
            MainActivity.mainActivity.onBackPressed();
        }
    }

    /**
     * Used to retrieve the SDK version
     *
     * @hide
     * @return the version of the SDK as a string
     */
    @SuppressWarnings("unused")
    public String getVersion() {
        if (context == null) { return ""; }
        return context.getString(R.string.SDK_VERSION);
    }

    // post a new Firebase Token
    private void registerPushMessagingToken(final String token, final OnCompleteListener listener) {
        if (this.context == null || ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this, "Error");
            return;
        }

        //callback if there is one
        final Handler handler = new Handler();

        // go to separate thread and execute the call, return results in handler
        Thread pushThread = NamedThread.Factory.create(() -> {
            // set api params
            HashMap<String, Object> params = new HashMap<>();
            params.put("FirebaseToken", token);
            Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/push/register", params, false);
            if (response.first) {
                if (listener != null) handler.post(listener::onSuccess);
            } else {
                if (listener != null) {
                    com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error)response.second;
                    handler.post(() -> listener.onFailure(error.code, error.errorString));
                }
            }
        }, "sdk_register_push_messaging_token");
        pushThread.start();
    }

    /**
     * Used for starting a video consult
     *
     * Example: gardafen.startVideo( new Gardafen.OnCompleteListener() {
     *              &Override
     *              public void onSuccess() {
     *                  //do stuff
     *              }
     *              &Override
     *              public void onFailure(int errorCode, String errorString) {
     *                  //do stuff
     *              }
     *          });
     *
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask startVideo(String consultToken, OnCompleteListener listener) {
        // -1 means "no consult id". It leaves the polling consult id unchanged and sends no
        // consult_id unless demo mode is on.
        return startVideo(-1, consultToken, null, listener);
    }
    public TDTask startVideo(JSONObject authDetails, OnCompleteListener listener) {
        return startVideo(-1, null, authDetails, listener);
    }
    public TDTask startVideo(OnCompleteListener listener) {
        return startVideo(-1, null, null, listener);
    }
    public TDTask startVideo(int consultID, OnCompleteListener listener) {
        return startVideo(consultID, null, null, listener);
    }
    private TDTask startVideo(int consultID, String consultToken, JSONObject authDetails, OnCompleteListener listener) {
        TDTask task = new TDTask("startVideo");
        if (this.context == null || ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this, "Error");
            task.setError();
            return task;
        }

        //callback if there is one
        final Handler handler = new Handler();

        // The polling id is stored on the calling thread before the request, so it is set even
        // when the call fails.
        if (consultID != -1)
            ApiInstance.pollingConsultId = consultID;

        // go to separate thread and execute the call, return results in handler
        Thread dashboardCall= new Thread(new Runnable() {
            @Override
            public void run() {
                ApiInstance.data.screens.clear();
                UtilsKt.setThreadName("sdk_start_call");

                // create parameter object and populations user id
                HashMap<String, Object> params = new HashMap<>();
                if (consultToken != null) {
                    params.put("one_click_token", consultToken);
                }
                if (authDetails != null) {
                    params.put("auth_details", authDetails.toString());
                }

                // Demo mode takes precedence and always sends consult_id "-2", replacing any id
                // the caller gave.
                if (isVideoDemoModeActive()) {
                    params.put("consult_id", "-2");
                    if (ApiInstance.currentUser != null && ApiInstance.currentUser.getUsername() != null) {
                        params.put("user_nm", ApiInstance.currentUser.getUsername());
                    }
                } else if (consultID != -1) { //consult has started
                    // consult_id is sent as a string, for example 1234 becomes "1234".
                    params.put("consult_id", consultID + "");
                }

                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/video_room", params, false);

                if (task.isCancelled()) {
                    if (listener != null) handler.post(()->listener.onFailure(500, ERROR_TASK_CANCELLED));
                    return;
                }

                if (response.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) response.second);
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        task.setError(0, "");
                        if (listener != null)  //callback if there is one
                            handler.post(()->listener.onFailure(0, ""));
                        return;
                    }

                    if (listener != null)  //callback if there is one
                        handler.post(listener::onSuccess);

                    task.complete();
                    Intent intent = new Intent(context, MainActivity.class);
                    // This extra marks the video screen as a standalone activity launch, unlike
                    // the other routes.
                    intent.putExtra("sdk_intent_standalone_activity", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    if (context instanceof Activity) {
                        ((Activity)context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }
                } else {
                    com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) response.second;
                    task.setError(error.code, error.errorString);
                    if (listener != null)  //callback if there is one
                        handler.post(()->listener.onFailure(error.code, error.errorString));
                }
            }
        });
        dashboardCall.start();

        return task;
    }

    /**
     * Used for retrieving the Livongo Single Sign-on url
     *
     * Example: gardafen.getLivongoSSOUrl( new Gardafen.OnCompleteWithJSONObjectListener() {
     *              &Override
     *              public void onSuccess(@NonNull JSONObject jsonObject) {
     *                  //do stuff
     *              }
     *              &Override
     *              public void onFailure(int errorCode, String errorString) {
     *                  //do stuff
     *              }
     *          });
     *
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask getLivongoSSOUrl(final OnCompleteWithJSONObjectListener listener) {
        TDTask task = new TDTask("getlivongoSSO");
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this, "Error");
            task.setError();
            return task;
        }

        //callback if there is one
        final Handler handler = new Handler();

        // go to separate thread and execute the call, return results in handler
        Thread dashboardCall= new Thread(new Runnable() {
            @Override
            public void run() {
                UtilsKt.setThreadName("sdk_start_call");

                // create parameter object and populations user id
                HashMap<String, Object> params = new HashMap<>();
                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, "/sdk/livongo_sso_url", params, false);

                if (task.isCancelled()) {
                    if (listener != null) handler.post(()->listener.onFailure(500, ERROR_TASK_CANCELLED));
                    return;
                }

                // Only an object body can carry an API error. An array or other success body skips
                // this check.
                if (response.first && response.second instanceof JSONObject) {
                    JSONObject responseObject = (JSONObject) response.second;
                    Pair<Integer, String> errors = GardafenAPI.handleResponse(responseObject);
                    if (errors.first != -1) {
                        task.setError();
                        if (listener != null) {
                            handler.post(() -> listener.onFailure(errors.first, errors.second));
                        }
                        return;
                    }
                }

                // Success needs a JSONObject body. Any other body, or a transport failure, reports
                // 500 with an empty message, and the api Error is not passed on.
                if (response.first && response.second instanceof JSONObject) {
                    task.complete();

                    if (listener != null)
                        handler.post(() -> listener.onSuccess((JSONObject) response.second));
                } else {
                    task.setError();
                    if (listener != null)
                        handler.post(()->listener.onFailure(500, ""));
                }
            }
        });
        dashboardCall.start();

        return task;
    }

    /**
     * Used for accessing message rooms
     *
     * Example: gardafen.getMessageRooms( page, count, new Gardafen.OnCompleteWithJSONObjectListener() {
     *              &Override
     *              public void onSuccess(@NonNull JSONObject jsonObject) {...}
     *              &Override
     *              public void onFailure(int errorCode, String errorString) {...}
     *          });
     *
     * @param page the page of the request
     * @param count the number of items per page
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask getMessageRooms(final int page, final int count, final OnCompleteWithJSONObjectListener listener) {
        TDTask task = new TDTask("getMessageRooms");
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this, "Error");
            task.setError();
            return task;
        }

        //callback if there is one
        final Handler handler = new Handler();

        // go to separate thread and execute the call, return results in handler
        Thread dashboardCall= new Thread(new Runnable() {
            @Override
            public void run() {
                ApiInstance.data.screens.clear();
                UtilsKt.setThreadName("sdk_start_call");

                // create parameter object and populations user id
                HashMap<String, Object> params = new HashMap<>();
                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                    params.put("page", page);
                    params.put("per_page", count);
                }

                Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, "/sdk/messages/message_rooms", params, false);

                if (task.isCancelled()) {
                    if (listener != null) handler.post(()->listener.onFailure(500, ERROR_TASK_CANCELLED));
                    return;
                }

                if (response.first) {
                    // The response is stored as the current URL response even though no screens
                    // are checked or shown here.
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) response.second);

                    // The cast assumes a JSONObject body whenever the transport succeeded.
                    JSONObject responseObject = (JSONObject) response.second;
                    // handle errors
                    Pair<Integer, String> errors = GardafenAPI.handleResponse(responseObject);
                    if (errors.first != -1) {
                        task.setError();
                        if (listener != null) {
                            handler.post(() -> listener.onFailure(errors.first, errors.second));
                        }
                        return;
                    }

                    if (listener != null)
                        handler.post(()->listener.onSuccess(responseObject));

                    task.complete();
                } else {
                    com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) response.second;
                    task.setError(error.code, error.errorString);
                    if (listener != null)  //callback if there is one
                        handler.post(()->listener.onFailure(error.code, error.errorString));
                }
            }
        });
        dashboardCall.start();

        return task;
    }

    /**
     * Used for accessing user consult information
     *
     * Example: gardafen.getConsults( new Gardafen.OnCompleteWithJSONArrayListener() {
     *              &Override
     *              public void onSuccess(@NonNull JSONArray jsonArray) {...}
     *              &Override
     *              public void onFailure(int errorCode, String errorString) {...}
     *          });
     *
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask getConsults(final OnCompleteWithJSONArrayListener listener) {
        TDTask task = new TDTask("getConsults");
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this, "Error");
            task.setError();
            return task;
        }

        //callback if there is one
        final Handler handler = new Handler();

        // go to separate thread and execute the call, return results in handler
        Thread dashboardCall= new Thread(new Runnable() {
            @Override
            public void run() {
                UtilsKt.setThreadName("sdk_start_call");

                // create parameter object and populations user id
                HashMap<String, Object> params = new HashMap<>();
                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, "/members_consultations", params, false);

                if (task.isCancelled()) {
                    if (listener != null) handler.post(()->listener.onFailure(500, ERROR_TASK_CANCELLED));
                    return;
                }

                // An error object is reported with its own code. The consult list itself must
                // arrive as a top-level JSONArray.
                if (response.first && response.second instanceof JSONObject) {
                    JSONObject responseObject = (JSONObject) response.second;
                    Pair<Integer, String> errors = GardafenAPI.handleResponse(responseObject);
                    if (errors.first != -1) {
                        task.setError();
                        if (listener != null) {
                            handler.post(()->listener.onFailure(errors.first, errors.second));
                        }
                        return;
                    }
                }

                // A JSONObject without an error still ends up in the 500 branch, because only an
                // array counts as success.
                if (response.first && response.second instanceof JSONArray) {
                    task.complete();

                    if (listener != null)
                        handler.post(()->listener.onSuccess((JSONArray)response.second));
                } else {
                    task.setError();
                    if (listener != null)
                        handler.post(()->listener.onFailure(500, ""));
                }
            }
        });
        dashboardCall.start();

        return task;
    }

    /**
     * Used to launch the consult request API
     *
     * Example: gardafen.requestConsult( new Gardafen.OnCompleteListener() {
     *              &Override
     *              public void onSuccess() {
     *                  //do stuff
     *              }
     *              &Override
     *              public void onFailure(int errorCode, String errorString) {
     *                  //do stuff
     *              }
     *          });
     *
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask requestConsult(OnCompleteListener listener) {
        return requestConsult(null, listener);
    }
    public TDTask requestConsult(final Map<String, Object> ssoParams, final OnCompleteListener listener) {
        final String url = registrationPath(TDRoute.TDRouteRequestConsult);

        TDTask task = new TDTask("requestConsult");
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this, "Error");
            task.setError();
            return task;
        }

        //callback if there is one
        final Handler handler = new Handler();

        // go to separate thread and execute the call, return results in handler
        Thread dashboardCall= new Thread(new Runnable() {
            @Override
            public void run() {
                ApiInstance.data.screens.clear();
                UtilsKt.setThreadName("sdk_start_call");

                // create parameter object and populate all optional apiparams
                HashMap<String, Object> params = new HashMap<>();
                // Caller parameters go in first, so a logged_in_member_id supplied by the caller
                // is overwritten when a current user exists.
                if (ssoParams != null) {
                    params.putAll(ssoParams);
                }

                // add the logged in member id
                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, url, params, false);

                if (task.isCancelled()) {
                    if (listener != null) handler.post(()->listener.onFailure(500, ERROR_TASK_CANCELLED));
                    return;
                }

                if (response.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) response.second);
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        task.setError(0, "");
                        if (listener != null)  //callback if there is one
                            handler.post(()->listener.onFailure(0, ""));
                        return;
                    }

                    if (listener != null)  //callback if there is one
                        handler.post(listener::onSuccess);

                    task.complete();
                    Intent sdkDashIntent = new Intent(context, MainActivity.class);
                    sdkDashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(sdkDashIntent);
                    if (context instanceof Activity) {
                        ((Activity)context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }
                } else {
                    com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) response.second;
                    task.setError(error.code, error.errorString);
                    if (listener != null)  //callback if there is one
                        handler.post(()->listener.onFailure(error.code, error.errorString));
                }
            }
        });
        dashboardCall.start();

        return task;
    }

    /**
     * Cancels a consult request
     *
     * Example: gardafen.cancelConsult( consultId, new Gardafen.OnCompleteListener() {
     *              &Override
     *              public void onSuccess() {
     *                  //do stuff
     *              }
     *              &Override
     *              public void onFailure(int errorCode, String errorString) {
     *                  //do stuff
     *              }
     *          });
     *
     * @param consultID the String ID of the consult request to be cancelled.
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask cancelConsult(final String consultID, final OnCompleteListener listener) {
        TDTask task = new TDTask("cancelConsult");
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this, "Error");
            task.setError();
            return task;
        }

        //callback if there is one
        final Handler handler = new Handler();

        // go to separate thread and execute the call, return results in handler
        Thread dashboardCall= new Thread(new Runnable() {
            @Override
            public void run() {
                UtilsKt.setThreadName("sdk_start_call");

                // create parameter object and populations user id
                HashMap<String, Object> params = new HashMap<>();
                // A null consultID is still put into the map as a null value.
                params.put("consult_id", consultID);

                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, "/cancel_consult", params, false);

                if (task.isCancelled()) {
                    if (listener != null) handler.post(()->listener.onFailure(500, ERROR_TASK_CANCELLED));
                    return;
                }

                if (response.first) {
                    // handle errors
                    Pair<Integer, String> errors = GardafenAPI.handleResponse((JSONObject) response.second);
                    if (errors.first != -1) {
                        task.setError();
                        if (listener != null) {
                            handler.post(() -> listener.onFailure(errors.first, errors.second));
                        }
                        return;
                    }

                    task.complete();

                    if (listener != null)  //callback if there is one
                        handler.post(listener::onSuccess);
                } else {
                    com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) response.second;
                    task.setError(error.code, error.errorString);
                    if (listener != null)  //callback if there is one
                        handler.post(()->listener.onFailure(error.code, error.errorString));
                }
            }
        });
        dashboardCall.start();

        return task;
    }

    /**
     * Reschedules a consult request
     *
     * Example: gardafen.rescheduleConsult( consultId, new Gardafen.OnCompleteListener() {
     *              &Override
     *              public void onSuccess() {
     *                  //do stuff
     *              }
     *              &Override
     *              public void onFailure(int errorCode, String errorString) {
     *                  //do stuff
     *              }
     *          });
     *
     * @param consultID the String ID of the consult request to be rescheduled.
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask rescheduleConsult(final String consultID, final OnCompleteListener listener) {
        TDTask task = new TDTask("rescheduleConsult");
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this, "Error");
            task.setError();
            return task;
        }

        if (!isLoggedIn() && listener != null) {
            // return not logged in error
            listener.onFailure(401, "User not logged in.");
            task.setError();
            return task;
        }

        //callback if there is one
        final Handler handler = new Handler();

        // go to separate thread and execute the call, return results in handler
        Thread dashboardCall= new Thread(new Runnable() {
            @Override
            public void run() {
                ApiInstance.data.screens.clear();
                UtilsKt.setThreadName("sdk_start_call");

                // create parameter object and populations user id
                HashMap<String, Object> params = new HashMap<>();
                params.put("consult_id", consultID);

                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                // This posts to the edit screen of request_consult and, on screens, opens
                // MainActivity like the other routes.
                Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/request_consult/edit", params, false);

                if (task.isCancelled()) {
                    if (listener != null) handler.post(()->listener.onFailure(500, ERROR_TASK_CANCELLED));
                    return;
                }

                if (response.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) response.second);
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        task.setError(0, "");
                        if (listener != null)  //callback if there is one
                            handler.post(()->listener.onFailure(0, ""));
                        return;
                    }

                    if (listener != null)  //callback if there is one
                        handler.post(listener::onSuccess);

                    task.complete();
                    Intent sdkDashIntent = new Intent(context, MainActivity.class);
                    sdkDashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(sdkDashIntent);
                    if (context instanceof Activity) {
                        ((Activity)context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }
                } else {
                    com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) response.second;
                    task.setError(error.code, error.errorString);
                    if (listener != null)  //callback if there is one
                        handler.post(()->listener.onFailure(error.code, error.errorString));
                }
            }
        });
        dashboardCall.start();

        return task;
    }

    /**
     * Used for accessing message information
     *
     * Example: gardafen.getMessages( new Gardafen.OnCompleteWithJSONArrayListener() {
     *              &Override
     *              public void onSuccess(@NonNull JSONArray jsonArray) {...}
     *              &Override
     *              public void onFailure(int errorCode, String errorString) {...}
     *          });
     *
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask getMessages(final OnCompleteWithJSONArrayListener listener) {
        TDTask task = new TDTask("getMessages");
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this, "Error");
            task.setError();
            return task;
        }

        //callback if there is one
        final Handler handler = new Handler();

        // go to separate thread and execute the call, return results in handler
        Thread dashboardCall= new Thread(new Runnable() {
            @Override
            public void run() {
                UtilsKt.setThreadName("sdk_start_call");

                // create parameter object and populations user id
                HashMap<String, Object> params = new HashMap<>();
                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, "/members_messages", params, false);

                if (task.isCancelled()) {
                    if (listener != null) handler.post(()->listener.onFailure(500, ERROR_TASK_CANCELLED));
                    return;
                }

                // Same shape as getConsults: an error object is reported with its code, and the
                // data must be a JSONArray.
                if (response.first && response.second instanceof JSONObject) {
                    JSONObject responseObject = (JSONObject) response.second;
                    Pair<Integer, String> errors = GardafenAPI.handleResponse(responseObject);
                    if (errors.first != -1) {
                        task.setError();
                        if (listener != null) {
                            handler.post(()->listener.onFailure(errors.first, errors.second));
                        }
                        return;
                    }
                }

                if (response.first && response.second instanceof JSONArray) {
                    task.complete();

                    if (listener != null)
                        handler.post(()->listener.onSuccess((JSONArray)response.second));
                } else {
                    task.setError();
                    if (listener != null)
                        handler.post(()->listener.onFailure(500, ""));
                }
            }
        });
        dashboardCall.start();

        return task;
    }

    /**
     * Used for accessing consult details flow
     *
     * @param consultId the id of the consult to route the user to
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask consultDetails(@NonNull String consultId, OnCompleteListener listener) {

        // setup params
        HashMap<String, Object> params = new HashMap<>();
        // is_modal is sent as a boolean. The server decides how the consult screen is presented.
        params.put("consult_id", consultId);
        params.put("is_modal", true);

        // build url
        String url = "/screens/sdk/consult_details";

        // make sdk call and return
        return makeScreensCall(url, "consultDetails", params, listener);
    }

    /**
     * Used for accessing message details flow
     *
     * @param messageRoomId the id of the message room to route the user to
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask messageRoomDetails(@NonNull String messageRoomId, OnCompleteListener listener) {

        // setup params
        HashMap<String, Object> params = new HashMap<>();
        // Without a member id, none of the room parameters are sent, so the request goes out with
        // an empty body.
        if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
            Logger.TDLogE(this, "error setting 'logged_in_member_id'");
        } else {
            params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
            params.put("message_room_id", messageRoomId);
            params.put("is_modal", true);
        }

        // build url
        String url = "/screens/sdk/message_center/message_room";

        // make sdk call and return
        return makeScreensCall(url, "messageRoomDetails", params, listener);
    }

    /**
     * Used for accessing completing assessment flow
     *
     * @param consultationId the id of the assessment to route the user to
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask completeAssessment(@NonNull String consultationId, OnCompleteListener listener) {

        // setup params
        HashMap<String, Object> params = new HashMap<>();
        // The key here is consultation_id, unlike consult_id in consultDetails.
        params.put("consultation_id", consultationId);
        params.put("is_modal", true);

        // build url
        String url = "/screens/intakes/primary_care/new";

        // make sdk call and return
        return makeScreensCall(url, "completeAssessment", params, listener);
    }

    /**
     * Used for accessing the Dashboard
     *
     * Example: gardafen.dashboard( new Gardafen.OnCompleteListener() {
     *              &Override
     *              public void onSuccess() {
     *                  //do stuff
     *              }
     *              &Override
     *              public void onFailure(int errorCode, String errorString) {
     *                  //do stuff
     *              }
     *          });
     *
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask dashboard(OnCompleteListener listener) {
        return dashboard(null, listener);
    }
    public TDTask dashboard(final HashMap<String, Object> params, final OnCompleteListener listener) {
        TDTask task = new TDTask("dashboard");
        final TDRoute thisRoute = TDRoute.TDRouteDashboard;
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this, "Error");
            task.setError();
            return task;
        }

        // if we don't have an authentication token but do have a ssoToken, go through registration handshake
        if (!isLoggedIn() && needsRegistration() && this.loginTokenString != null) {
            return registrationWithToken(loginTokenString, thisRoute, listener);
        }

        //callback if there is one
        final Handler handler = new Handler();

        // go to separate thread and execute the call, return results in handler
        Thread dashboardCall= new Thread(new Runnable() {
            @Override
            public void run() {
                ApiInstance.data.screens.clear();
                UtilsKt.setThreadName("sdk_start_call");

                // create parameter object and populate all optional apiparams
                HashMap<String, Object> apiParams = new HashMap<>();
                // The caller's params are copied first. needs_registration, sso_token and
                // logged_in_member_id are then written over any same-named keys.
                if (params != null) apiParams.putAll(params);

                // does a token exist, do we still need to handshake
                apiParams.put("needs_registration", needsRegistration());
                if (loginTokenString != null)
                    apiParams.put("sso_token", loginTokenString);

                // add the logged in member id
                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    apiParams.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, registrationPath(thisRoute), apiParams, false);

                if (task.isCancelled()) {
                    if (listener != null) handler.post(()->listener.onFailure(500, ERROR_TASK_CANCELLED));
                    return;
                }

                if (response.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) response.second);
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        task.setError(0, "");
                        if (listener != null)  //callback if there is one
                            handler.post(()->listener.onFailure(0, ""));
                        return;
                    }

                    if (listener != null)  //callback if there is one
                        handler.post(listener::onSuccess);

                    task.complete();
                    Intent sdkDashIntent = new Intent(context, MainActivity.class);
                    sdkDashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(sdkDashIntent);
                    if (context instanceof Activity) {
                        ((Activity)context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }
                } else {
                    com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) response.second;
                    task.setError(error.code, error.errorString);
                    if (listener != null)  //callback if there is one
                        handler.post(()->listener.onFailure(error.code, error.errorString));
                }
            }
        });
        dashboardCall.start();

        return task;
    }

    /**
     * Used for messaging a certain consult/care team
     *
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask message(@NonNull final JSONObject messageData, OnCompleteListener listener) {
        TDTask task = new TDTask("message");

        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this, "Error");
            task.setError();
            return task;
        }

        final Handler handler = new Handler();
        // go to separate thread and execute the call, return results in handler
        Thread messageCall = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiInstance.data.screens.clear();
                UtilsKt.setThreadName("sdk_start_call");

                HashMap<String, Object> params = new HashMap<>();

                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                    // Message data is merged after these keys, so its own is_modal or
                    // logged_in_member_id entries take precedence.
                    params.put("is_modal", true);
                }

                try {
                    // A message object that cannot be converted is skipped silently, and the
                    // request goes out with only the member fields.
                    params.putAll(JSON.toMap(messageData));
                } catch (JSONException ignored) {
                }

                Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST,
                        "/screens/sdk/message_center/thread_details_for_consult", params, false);

                if (task.isCancelled()) {
                    if (listener != null) handler.post(()->listener.onFailure(500, ERROR_TASK_CANCELLED));
                    return;
                }

                if (response.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) response.second);
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        task.setError(0, "");
                        if (listener != null)  //callback if there is one
                            handler.post(()->listener.onFailure(0, ""));
                        return;
                    }

                    if (listener != null)  //callback if there is one
                        handler.post(listener::onSuccess);

                    task.complete();
                    Intent sdkDashIntent = new Intent(context, MainActivity.class);
                    sdkDashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(sdkDashIntent);
                    if (context instanceof Activity) {
                        ((Activity) context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }
                } else {
                    com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) response.second;
                    task.setError(error.code, error.errorString);
                    if (listener != null)  //callback if there is one
                        handler.post(() -> listener.onFailure(error.code, error.errorString));
                }
            }
        });
        messageCall.start();

        return task;
    }

    /**
     * Used for accessing Account Settings
     *
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask accountSettings(OnCompleteListener listener) {
        String url = registrationPath(TDRoute.TDRouteAccountSettings);

        TDTask task = new TDTask("accountSettings");

        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this, "Error");
            task.setError();
            return task;
        }

        final Handler handler = new Handler();
        // go to separate thread and execute the call, return results in handler
        Thread accountCall = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiInstance.data.screens.clear();
                UtilsKt.setThreadName("sdk_start_call");

                HashMap<String, Object> params = new HashMap<>();

                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, url, params, false);

                if (task.isCancelled()) {
                    if (listener != null) handler.post(()->listener.onFailure(500, ERROR_TASK_CANCELLED));
                    return;
                }

                if (response.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) response.second);
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        task.setError(0, "");
                        if (listener != null)  //callback if there is one
                            handler.post(()->listener.onFailure(0, ""));
                        return;
                    }

                    if (listener != null)  //callback if there is one
                        handler.post(listener::onSuccess);

                    task.complete();
                    Intent sdkDashIntent = new Intent(context, MainActivity.class);
                    sdkDashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(sdkDashIntent);
                    if (context instanceof Activity) {
                        ((Activity) context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }
                } else {
                    com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) response.second;
                    task.setError(error.code, error.errorString);
                    if (listener != null)  //callback if there is one
                        handler.post(() -> listener.onFailure(0, ""));
                }
            }
        });
        accountCall.start();

        return task;
    }

    /**
     * Used for accessing Medical Info
     *
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask medicalInfo(OnCompleteListener listener) {
        String url = registrationPath(TDRoute.TDRouteMedicalInfo);

        TDTask task = new TDTask("medicalInfo");

        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this, "Error");
            task.setError();
            return task;
        }

        final Handler handler = new Handler();
        // go to separate thread and execute the call, return results in handler
        Thread accountCall = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiInstance.data.screens.clear();
                UtilsKt.setThreadName("sdk_start_call");

                HashMap<String, Object> params = new HashMap<>();

                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, url, params, false);

                if (task.isCancelled()) {
                    if (listener != null) handler.post(()->listener.onFailure(500, ERROR_TASK_CANCELLED));
                    return;
                }

                if (response.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) response.second);
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        task.setError(0, "");
                        if (listener != null)  //callback if there is one
                            handler.post(()->listener.onFailure(0, ""));
                        return;
                    }

                    if (listener != null)  //callback if there is one
                        handler.post(listener::onSuccess);

                    task.complete();
                    Intent sdkDashIntent = new Intent(context, MainActivity.class);
                    sdkDashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(sdkDashIntent);
                    if (context instanceof Activity) {
                        ((Activity) context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }
                } else {
                    com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) response.second;
                    task.setError(error.code, error.errorString);
                    if (listener != null)  //callback if there is one
                        handler.post(() -> listener.onFailure(error.code, error.errorString));
                }
            }
        });
        accountCall.start();

        return task;
    }

    /**
     * Used for accessing SDK partnered Symptom Checker Tool
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask symptomChecker(OnCompleteListener listener) {
        return runSdkRoute(listener, "symptomChecker", TDRoute.TDRouteSymptomChecker);
    }

    /**
     * Used for accessing Message Center
     *
     * Example: gardafen.messageCenter( new Gardafen.OnCompleteListener() {
     *              &Override
     *              public void onSuccess() {
     *                  //do stuff
     *              }
     *              &Override
     *              public void onFailure(int errorCode, String errorString) {
     *                  //do stuff
     *              }
     *          });
     *
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask messageCenter(OnCompleteListener listener) {
        //build url
        String url = registrationPath(TDRoute.TDRouteMessageCenter);

        TDTask task = new TDTask("messageCenter");

        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this, "Error");
            task.setError();
            return task;
        }

        //handle response
        final Handler handler = new Handler();
        // go to separate thread and execute the call, return results in handler
        Thread messageCenterCall= new Thread(new Runnable() {
            @Override
            public void run() {
                ApiInstance.data.screens.clear();
                UtilsKt.setThreadName("sdk_start_call");

                // create parameter object and populations user id
                HashMap<String, Object> params = new HashMap<>();
                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, url, params, false);

                if (task.isCancelled()) {
                    if (listener != null) handler.post(()->listener.onFailure(500, ERROR_TASK_CANCELLED));
                    return;
                }

                if (response.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) response.second);
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        task.setError(0, "");
                        if (listener != null)  //callback if there is one
                            handler.post(()->listener.onFailure(0, ""));
                        return;
                    }

                    if (listener != null)  //callback if there is one
                        handler.post(listener::onSuccess);

                    task.complete();
                    Intent sdkDashIntent = new Intent(context, MainActivity.class);
                    sdkDashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(sdkDashIntent);
                    if (context instanceof Activity) {
                        ((Activity)context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }
                } else {
                    com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) response.second;
                    task.setError(error.code, error.errorString);
                    if (listener != null)  //callback if there is one
                        handler.post(()->listener.onFailure(error.code, error.errorString));
                }
            }
        });
        messageCenterCall.start();

        return task;
    }

    /**
     * Used for accessing uploading an image
     *
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask imageUpload(OnCompleteListener listener) {

        TDTask task = new TDTask("imageUpload");

        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this, "Error");
            task.setError();
            return task;
        }

        final Handler handler = new Handler();
        // go to separate thread and execute the call, return results in handler
        Thread imageUploadCall= new Thread(new Runnable() {
            @Override
            public void run() {
                ApiInstance.data.screens.clear();
                UtilsKt.setThreadName("sdk_start_call");

                // create parameter object and populations user id
                HashMap<String, Object> params = new HashMap<>();
                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/image_upload_info", params, false);

                if (task.isCancelled()) {
                    if (listener != null) handler.post(()->listener.onFailure(500, ERROR_TASK_CANCELLED));
                    return;
                }

                if (response.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) response.second);
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        task.setError(0, "");
                        if (listener != null)  //callback if there is one
                            handler.post(()->listener.onFailure(0, ""));
                        return;
                    }

                    if (listener != null)  //callback if there is one
                        handler.post(listener::onSuccess);

                    task.complete();
                    Intent sdkDashIntent = new Intent(context, MainActivity.class);
                    sdkDashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(sdkDashIntent);
                    if (context instanceof Activity) {
                        ((Activity)context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }
                } else {
                    com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) response.second;
                    task.setError(error.code, error.errorString);
                    if (listener != null)  //callback if there is one
                        handler.post(()->listener.onFailure(error.code, error.errorString));
                }
            }
        });
        imageUploadCall.start();

        return task;
    }

    //////////////////////////////////////////////////////////////
    //                  registration calls
    //////////////////////////////////////////////////////////////

    /**
     * Used to perform the registration handshake with the API
     *
     * Example: gardafen.registrationWithToken( jdtToken, new Gardafen.OnCompleteListener() {
     *              &Override
     *              public void onSuccess() {
     *                  //do stuff
     *              }
     *              &Override
     *              public void onFailure(int errorCode, String errorString) {
     *                  //do stuff
     *              }
     *          });
     *
     * @param token login token for registration hand shake
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask registrationWithToken(String token, OnCompleteListener listener) {
        return registrationWithToken(token, null, listener);
    }

    /**
     * Used to perform the registration handshake with the API
     *
     * Example: gardafen.registrationWithToken( jdtToken, route, new Gardafen.OnCompleteListener() {
     *              &Override
     *              public void onSuccess() {
     *                  //do stuff
     *              }
     *              &Override
     *              public void onFailure(int errorCode, String errorString) {
     *                  //do stuff
     *              }
     *          });
     *
     * @param token login token for registration hand shake
     * @param route post registration path to be taken by the user
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask registrationWithToken(String token, @NonNull TDRoute route, OnCompleteListener listener) {
        String postRegPath = registrationPath(route);

        TDTask task = new TDTask("registrationWithToken");

        // check if the API is initialized
        if (ApiInstance.gardafenAPI == null) {
            Logger.TDLogE(this, "Error");
            task.setError();
            return task;
        }

        //callback if there is one
        final Handler handler = new Handler();

        // go to separate thread and execute the call, return results in handler
        Thread registrationCall= new Thread(new Runnable() {
            @Override
            public void run() {
                ApiInstance.data.screens.clear();
                UtilsKt.setThreadName("sdk_start_call");

                // create parameter object and populations user id
                HashMap<String, Object> params = new HashMap<>();
                // The token is sent even when null. A post_registration_path is added only when a
                // route was given.
                params.put("sso_token", token);
                if (ApiInstance.currentUser == null || ApiInstance.currentUser.getMemberID() == null) {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                } else {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }
                // registrationPath returns "" for a null route, as the one-argument overload
                // passes, so no post path is sent then.
                if (!postRegPath.isEmpty())
                    params.put("post_registration_path", postRegPath);

                Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/sdk/registration", params, false);

                if (task.isCancelled()) {
                    if (listener != null) handler.post(()->listener.onFailure(500, ERROR_TASK_CANCELLED));
                    return;
                }

                if (response.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) response.second);
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        task.setError(0, "");
                        if (listener != null)  //callback if there is one
                            handler.post(()->listener.onFailure(0, ""));
                        return;
                    }

                    if (listener != null)  //callback if there is one
                        handler.post(listener::onSuccess);

                    task.complete();
                    Intent sdkDashIntent = new Intent(context, MainActivity.class);
                    sdkDashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(sdkDashIntent);
                    if (context instanceof Activity) {
                        ((Activity)context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }
                } else {
                    com.gardafen.members.sdk.api.Error error = (com.gardafen.members.sdk.api.Error) response.second;
                    task.setError(error.code, error.errorString);
                    if (listener != null)  //callback if there is one
                        handler.post(()->listener.onFailure(error.code, error.errorString));
                }
            }
        });
        registrationCall.start();

        return task;
    }

    /**
     * private helper method for API calls
     *
     * Example: route to TDRouteDashboard route is used accessing the dashboard
     *
     * @param route route to be accessed
     * @return path for that route
     */
    private String registrationPath(TDRoute route) {
        // A null route gives an empty path. Each enum constant maps to one fixed relative URL.
        if (route == null) return "";
        //get url
        String relativeURL = "";
        switch (route) {
            case TDRouteDashboard:
                relativeURL = "/screens/dashboard";
                break;
            case TDRouteRequestConsult:
                relativeURL = "/screens/request_consult/start";
                break;
            case TDRouteMessageCenter:
                relativeURL = "/screens/message_center";
                break;
            case TDRouteConsultList:
                relativeURL = "/screens/sdk/appointment_list";
                break;
            case TDRouteMedicalInfo:
                relativeURL = "/screens/medical_info";
                break;
            case TDRouteAccountSettings:
                relativeURL = "/screens/account_settings";
                break;
            case TDRouteBackCare:
                relativeURL = "/screens/sdk/back_care";
                break;
            case TDRouteExpertMedicalOpinion:
                relativeURL = "/screens/sdk/expert_medical_opinion";
                break;
            case TDRouteFindBestDoctor:
                relativeURL = "/screens/sdk/find_best_doctor";
                break;
            case TDRouteSymptomChecker:
                relativeURL = "/screens/sdk/symptom_checker";
                break;
        }

        return relativeURL;
    }

    /**
     * Used for accessing routes within the SDK
     *
     * Example: gardafen.callRoute( TDRouteDashboard, new Gardafen.OnCompleteListener() {
     *              &Override
     *              public void onSuccess() {
     *                  //do stuff
     *              }
     *              &Override
     *              public void onFailure(int errorCode, String errorString) {
     *                  //do stuff
     *              }
     *          });
     *
     * @param route route to be accessed
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask callRoute(@NonNull final TDRoute route, final OnCompleteListener listener) {
        switch (route) {
            case TDRouteDashboard:
                return dashboard(listener);
            case TDRouteRequestConsult:
                return requestConsult(listener);
            case TDRouteMessageCenter:
                return messageCenter(listener);
            case TDRouteConsultList:
                return consultList(listener);
            case TDRouteMedicalInfo:
                return medicalInfo(listener);
            case TDRouteAccountSettings:
                return accountSettings(listener);
            case TDRouteBackCare:
                return backCare(listener);
            case TDRouteExpertMedicalOpinion:
                return expertMedicalOpinion(listener);
            case TDRouteFindBestDoctor:
                return findBestDoctor(listener);
            case TDRouteSymptomChecker:
                return symptomChecker(listener);
        }

        // This is reached only if route is not one of the handled constants. Every current
        // constant returns a task above.
        return null;
    }

    /**
     * Used for accessing SDK partnered Back Care Tool
     *
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask backCare(OnCompleteListener listener) {
        return runSdkRoute(listener, "backCare", TDRoute.TDRouteBackCare);
    }

    /**
     * Used for accessing SDK partnered Expert Medical Opinion Tool
     *
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask expertMedicalOpinion(OnCompleteListener listener) {
        return runSdkRoute(listener, "expertMedical", TDRoute.TDRouteExpertMedicalOpinion);
    }

    /**
     * Used for accessing SDK partnered Find A Doctor Tool
     *
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask findBestDoctor(OnCompleteListener listener) {
        return runSdkRoute(listener, "findDoctor", TDRoute.TDRouteFindBestDoctor);
    }

    /**
     * Used for accessing the Consult List
     *
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask consultList(final OnCompleteListener listener) {
        return runSdkRoute(listener, "consultList", TDRoute.TDRouteConsultList);
    }

    /**
     * Used for accessing routes within the SDK
     *
     * Example: gardafen.callRoute( TDRouteDashboard, token, new Gardafen.OnCompleteListener() {
     *              &Override
     *              public void onSuccess() {
     *                  //do stuff
     *              }
     *              &Override
     *              public void onFailure(int errorCode, String errorString) {
     *                  //do stuff
     *              }
     *          });
     *
     * @param route route to be accessed
     * @param token login token for registration hand shake
     * @param listener listener for success or failure
     * @return a task controller
     */
    public TDTask callRoute(@NonNull TDRoute route, String token, OnCompleteListener listener) {
        // The token is stored even when it is null, which clears any token still pending.
        this.loginTokenString = token;

        // When not logged in and registration is not possible, the failure is delivered
        // synchronously on the caller's thread, and the route call below still runs.
        if (!isLoggedIn()) {
            if (needsRegistration() && this.loginTokenString != null)
                return registrationWithToken(loginTokenString, route, listener);

            if (listener != null)  //callback if there is one
                listener.onFailure(401, "User not logged in.");
        }

        // Logged-in callers, and the fallthrough above, go through the plain route dispatch, and
        // its task is returned.
        return callRoute(route, listener);
    }

    // currently a no-op
    private void setAlertMessage(TDAlert alert, String title, String message, String firstButtonTitle, String secondButtonTitle, String extra) {
    }

}
