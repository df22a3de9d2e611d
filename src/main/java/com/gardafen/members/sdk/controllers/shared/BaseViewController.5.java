package com.gardafen.members.sdk.controllers.shared;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import com.google.android.gms.common.util.CollectionUtils;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.controllers.MapViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.data.TDDialogKt;
import com.gardafen.members.sdk.utils.AnalyticsEventType;
import com.gardafen.members.sdk.utils.ChatPollingService;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils;
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider;
import com.gardafen.members.sdk.utils.vchelper.PreNavigationHandler;
import com.gardafen.members.sdk.utils.vchelper.ScreenFieldsValidator;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.spinner.SwipeRefreshActions;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseViewController implements TouchEvent.TouchEventHandler, IFieldControllerActions, IVCDataProvider {
    public MainActivity mainAct;
    public Screen screenData;
    public ActivityBase activity;
    public URLRequest urlRequest = new URLRequest();
    public NavigationController navigationController;
    public LinkedHashMap<String, View> fields = new LinkedHashMap<>();
    public DrawableLinearLayout screenItemsContainer;
    public SwipeRefreshActions swipeRefresh;
    public ScreenScrollView rootScrollView;
    @NonNull
    private final ScreenFieldsValidator screenFieldsValidator = new ScreenFieldsValidator(this);
    @NonNull
    private final PreNavigationHandler preNavigationHandler = new PreNavigationHandler(this);

    /**
     * Dismisses the current dialog, then either shows the action's validation dialog
     * (when the action needs validation) or opens the action's url in a browser.
     */
    private void openUrlAction(final Action action, final BaseViewController vc) {

        // The url or validation dialog is handled only after the current dialog is dismissed, so
        // they do not overlap.
        mainAct.dismissDialog(new Function0<Unit>() {
            @Override
            public Unit invoke() {

                // When validation is needed the url is not opened here; the dialog found by the
                // "validationDialog" name takes over.
                if (action.needsValidation && action.data != null) {
                    String dialogName = action.data.optString("validationDialog");

                    TDDialog dialog = TDDialogKt.dialogByName(screenData, dialogName);

                    if (dialog != null) {
                        mainAct.showDialog(vc, dialog);
                    } else {
                        Logger.TDLogE(this, "openUrlAction error: validation dialog not found for name: " + dialogName);
                    }
                    return null;
                }

                launchBrowserIntent(action.value);

                return null;
            }
        });
    }

    private void launchBrowserIntent(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            Logger.TDLogE(this, "launchBrowserIntent error: " + e.getMessage());
        }
    }

    private void trackEventAction(Action action) {
        if (ApiInstance.activityHelper != null) {
            ApiInstance.activityHelper.trackEvent(action.value, "N/A", "N/A", true);
        }
    }

    /**
     * Collects the stored data of the screen's fields into the request params
     * and submits them with a "url" action.
     */
    private void submitFieldsStoredData(Action action) {

        // Only children that implement FieldValueHandler and have a field with "stored_data"
        // contribute, in child order.
        ArrayList<Object> dataArray = new ArrayList<>();
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View view = screenItemsContainer.getChildAt(i);
            if (view instanceof FieldValueHandler) {
                Field field = ((FieldValueHandler) view).getField();
                if (field != null) {
                    Object dataItem = Misc.fieldDataObject(field, "stored_data");
                    if (dataItem != null) {
                        dataArray.add(dataItem);
                    }
                }
            }
        }

        // The list rides on the shared urlRequest params, so the "url" action created below
        // submits it.
        urlRequest.params.put("fields_stored_data", dataArray);

        Action newAction = new Action();
        newAction.type = "url";
        newAction.value = action.value;
        // A null field is passed because the new action is not tied to any screen field.
        handleAction(newAction, null);
    }

    protected void stopChatPollingService() {
        Intent intent = new Intent(mainAct, ChatPollingService.class);
        mainAct.stopService(intent);
    }

    protected void startChatPollingService(JSONObject object) {
        Intent intent = new Intent(mainAct, ChatPollingService.class);
        intent.putExtra(ChatPollingService.INTENT_CHAT_POLLING_SERVICE, object.toString());
        mainAct.startService(intent);
        if (this instanceof ChatViewController) {
            // The static reference lets the service reach the chat screen; it is set only when
            // this controller is a ChatViewController.
            ChatPollingService.chatViewController = (ChatViewController) this;
        }
    }

    private void launchEmailIntent(Action action) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));

        if (action.value != null) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{action.value});
        }

        if (action.data != null) {
            try {
                if (action.data.has("title")) {
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, action.data.getString("title"));
                }

                if (action.data.has("body")) {
                    emailIntent.putExtra(Intent.EXTRA_TEXT, action.data.getString("body"));
                }

            } catch (JSONException e) {
                Logger.TDLogE(this, " failed to parse email info from action: " + action.data.toString());
            } finally {
                // resolveActivity guards against a device with no mail app, where startActivity
                // would throw.
                if (emailIntent.resolveActivity(mainAct.getPackageManager()) != null) {
                    mainAct.startActivity(emailIntent);
                }
            }
        } else if (emailIntent.resolveActivity(mainAct.getPackageManager()) != null) {
            mainAct.startActivity(emailIntent);
        }
    }

    /**
     * Delegates the pre-navigation handling of the action to the PreNavigationHandler.
     */
    private boolean handlePreNavigation(Action action, BaseViewController vc, Runnable defaultContinuationCode) {
        return preNavigationHandler.handlePreNavigation(action, vc, defaultContinuationCode);
    }

    /**
     * Determines whether this view controller is the modal screen presented by the parent navigation controller.
     */
    private boolean isModalScreen() {
        if (navigationController.getParentNavController() == null) return false;

        if (!navigationController.getParentNavController().showingModalScreen()) return false;

        return navigationController.getParentNavController().presentedViewController == this;
    }

    /**
     * Returns this controller, unless this controller is modal or the action closes the modal screen
     * and a parent navigation controller exists; then the parent's top controller is used for the completion.
     */
    private BaseViewController getCompletionController(Action action) {
        // This controller completes the action unless it is the modal screen or the action closes
        // the modal screen; then the parent's top controller is used, but only when a parent
        // exists.
        return (!isModalScreen() && !action.preNavigation.contains("TDActionNavCloseModalScreen")) || navigationController.getParentNavController() == null ?
                this : navigationController.getParentNavController().getTopController();
    }

    /**
     * Parses the multi-line address in the action value and shows it on the map screen.
     */
    private void openMapAction(Action action) {
        if (action == null || action.value == null) return;
        // The map needs Google Maps installed and a geo api key; otherwise an error is shown and
        // nothing opens.
        if (!this.isGoogleMapsInstalled() || !Misc.doesHaveGoogleMaps() || !Misc.doesHaveGeoApiKey(activity)) {
            mainAct.showError(ApiInstance.activityHelper.getLocalizedString("Google Maps Not Found."));
            return;
        }
        // The value is split into lines: 3 lines are name, office and city/state/zip; 2 lines are
        // office and city/state/zip; 1 line is only city/state/zip.
        StringTokenizer multiTokenizer = new StringTokenizer(action.value, "\n");
        ApiInstance.activityHelper.logEvent(AnalyticsEventType.ACTION, "Open map action [" + action.value + "]");
        try {
            if (multiTokenizer.countTokens() > 0) {
                String doctorName = "";
                String officeString = "";

                // countTokens counts the tokens still left, so each check below sees the count
                // after the earlier nextToken calls.
                if (multiTokenizer.countTokens() == 3) {
                    doctorName = multiTokenizer.nextToken();
                }

                if (multiTokenizer.countTokens() > 1) {
                    officeString = multiTokenizer.nextToken();
                }

                if (multiTokenizer.hasMoreTokens()) {
                    String cityStateZipString = multiTokenizer.nextToken();
                    StringTokenizer cityStateZipTokenizer = new StringTokenizer(cityStateZipString, ",");
                    if (cityStateZipTokenizer.countTokens() > 1) {
                        String city = cityStateZipTokenizer.nextToken();
                        // substring(1) drops the space after the comma, so "Town, ST 12345" gives
                        // state "ST" and zip "12345".
                        String stateZipString = cityStateZipTokenizer.nextToken().substring(1);
                        StringTokenizer stateZipTokenizer = new StringTokenizer(stateZipString, " ");

                        if (stateZipTokenizer.countTokens() > 1) {
                            String state = stateZipTokenizer.nextToken();
                            String zip = stateZipTokenizer.nextToken();
                            // For "Dr A\n1 Main St\nTown, ST 12345" this builds "1 Main St Town,
                            // ST 12345(Dr A)", with no space before the name.
                            StringBuilder coordinatesStringBuilder = new StringBuilder(officeString);
                            coordinatesStringBuilder.append(" ").append(city);
                            coordinatesStringBuilder.append(", ").append(state);
                            coordinatesStringBuilder.append(" ").append(zip);
                            if (!doctorName.isEmpty()) {
                                coordinatesStringBuilder.append("(").append(doctorName).append(")");
                            }
                            String coordinates = coordinatesStringBuilder.toString();
                            Screen mapScreen = ApiInstance.data.getScreenByName("MapScreen");

                            // Without a "MapScreen" definition the action ends silently.
                            if (mapScreen == null) {
                                return;
                            }

                            MapViewController mapViewController = new MapViewController();
                            mapViewController.screenData = mapScreen;
                            ArrayList<String> array = new ArrayList<>();
                            array.add(coordinates);
                            mapViewController.setAddressDictionary(array);
                            mainAct.navigationController.showModalScreen(mapViewController, null);

                        } else {
                            ApiInstance.activityHelper.logException(new Exception("Open map action exception: stateZipTokenizer"));
                        }
                    } else {
                        ApiInstance.activityHelper.logException(new Exception("Open map action exception: cityStateZipTokenizer"));
                    }
                }
            }
        } catch (Exception exception) {
            ApiInstance.activityHelper.logException(new Exception("Open map action: " + exception.getMessage()));
        }
    }

    private void makePhoneCall(Intent intent, Action action) {
        // The screen is closed after the call only when the field carries the
        // TDFieldOptionDismissOnAction option.
        final boolean dismissOnAction = action != null &&
                action.field != null &&
                action.field.params.contains("TDFieldOptionDismissOnAction");

        mainAct.dismissAlertView(true, new ActivityBase.AlertViewAction() {
            @Override
            public void onAlertViewDismissed() {
                if (dismissOnAction) {
                    mainAct.onBackPressed();
                }
            }
        });

        // The flag is set before the dialer starts so the activity can tell that it is being left
        // for the call.
        mainAct.permissionFlag = true;
        mainAct.startActivity(intent);
        // In SDK mode the whole activity is finished as well, not only the current screen.
        if (dismissOnAction && Misc.isSdk()) {
            mainAct.finish();
        }
    }

    private void joinVideoAlert(JSONObject data) {
        Logger.TDLogI(this, " joinVideoAlert: " + (data != null ? data.toString() : ""));
        // Without a "value" there is no url to join, so no alert is shown.
        if (data == null || !data.has("value")) {
            return;
        }

        String alertTitle = data.optString("alert_title");
        if (alertTitle.isEmpty()) {
            alertTitle = ApiInstance.activityHelper.getLocalizedString("Your video visit is ready!");
        }

        String message = data.optString("message_text");
        String cancelButtonTitle = data.optString("cancel_button_title");
        if (cancelButtonTitle.isEmpty()) {
            cancelButtonTitle = ApiInstance.activityHelper.getLocalizedString("No");
        }

        String actionButtonTitle = data.optString("action_button_title");
        if (actionButtonTitle.isEmpty()) {
            actionButtonTitle = ApiInstance.activityHelper.getLocalizedString("Start");
        }

        // Final copies are needed because the menu callback is an anonymous class.
        final String fTitle = alertTitle;
        final String fCancelButtonTitle = cancelButtonTitle;

        // The only extra button is a "url" action carrying the whole payload as data, so its
        // needsValidation and validationDialog handling can apply.
        ArrayList<Field> otherButtons = new ArrayList<>();
        Field field = new Field();
        field.title = actionButtonTitle;
        field.color = "purple";
        field.image = "icn-videocamera";
        field.action = new Action();
        field.action.type = "url";
        field.action.value = data.optString("value");
        field.action.data = data;
        otherButtons.add(field);

        // When the menu is open it is hidden first and the alert is shown once it has closed.
        if (mainAct.menuHandler.isMenuOpen()) {
            mainAct.menuHandler.hideMenu(new MainActivity.MenuPostAction() {
                @Override
                public void run() {
                    mainAct.showAlertView(fTitle, null, message, fCancelButtonTitle, otherButtons,
                            false, null);
                }
            });
        } else {
            mainAct.showAlertView(alertTitle, null, message,
                    fCancelButtonTitle, otherButtons, false, null);
        }
    }

    @Override
    public void openUrl(String url) {
        openUrl(url, null);
    }

    public void userDidAcceptAgreementField(String fieldName) {
        userDidAcceptAgreementField(fieldName, true);
    }

    public void userDidAcceptAgreementField(String fieldName, boolean enable) {
        // The option is checked by the field name itself, so the checkbox option must share the
        // field's name; other field types are ignored.
        if (fieldName != null && !fieldName.isEmpty() && fields.containsKey(fieldName) &&
                fields.get(fieldName) instanceof FormCheckboxContainer) {
            FormCheckboxContainer checkbox = (FormCheckboxContainer) fields.get(fieldName);
            checkbox.setCheckOnForOptionName(true, fieldName);
            checkbox.getCheckbox().setEnabled(enable);
        }
    }

    /**
     * An existing hidden field with the same name gets its text replaced; otherwise a new hidden
     * field is appended to the screen.
     */
    public void addHiddenFields(HashMap<String, String> fieldValuePairs) {
        for (Map.Entry entry : fieldValuePairs.entrySet()) {
            Field field = Field.getFieldByName(screenData.hiddenFields,
                    entry.getKey().toString());

            if (field != null) {
                field.text = entry.getValue().toString();
            } else {
                field = new Field();
                field.name = entry.getKey().toString();
                field.text = entry.getValue().toString();
                field.screenHiddenFields = screenData;
                screenData.hiddenFields.add(field);
            }
        }
    }

    /**
     * Only views that hold focus are cleared; the map is not modified.
     */
    private static void clearViewsFocus(HashMap<String, View> views) {
        Iterator it = views.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry<String, View> entry = (HashMap.Entry) it.next();
            View view = entry.getValue();
            if (view.hasFocus()) {
                view.clearFocus();
            }
        }
    }

    public void screenActionRequested() {
        Action action = screenData.action;
        if (action != null) {
            handleAction(action, null);
        }
    }

    public void displayNoInternetError() {
        // The overlay activity indicator is stopped only on screens that use the nav bar overlay.
        if (screenData.params.contains("TDScreenOptionNavBarOverlay")) {
            navigationController.getNavBarOverlayLayout().stopActivityIndicatorView();
        }
        activity.showError(ApiInstance.activityHelper.getLocalizedString("The Internet connection appears to be offline"));
        // The refresh spinner is stopped so it does not keep spinning after a failed load.
        if (swipeRefresh != null && swipeRefresh.isRefreshEnabled()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Validates the screen fields. When some are invalid, scrolls to the first of them
     * and triggers the error event listener.
     *
     * @return true when all fields are valid
     */
    public boolean validateFieldCompletion(Field field) {
        // The first invalid field decides where the screen scrolls.
        List<Field> missingRequiredFields = screenFieldsValidator.validateScreenFields();

        if (CollectionUtils.isEmpty(missingRequiredFields)) {
            return true;
        }

        View view = missingRequiredFields.get(0).view;
        // Posting waits for the current layout pass, so getTop() gives the field's laid-out
        // position.
        rootScrollView.post(() -> {
            rootScrollView.smoothScrollTo(0, view.getTop());
            if (ApiInstance.isTalkbackEnabled()) {
                AccessibilityUtils.focusAccessibility(view);
            }
        });

        triggerErrorEventListener(missingRequiredFields);

        return false;
    }

    public boolean validateFieldCompletion() {
        return validateFieldCompletion(null);
    }

    /**
     * Turns an "http://gardafen/action/<type>/<value>?<query>" url into an action and handles it;
     * any other http url is handled as a "webview" action.
     */
    @Override
    public void openUrl(String urlString, Field field) {

        if (urlString == null || urlString.isEmpty()) {
            return;
        }

        String[] paths = null;
        String url_action = null;
        String url_value = null;
        String url_query = null;
        int url_count = 0;
        int start_index = 0;

        URL url = null;
        try {
            url = new URL(urlString);
            paths = url.getPath().split("\\/");
            url_count = paths.length;

            // start_index stays 0 when no "action" segment exists; the check at 486 then rejects
            // the url, so the reads below are harmless.
            for (int i = start_index; i < paths.length; ++i) {
                if (paths[i].equals("action")) {
                    start_index = i;
                    break;
                }
            }
        } catch (Exception exception) {
            Logger.TDLogE(this, "openUrl: Error computing url components: " + exception.getMessage());
        }

        // Index errors for short paths, and a null paths or url after a failed parse, are caught
        // here and leave url_action or url_value null, which the check at 487 rejects.
        try {
            url_action = paths[start_index + 1];
            url_value = paths[start_index + 2];
            url_query = url.getQuery();
        } catch (Exception exception) {
            Logger.TDLogE(this, "openUrl: Error computing url components: " + exception.getMessage());
        }

        if (paths != null && Arrays.asList(paths).contains("action") && urlString.contains("http://gardafen/action/")) {
            // url_count must exceed start_index + 2 so the value segment exists; with ["",
            // "action", "url"] the count 3 is not above 3.
            if (urlString.contains("http://gardafen/action/") && url_count > start_index + 2 && url_action != null && url_value != null) {
                // These action types keep every remaining segment with a leading "/": for the
                // example above the value becomes "/a/b", not "b".
                if (url_action.equals("url") || url_action.equals("alert_url") || url_action.equals("openUrl")) {
                    // the value of url actions is the whole rest of the path
                    try {
                        url_value = "";
                        for (int i = start_index + 2; i < url_count; ++i) {
                            url_value = url_value + "/" + paths[i];
                        }
                    } catch (Exception exception) {
                        Logger.TDLogE(this, "openUrl: Error formatting \"url\" action type value: " + exception.getMessage());
                    }
                }

                Action action = new Action();
                action.type = url_action;
                action.value = url_value;

                if (url_query != null) {
                    try {
                        String param_name;
                        String param_value;
                        action.data = new JSONObject();
                        // Each query pair is URL-decoded; a pair without "=" is skipped, and for
                        // "a=b=c" only the last piece, "c", is kept as the value.
                        String[] params = url_query.split("&");
                        for (String param : params) {
                            String[] param_pair = param.split("=");
                            if (param_pair.length >= 2) {
                                param_name = URLDecoder.decode(param_pair[0], "UTF-8");
                                param_value = URLDecoder.decode(param_pair[param_pair.length - 1], "UTF-8");
                                // needsValidation is lifted onto the action only for the literal
                                // "true" or "false"; any other value is stored in data like a
                                // normal param.
                                if (param_name.equals("needsValidation") &&
                                        (param_value.equals("true") || param_value.equals("false"))) {
                                    action.needsValidation = Boolean.parseBoolean(param_value);
                                } else {
                                    addEncodedParam(action.data, param_name, param_value);
                                }
                            }
                        }
                    } catch (Exception exception) {
                        Logger.TDLogE(this, "openUrl: Error setting action data: " + exception.getMessage());
                    }
                }

                // Any shown error is cleared before the action runs, on both branches.
                mainAct.hideError();
                handleAction(action, field);
            }
        } else if (urlString.contains("http") && !urlString.equals("http://bold")) {
            Action action = new Action();
            action.type = "webview";
            action.value = urlString;
            mainAct.hideError();
            handleAction(action, field);
        }
    }
}
