/*
 * Parses a server JSON reply into typed parts: fields, screens, actions, hidden fields, errors and
 * the response_data block with authentication, member and pharmacy table data. The constructor
 * runs these parsers in a fixed order and also acts on what it reads: it caches the received
 * screens, may save credentials, and, given a MainActivity, posts menu handling and updates the
 * unread message count. A null JSON object leaves empty lists and null fields, so every has method
 * reports nothing. Callers use the has methods to check which parts arrived.
 */
package com.gardafen.members.sdk.api;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.ScreenParser;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class URLResponse {

    public JSONObject responseJSON;
    public ArrayList<Screen> responseScreens;
    public ArrayList<Field> responseFields;
    public JSONObject responseHiddenFields;
    public ArrayList<Error> responseErrors;
    public JSONObject responseAuthentication;
    public JSONObject responseMember; //member or primary_member
    public ArrayList<Action> responseActions;
    /**
     * Read from show_screens and false when absent; shouldShowScreens also needs at least one
     * parsed screen.
     */
    public boolean showScreens;
    public JSONObject responseData;
    public String url;
    private int responseCode;
    /**
     * Starts as a reference to null, so get() returns null until the field is replaced.
     */
    public SoftReference sender;
    /**
     * Stays null when the JSON is null, since the constructor returns before assigning it.
     */
    @Nullable private Context activity;
    /**
     * Holds the pharmacies array from response_data, or null when the block or the key is missing.
     */
    public JSONArray responseTableData;
    public Pharmacy selectedPharmacy;

    public URLResponse(@Nullable Context activity, JSONObject jsonObject) {

        this.responseScreens = new ArrayList<>();
        this.responseFields = new ArrayList<>();
        this.responseErrors = new ArrayList<>();
        this.responseActions = new ArrayList<>();
        this.sender = new SoftReference<>(null);

        // The lists are created before this check so the has methods work on an empty response
        // instead of failing on null lists.
        if (jsonObject == null) {
            return;
        }

        // The activity has to be set before the handlers run, because handleScreens reads it for
        // the build version and for the menu callback.
        this.activity = activity;
        this.responseJSON = jsonObject;

        handleFields();
        handleScreens();
        handleActions();
        responseHiddenFields = jsonObject.optJSONObject("hidden_fields");
        handleErrors(jsonObject);
        // Runs after the screen and field parsers and sets responseData, which the unread message
        // check below depends on.
        handleData(activity, jsonObject);

        if (responseData != null) {

            if (responseData.has("unviewed_messages")) {

                if (activity instanceof MainActivity) {
                    // The indicator is updated only for a MainActivity, and a value that cannot be
                    // read as a number counts as 0.
                    int unviewedMessages = responseData.optInt("unviewed_messages", 0);
                    ((MainActivity) activity).mcIndicatorsHelper.updateUnreadMessages(unviewedMessages);
                }
            }
        }

        showScreens = jsonObject.optBoolean("show_screens");
    }

    @Override
    public String toString() {
        return "URLResponse{" +
                "responseJSON=" + responseJSON +
                '}';
    }

    private void handleActions() {

        // Entries that are not JSON objects are skipped, and each parsed action is added in array
        // order.
        JSONArray actions = responseJSON.optJSONArray("actions");

        if (actions == null) {
            return;
        }

        for (int i = 0; i < actions.length(); i++) {

            JSONObject actionObject = actions.optJSONObject(i);

            if (actionObject != null) {
                Action action = ScreenParser.parseAction(actionObject);
                responseActions.add(action);
            }
        }
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    private void handleData(@Nullable Context activity, JSONObject jsonObject) {

        responseData = jsonObject.optJSONObject("response_data");

        if (responseData == null) {
            return;
        }

        // Authentication is kept only when handleAuthErrors finds no error, so credentials are
        // saved only for an error-free auth block.
        handleAuthErrors(activity, responseData.optJSONObject("authentication"));

        if (responseAuthentication != null) {
            ApiInstance.gardafenAPI.saveCredential(responseAuthentication);
        }

        responseMember = responseData.optJSONObject("member");

        // When the primary_member key is present it replaces member, and if its value is not an
        // object responseMember becomes null.
        if (responseData.has("primary_member")) {
            responseMember = responseData.optJSONObject("primary_member");
        }

        responseTableData = responseData.optJSONArray("pharmacies");
    }

    private void handleAuthErrors(Context activity, JSONObject authDataObject) {

        if (authDataObject == null) {
            return;
        }

        final Pair<Integer, String> result = GardafenAPI.handleResponse(authDataObject);

        // A result code of -1 means no auth error; any other code shows the message on the UI
        // thread and keeps credentials unsaved. Without an ActivityBase, the message is not shown
        // but credentials still stay unsaved.
        if (result.first != -1) {

            if (activity instanceof ActivityBase) {
                final ActivityBase activityBase = (ActivityBase) activity;

                activityBase.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activityBase.showError(result.second);
                    }
                });
            }

        } else {
            responseAuthentication = authDataObject;
        }
    }

    private void handleErrors(JSONObject jsonObject) {

        JSONArray errors = jsonObject.optJSONArray("errors");

        if (errors == null) {
            return;
        }

        for (int i = 0; i < errors.length(); i++) {

            String error = errors.optString(i);

            if (error == null) {
                continue;
            }

            // Every string from the errors array gets the same code 4000, so callers can tell
            // these errors apart only by their message.
            this.responseErrors.add(new Error(4000, error));
        }
    }

    private void handleFields() {

        JSONArray fields = this.responseJSON.optJSONArray("fields");

        // A missing or empty array skips parsing and leaves responseFields empty.
        if (fields == null || fields.length() == 0) {
            return;
        }

        ScreenParser.parseFields(this.responseFields, fields, false,
            null, null);
    }

    private void handleScreens() {

        JSONArray screens = responseJSON.optJSONArray("screens");

        if (screens == null) {
            return;
        }

        for (int i = 0; i < screens.length(); i++) {

            JSONObject screenObject = screens.optJSONObject(i);

            Screen screen = null;

            if (screenObject != null) {
                // The build version code comes from an ActivityBase, or an empty string for any
                // other context, and Misc.parseInt turns it into the int the parser takes.
                screen = ScreenParser.parseScreenJson(screenObject, null,
                    Misc.parseInt((activity instanceof ActivityBase)
                        ? ((ActivityBase) activity).getBuildVersionCode() : ""));
            }

            // Screens that are not objects or that the parser returns as null are neither logged
            // nor added.
            if (screen != null) {

                String actionMessage = screen.action != null
                    ? " action: " + screen.action.type + " : " + screen.action.value
                    : "[no screen action]";

                Logger.TDLogI(this, " received screen: " +
                    screen.name + " | " + screen.identifier + " | " +
                    screen.osController + " | " + actionMessage + " | " + screen.hashCode);

                responseScreens.add(screen);
            }
        }

        // cache the received screens
        ApiInstance.data.saveScreens(responseScreens);

        // Menu handling is posted to the activity's handler instead of being called here, so it
        // runs later on that handler's thread and receives this response object.
        if (activity instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) activity;
            mainActivity.getHandler().post(() -> mainActivity.handleMenuScreen(URLResponse.this));
        }
    }

    /**
     * Only the top-level errors array feeds this; an auth error inside response_data is shown to
     * the user but is not counted here.
     */
    public boolean hasError() {
        return this.responseErrors.size() > 0;
    }

    public boolean hasScreens() { return this.responseScreens.size() > 0;}

    public boolean hasFields() {
        return this.responseFields.size() > 0;
    }

    public boolean shouldShowScreens() {
        return this.showScreens && hasScreens();
    }

    public boolean hasHiddenFields() {
        return this.responseHiddenFields != null;
    }

    public boolean hasAuthentication() {
        return this.responseAuthentication != null;
    }

    public boolean hasMember() {
        return this.responseMember != null;
    }

    public boolean hasActions() {
        return this.responseActions.size() > 0;
    }

    public boolean hasData() {
        return false;
    }
}
