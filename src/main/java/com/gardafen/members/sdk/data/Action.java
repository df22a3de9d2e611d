/*
 * An ActiveAndroid model stored in the "actions" table, describing one action that a field or
 * option can trigger: a type, a value, optional JSON data, the navigation steps to run before and
 * after it, a method and a tracking key. The JSON data and the two step lists each have a column
 * twin (dbData, dbPreNavigation, dbPostNavigation). Only those twins are persisted, because
 * ActiveAndroid stores only fields annotated with @Column. deepCopy re-parents a copy onto a new
 * screen and field. isNetworkAction and shouldTrackAction classify the action by its type and
 * tracking key.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.data.geofencing.Notification;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "actions")
public final class Action extends Model {
    public static final String TDActionNavForwardActionField = "TDActionNavForwardActionField";
    public static final String TDActionNavPushViewController = "TDActionNavPushViewController";
    public static final String TDActionNavCloseModalScreen = "TDActionNavCloseModalScreen";
    public static final String TDActionNavDismissDialog = "TDActionNavDismissDialog";
    public static final String TDActionNavDismissDialogAsync = "TDActionNavDismissDialogAsync";
    public static final String TDActionNavGetGeolocation = "TDActionNavGetGeolocation";
    public static final String TDActionNavShowHUD = "TDActionNavShowHUD";
    public static final String TDActionNavForwardUrlRequestParams = "TDActionNavForwardUrlRequestParams";
    public static final String TDActionNavShowPlaceholderBubble = "TDActionNavShowPlaceholderBubble";
    public static final String TDActionNavActivateSuggestionChip = "TDActionNavActivateSuggestionChip";
    public static final String TDActionNavHighlightSuggestionChip = "TDActionNavHighlightSuggestionChip";

    public static final String URL_REQUEST_DATA_KEY = "url_request_data";
    public static final String TYPE_KEY = "type";
    public static final String VALUE_KEY = "value";

    /**
     * Stored form of the JSON data; nothing in this class converts it to or from data.
     */
    @Column(name = "data")
    public byte[] dbData;

    @Column(name = "type")
    public String type;

    @Column(name = "value")
    public String value;

    public JSONObject data;
    /**
     * In-memory step list, not persisted; dbPreNavigation below is its stored twin and starts as
     * "" rather than null.
     */
    public ArrayList<String> preNavigation = new ArrayList<>();
    @Column(name = "preNavigation")
    public String dbPreNavigation = "";

    public ArrayList<String> postNavigation = new ArrayList<>();

    @Column(name = "postNavigation")
    public String dbPostNavigation = "";

    @Column(name = "method")
    public String method;

    @Column(name = "trackingKey")
    public String trackingKey;

    /**
     * Screen, field and notification are model references, which ActiveAndroid stores as the
     * referenced row's id.
     */
    @Column(name = "screen")
    public Screen screen;

    @Column(name = "field")
    public Field field;

    @Column(name = "notification")
    public Notification notification;

    @Column(name = "needsValidation")
    public boolean needsValidation;

    @Override
    public String toString() {
        return "Action{" +
                "type='" + type + '\'' +
                ", value='" + value + '\'' +
                ", data='" + data + '\'' +
                '}';
    }

    /**
     * Only the types "url" and "alert_url" count; a null type throws NullPointerException because
     * equals is called on type.
     */
    public boolean isNetworkAction() {
        return type.equals("url") || type.equals("alert_url");
    }

    /**
     * Builds a new, unsaved Action. The parameter field shadows the member of the same name. The
     * db twins are not copied, so the copy has null dbData and empty dbPreNavigation and
     * dbPostNavigation until they are filled again.
     */
    public Action deepCopy(Screen newScreen, Field field) {
        var newAction = new Action();
        if (data != null) {
            try {
                // Serialising and re-parsing gives the copy its own JSONObject, so edits to it
                // don't reach the original; if parsing throws, the copy's data stays null.
                newAction.data = new JSONObject(data.toString());
            } catch (JSONException e) {
                // can't happen
            }
        }
        newAction.needsValidation = needsValidation;
        newAction.type = type;
        newAction.value = value;
        // New lists holding the same strings, so adding steps to the copy leaves the original's
        // lists unchanged.
        newAction.preNavigation = new ArrayList<>(preNavigation);
        newAction.postNavigation = new ArrayList<>(postNavigation);
        newAction.trackingKey = trackingKey;
        newAction.method = method;
        newAction.field = field;
        newAction.screen = newScreen;
        // The notification is shared by reference, not copied.
        newAction.notification = this.notification;
        return newAction;
    }

    /**
     * Tracking needs a key with at least one character; both null and "" return false.
     */
    public boolean shouldTrackAction() {
        return trackingKey != null && !trackingKey.isEmpty();
    }
}
