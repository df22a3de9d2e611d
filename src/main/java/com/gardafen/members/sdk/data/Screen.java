/*
 * Describes one screen as an ActiveAndroid model stored in the "screens" table. Scalar columns are
 * persisted, while the in-memory lists of fields, conditionals, dialogs, layouts and child screens
 * are paired with db* accessors that read related rows by foreign-key column. The two static
 * loaders look a screen up through ApiInstance.data, pick the view controller registered under its
 * osController, and attach the screen to it. loadScreenByIdentifier first deep-copies the screen
 * so that per-request data can be merged into it without touching the cached one. deepCopy
 * rebuilds the whole tree and points every copied child at its new owner.
 */
package com.gardafen.members.sdk.data;

import androidx.annotation.NonNull;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.extensions.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "screens")
final public class Screen extends Model {
    static public final String TDScreenOptionIncludeAppEntryParams = "TDScreenOptionIncludeAppEntryParams";
    static public final String TDScreenOptionRequestReview = "TDScreenOptionRequestReview";
    static public final String TDScreenOptionHideProgressBar = "TDScreenOptionHideProgressBar";
    static public final String TDScreenOptionNoMasking = "TDScreenOptionNoMasking";
    static public final String TDScreenOptionNavBarOverlay = "TDScreenOptionNavBarOverlay";
    static public final String TDScreenOptionPullToRefresh = "TDScreenOptionPullToRefresh";
    static public final String TDScreenOptionIgnoreScreenLayout = "TDScreenOptionIgnoreScreenLayout";
    static public final String TDScreenOptionHideTitle = "TDScreenOptionHideTitle";
    static public final String TDScreenOptionNoBar = "TDScreenOptionNoBar";
    static public final String TDScreenOptionKinsaAvailability = "TDScreenOptionKinsaAvailability";
    static public final String TDScreenOptionClearSavedFieldValues = "TDScreenOptionClearSavedFieldValues";
    static public final String TDScreenOptionSaveFieldValues = "TDScreenOptionSaveFieldValues";
    static public final String TDScreenOptionIsCard = "TDScreenOptionIsCard";
    static public final String TDScreenOptionWhiteFooter = "TDScreenOptionWhiteFooter";
    static public final String TDScreenOptionWaitForRefresh = "TDScreenOptionWaitForRefresh";
    static public final String TDScreenOptionAutoRefresh = "TDScreenOptionAutoRefresh";
    static public final String TDScreenOptionSuppressPhotoOptions = "TDScreenOptionSuppressPhotoOptions";
    static public final String TDScreenOptionFAB = "TDScreenOptionFAB";
    static public final String TDScreenOptionIsHome = "TDScreenOptionIsHome";
    static public final String TDScreenOptionIsAppEntry = "TDScreenOptionIsAppEntry";
    static public final String TDScreenOptionForceModalScreen = "TDScreenOptionForceModalScreen";
    static public final String TDScreenOptionTrackAction = "TDScreenOptionTrackAction";
    static public final String TDScreenOptionNavBarType2 = "TDScreenOptionNavBarType2";
    static public final String TDScreenOptionHideNavBarContent = "TDScreenOptionHideNavBarContent";
    static public final String TDScreenOptionNavBarDivider = "TDScreenOptionNavBarDivider";
    static public final String TDScreenOptionHasSensitiveData = "TDScreenOptionHasSensitiveData";
    static public final String TDScreenOptionDismissDialogOnTransition = "TDScreenOptionDismissDialogOnTransition";
    static public final String TDScreenOptionNavBarLogo = "TDScreenOptionNavBarLogo";
    static public final String TDScreenOptionDontSendParams = "TDScreenOptionDontSendParams";
    static public final String TDScreenOptionShowDefaultDialog = "TDScreenOptionShowDefaultDialog";
    static public final String TDScreenOptionRefreshScrollToTop = "TDScreenOptionRefreshScrollToTop";
    static public final String TDScreenOptionDispatchAnalyticsData = "TDScreenOptionDispatchAnalyticsData";
    static public final String TDScreenOptionDropFromBackstack = "TDScreenOptionDropFromBackstack";
    static public final String TDScreenOptionActionDismiss = "TDScreenOptionActionDismiss";
    static public final String TDScreenOptionDisableBackGesture = "TDScreenOptionDisableBackGesture";
    static public final String TDScreenOptionStartNewFlow = "TDScreenOptionStartNewFlow";
    static public final String TDScreenOptionShowFilePicker = "TDScreenOptionShowFilePicker";

    /**
     * Key in data under which loadScreenByIdentifier stores or merges the JSONObject it receives.
     */
    static public final String SCREEN_DATA_KEY = "screen_data";

