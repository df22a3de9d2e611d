/*
 * Builds a one-view screen, configures the SDK singleton from system properties and sends its
 * error, tracking and geofence listeners to a shared report method. It then dispatches on the
 * -Dcall name to exactly one SDK entry point. Three completion listeners (plain, JSON object and
 * JSON array) report the call name with either the result or the failure code and message. Names
 * the switch does not list are turned into a TDRoute constant name and passed to callRoute. The
 * status view is created before anything can call report, because report writes to it.
 */
package com.gardafen.members.sdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.gardafen.members.sdk.DbData;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.utils.DeepLinkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Example host app: one screen that starts the SDK as an integrating app does. -Dbackend names the
 * base URL (default http://127.0.0.1:8080), -Dcall the SDK call (default dashboard): any TDRoute
 * (dashboard, requestConsult, consultList, messageCenter, medicalInfo, accountSettings, backCare,
 * symptomChecker ...) goes through callRoute; the others are listed in the switch below (appMode: screens kept
 * in the database, MainActivity starts at the local login screen). What the
 * listeners report is shown here and printed with "[host]".
 */
public class HostActivity extends Activity {
    /**
     * Shows only the latest report: each call of report replaces the previous text.
     */
    private TextView status;

    @Override protected void onCreate(Bundle b) {
        // The theme is set before super.onCreate and before the content view exists, so the window
        // is built with it.
        setTheme(android.R.style.Theme_Material_Light_NoActionBar);
        super.onCreate(b);
        status = new TextView(this);
        status.setPadding(32, 32, 32, 32);
        setContentView(status);
        // Read once here and captured by the listeners below, so every result is labelled with
        // this name.
        String call = System.getProperty("call", "dashboard");
        report("calling " + call);

        // A host app's merged manifest starts WorkManager through androidx.startup; Robolectric runs no providers
        if (!WorkManager.isInitialized()) WorkManager.initialize(this, new Configuration.Builder().build());
        // The local database is set up only for appMode, and before the SDK instance is obtained.
        if (call.equals("appMode")) DbData.initDb(this);
        Gardafen sdk = Gardafen.getInstance(this);
        // Set before any listener is added or call is made, so every request below uses this key
        // and base URL.
        sdk.setTestApiKey("test-key-123", System.getProperty("backend", "http://127.0.0.1:8080"));
        sdk.setOnErrorEventListener((error, fatal) -> report((fatal ? "fatal error: " : "error: ") + error));
        sdk.setOnTrackingEventListener(body -> report("tracking: " + body));
        // -Dlink: the host was opened by a link; the home screen opens its action when it starts
        if (!System.getProperty("link", "").isEmpty()) DeepLinkUtils.setDeepLinkParams(System.getProperty("link"));
        // Unlike the other listeners, this one posts to the UI thread, because report writes to
        // the TextView.
        sdk.setOnGeofenceEventListener(body -> runOnUiThread(() -> report("geofence: " + body)));  // on the service's thread
        // Shared by all calls that report only success or failure; the login case also reuses it
        // for the dashboard it opens after logging in.
        Gardafen.OnCompleteListener done = new Gardafen.OnCompleteListener() {
            @Override public void onSuccess() { report(call + " succeeded"); }
            @Override public void onFailure(int code, String error) { report(call + " failed: " + code + " " + error); }
        };
        Gardafen.OnCompleteWithJSONObjectListener object = new Gardafen.OnCompleteWithJSONObjectListener() {
            @Override public void onSuccess(JSONObject result) { report(call + ": " + result); }
            @Override public void onFailure(int code, String error) { report(call + " failed: " + code + " " + error); }
        };
        Gardafen.OnCompleteWithJSONArrayListener array = new Gardafen.OnCompleteWithJSONArrayListener() {
            @Override public void onSuccess(JSONArray result) { report(call + ": " + result); }
            @Override public void onFailure(int code, String error) { report(call + " failed: " + code + " " + error); }
        };
        // Each case makes one SDK call. The exceptions are login, which chains dashboard on
        // success, and logout, which reports the login state straight after.
        switch (call) {
            case "appMode": startActivity(new Intent(this, MainActivity.class)); break;
            case "login": sdk.loginWithToken("sso-token-1001", new Gardafen.OnCompleteListener() {
                    @Override public void onSuccess() { report("logged in: " + Gardafen.isLoggedIn()); sdk.dashboard(done); }
                    @Override public void onFailure(int code, String error) { report("login failed: " + code + " " + error); }
                }); break;
            case "registrationWithToken": sdk.registrationWithToken("sso-token-1001", done); break;
            case "imageUpload": sdk.imageUpload(done); break;
            case "startVideo": sdk.startVideo(42, done); break;
            case "consultDetails": sdk.consultDetails("41", done); break;
            case "completeAssessment": sdk.completeAssessment("41", done); break;
            case "messageRoomDetails": sdk.messageRoomDetails("12", done); break;
            case "message": sdk.message(new JSONObject(java.util.Map.of("consultation_id", 41)), done); break;
            case "cancelConsult": sdk.cancelConsult("42", done); break;
            case "rescheduleConsult": sdk.rescheduleConsult("42", done); break;
            case "getConsults": sdk.getConsults(array); break;
            case "getMessages": sdk.getMessages(array); break;
            case "getMessageRooms": sdk.getMessageRooms(1, 20, object); break;
            case "getLivongoSSOUrl": sdk.getLivongoSSOUrl(object); break;
            case "tokenRefresh": sdk.tokenRefresh(); break;
            case "logout": sdk.logout(); report("logged in: " + Gardafen.isLoggedIn()); break;
            default:
                // Turns a short name into a constant name: "requestConsult" becomes
                // "TDRouteRequestConsult", and a name already starting with TDRoute is kept. An
                // empty call makes charAt(0) throw, and valueOf throws for a name with no matching
                // constant.
                String route = call.startsWith("TDRoute") ? call : "TDRoute" + Character.toUpperCase(call.charAt(0)) + call.substring(1);
                sdk.callRoute(Gardafen.TDRoute.valueOf(route), done);
        }
    }

    /**
     * Must run on the UI thread because it sets the view's text; the geofence listener is the only
     * one that has to post to get there.
     */
    private void report(String text) {
        System.out.println("[host] " + text);
        status.setText("Host app: " + text);
    }
}