    @Column(name = "name")
    public String name;
    @Column(name = "osController")
    public String osController;
    @Column(name = "identifier")
    public String identifier;
    @Column(name = "backgroundColor")
    @NonNull
    public String backgroundColor = "";
    @Column(name = "backgroundImage")
    @NonNull
    public String backgroundImage = "";
    @Column(name = "title")
    @NonNull
    public String title = "";
    @Column(name = "barColor")
    public String barColor;
    @Column(name = "saveScreen")
    public boolean saveScreen;
    @Column(name = "progress")
    public int progress;
    @Column(name = "action")
    public Action action;

    public HashMap<String, Object> data = new HashMap<>();
    public List<Field> fields = new ArrayList<>();
    public List<Field> footerFields = new ArrayList<>();
    public List<Field> hiddenFields = new ArrayList<>();
    public List<Conditional> conditionals = new ArrayList<>();
    public List<TDDialog> dialogs = new ArrayList<>();
    public List<ScreenLayout> screenLayouts = new ArrayList<>();
    public ArrayList<String> params = new ArrayList<>();

    @Column(name = "parentScreen")
    public Screen parentScreen;
    public List<Screen> childScreens = new ArrayList<>();

    public Object delegate;
    public Object modalDelegate;

    @Column(name = "appVersion")
    public int appVersion;
    @Column(name = "timestamp")
    public long timestamp;
    /**
     * A plain stored column, unrelated to Object.hashCode(); deepCopy carries its value over to
     * the copy.
     */
    @Column(name = "hashCode")
    public int hashCode;

    @Column(name = "params")
    public String dbParams = "";

    @Column(name = "data")
    public byte[] dbData;

    /**
     * getMany returns rows of the given class whose named column references this screen. Main,
     * footer and hidden fields share the Field table but use three different foreign-key columns.
     */
    public List<Field> dbFields() {
        return getMany(Field.class, "screen");
    }

    public List<Field> dbFooterFields() {
        return getMany(Field.class, "screenFooter");
    }

    public List<Field> dbHiddenFields() {
        return getMany(Field.class, "screenHiddenFields");
    }

    public List<Conditional> dbConditionals() {
        return getMany(Conditional.class, "screen");
    }

    public List<TDDialog> dbDialogs() {
        return getMany(TDDialog.class, "screen");
    }

    public List<ScreenLayout> dbScreenLayouts() {
        return getMany(ScreenLayout.class, "screen");
    }

    /**
     * Child screens are the Screen rows whose parentScreen column points back at this one.
     */
    public List<Screen> dbChildScreens() {
        return getMany(Screen.class, "parentScreen");
    }

    @Override
    public String toString() {
        // Only some members are included; hidden fields, conditionals, dialogs and data are left
        // out.
        return "Screen{" +
                "name='" + name + '\'' +
                ", osController='" + osController + '\'' +
                ", title='" + title + '\'' +
                ", action=" + action +
                ", fields=" + fields +
                ", footerFields=" + footerFields +
                '}';
    }

    /**
     * Returns null when no screen has that name. The controller instance in
     * context.viewControllers is reused, and it is handed the cached screen itself, not a copy.
     */
    static public BaseViewController loadScreenByName(ActivityBase context, String name) {
        Screen screen = ApiInstance.data.getScreenByName(name);
        if (screen == null) {
            return null;
        }

        BaseViewController viewController = context.viewControllers.get(screen.osController);
        viewController.screenData = screen;

        return viewController;
    }

    /**
     * Request and response overwrite the controller's values only when non-null, so a null
     * argument keeps whatever the reused controller already held. When screenData is null, the
     * controller gets the cached screen unchanged.
     */
    static public BaseViewController loadScreenByIdentifier(ActivityBase context, String identifier, URLRequest urlRequest, URLResponse urlResponse, JSONObject screenData) {
        Screen screen = ApiInstance.data.getScreenByIdentifier(identifier);
        if (screen == null) {
            return null;
        }

        BaseViewController viewController = context.viewControllers.get(screen.osController);

        if (urlRequest != null) {
            viewController.urlRequest = urlRequest;
        }

        if (urlResponse != null) {
            viewController.urlResponse = urlResponse;
        }

        if (screenData != null) {
            // The incoming data goes on a copy of the screen, deep-merged into a copy of an
            // existing JSONObject under screen_data, so the cached screen stays as it was; a
            // non-JSONObject value under that key makes the incoming data be dropped.
            screen = screen.deepCopy(screen.parentScreen);
            if (screen.data.containsKey(SCREEN_DATA_KEY)) {
                if (screen.data.get(SCREEN_DATA_KEY) instanceof JSONObject) {
                    JSONObject screenDataObject = JSONUtils.copy((JSONObject) screen.data.get(SCREEN_DATA_KEY));
                    screen.data.put(SCREEN_DATA_KEY, JSONUtils.deepMerge(screenDataObject, screenData));
                }
            } else {
                // When the key is absent, the caller's JSONObject itself is stored rather than a
                // copy of it.
                screen.data.put(SCREEN_DATA_KEY, screenData);
            }

            // Entries under this key are added to the controller's request parameters. For
            // example, {"url_request_data":{"page":2}} puts "page" → 2 into urlRequest.params, and
            // putAll overwrites any existing "page".
            String requestDataKey = "url_request_data";

            if (screenData.has(requestDataKey)) {
                String requestDataKeyValue = String.valueOf(screenData.opt(requestDataKey));
                Logger.TDLogI(Screen.class, " loadScreenByIdentifier, " + requestDataKey + ": " + requestDataKeyValue);
                try {
                    // optJSONObject gives null when the value is not a JSONObject; a parse failure
                    // in JSON.toMap is only logged, and screen loading continues.
                    HashMap<String, Object> extraData = JSON.toMap(screenData.optJSONObject(requestDataKey));
                    viewController.urlRequest.params.putAll(extraData);
                } catch (JSONException e) {
                    String errorMessage = e.getMessage();
                    Logger.TDLogE(Screen.class, " loadScreenByIdentifier, " + "error processing " + requestDataKey + ": " + errorMessage);
                }
            }
        }

        // This is the merged copy when screenData was given, otherwise the cached screen.
        viewController.screenData = screen;

        return viewController;
    }

    /**
     * Searches main fields first, then footer fields, and returns the first whose name is equal.
     * Hidden fields are not searched, and null is returned when nothing matches.
     */
    public Field fieldForFieldName(String fieldName) {
        Field aField = null;

        for (Field field : fields) {
            if (field.name.equals(fieldName)) {
                aField = field;
                break;
            }
        }

        if (aField == null) {
            for (Field field : footerFields) {
                if (field.name.equals(fieldName)) {
                    aField = field;
                    break;
                }
            }
        }

        return aField;
    }

    /**
     * Builds an unsaved Screen whose nested objects are rebuilt with the new screen as their
     * owner, so changes to the copy's fields, actions or dialogs do not reach the original.
     * dbParams, dbData, delegate and modalDelegate are not assigned, so they keep their defaults
     * of "", null, null and null.
     */
    public Screen deepCopy(Screen parentScreen) {
        Screen newScreen = new Screen();

        newScreen.backgroundColor = backgroundColor;
        newScreen.backgroundImage = backgroundImage;
        newScreen.barColor = barColor;

        // A shallow map copy: the keys are new but the values are shared. That is why
        // loadScreenByIdentifier copies the screen_data JSONObject before merging into it.
        newScreen.data = new HashMap<>(data);

        newScreen.identifier = identifier;
        newScreen.name = name;
        newScreen.osController = osController;
        newScreen.progress = progress;
        newScreen.saveScreen = saveScreen;
        newScreen.title = title;

        newScreen.action = action != null ? action.deepCopy(newScreen, null) : null;

        for (Field f : fields) {
            // The owner goes in the argument slot that matches the list kind: second for main
            // fields, third for footer fields (below) and fourth for hidden fields, with the new
            // list passed first.
            newScreen.fields.add(f.deepCopy(newScreen.fields, newScreen, null, null, null));
        }

        for (Field f : footerFields) {
            newScreen.footerFields.add(f.deepCopy(newScreen.footerFields, null, newScreen, null, null));
        }

        for (Field f : hiddenFields) {
            newScreen.hiddenFields.add(f.deepCopy(newScreen.hiddenFields, null, null, newScreen, null));
        }

        for (Conditional c : conditionals) {
            newScreen.conditionals.add(c.deepCopy(newScreen));
        }

        for (TDDialog d : dialogs) {
            newScreen.dialogs.add(d.deepCopy(newScreen));
        }

        newScreen.params = new ArrayList<>(params);

        // Recursive; each child is copied with the new screen as its parent, so the whole subtree
        // is rebuilt.
        for (Screen s : childScreens) {
            newScreen.childScreens.add(s.deepCopy(newScreen));
        }

        for (ScreenLayout layout : screenLayouts) {
            newScreen.screenLayouts.add(layout.deepCopy(newScreen));
        }

        // Taken from the argument, so copied children point at their copied parent.
        // loadScreenByIdentifier passes the original's parentScreen for the top-level copy.
        newScreen.parentScreen = parentScreen;

        newScreen.hashCode = hashCode;
        newScreen.appVersion = appVersion;
        newScreen.timestamp = timestamp;

        return newScreen;
    }
}
