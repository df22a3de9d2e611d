package com.gardafen.members.sdk.controllers.shared;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.gardafen.concurrency.UtilsKt;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ActivityHelper;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.controllers.LocationNotificationsViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDDialog;
import com.gardafen.members.sdk.data.field.FieldActionEvent;
import com.gardafen.members.sdk.utils.AnalyticsEventType;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.Localization;
import com.gardafen.members.sdk.utils.ScreenTrigger;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.utils.extensions.FieldActionEventUtil;
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.FloatingActionButton;
import com.gardafen.members.sdk.views.FormPhotoPicker;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

@SuppressWarnings( { "unused", "WeakerAccess" } )
public class BaseViewController implements TouchEvent.TouchEventHandler, IFieldControllerActions, IVCDataProvider {
    public MainActivity mainAct;
    public ActivityBase activity;
    public NavigationController navigationController;
    public LinkedHashMap<String, View> fields = new LinkedHashMap<>();
    public URLRequest urlRequest = new URLRequest();
    public Screen screenData;
    public LinearLayout footerItemsContainer;
    public DrawableLinearLayout screenItemsContainer;
    public int barColor;
    @Nullable
    public FloatingActionButton fab;
    private boolean shareLocationScreenShowing;
    public LinkedList<TouchEvent> tapTouchEvents = new LinkedList<>();
    @Nullable
    private View lastFocusedControlView;

    public void hideFAB() {
        if (fab != null) fab.fadeOut();
    }

    public void showFAB() {
        if (fab != null) fab.fadeIn();
    }

    public void onActivityLowMemory() {

    }

    public void onActivityDestroyed() {

    }

    public void onBackButtonPressed(Runnable backButtonRunnable) {
        backButtonRunnable.run();
    }

    public void onCloseButtonPressed(Runnable closeButtonRunnable) {
        ApiInstance.screenTrigger(this.screenData, ScreenTrigger.DISMISS, this);
        closeButtonRunnable.run();
    }

    @Override
    public String getTimeZone() {
        final Field timeZoneField = Field.getFieldByName(screenData.fields, "time_zone");
        final Field timeZoneHiddenField = Field.getFieldByName(screenData.hiddenFields, "time_zone");
        // A time_zone request parameter counts only when it is a String; any other type is treated
        // as absent.
        final String extraTimeZoneField = urlRequest.params.containsKey("time_zone") && urlRequest.params.get("time_zone") instanceof String ?
                                          (String) urlRequest.params.get("time_zone") :
                                          null;
        // When a visible time_zone field exists it always wins, and the parameter and hidden field
        // are not consulted even if the field has no String value, which yields null.
        if(timeZoneField != null) {
            if(timeZoneField.view != null && timeZoneField.view instanceof FieldValueHandler) {
                final Object valueInField = ((FieldValueHandler)timeZoneField.view).getFieldValue();

                if (valueInField != null && valueInField instanceof String) {
                    return (String)valueInField;
                }
            }
        } else {
            // Without a visible field, an explicit request parameter takes priority over the
            // hidden field's text.
            if (extraTimeZoneField != null) {
                return extraTimeZoneField;
            } else if (timeZoneHiddenField != null) {
                return timeZoneHiddenField.text;
            }
        }
        return null;
    }

    public class GardafenAPIRequest extends AsyncTask<String, Void, Pair<Boolean, ?>> {

        private IndicatorViewActions sender;
        private Field field;
        private GardafenAPI.HTTPMethod httpMethod = GardafenAPI.HTTPMethod.POST;

        public GardafenAPIRequest(Field field) {
            super();
            // The sender is set only when the field's view can show an activity indicator, so a
            // null field simply means no indicator.
            if (field != null && field.view != null && field.view instanceof IndicatorViewActions) {
                this.sender = (IndicatorViewActions)field.view;
            }
        }

        public GardafenAPIRequest(Field field, GardafenAPI.HTTPMethod httpMethod) {
            super();
            if (field != null && field.view != null && field.view instanceof IndicatorViewActions) {
                this.sender = (IndicatorViewActions)field.view;
            }
            // Only this constructor keeps the field, so requests built with the single-argument
            // constructor fire no success or failure field events.
            this.httpMethod = httpMethod;
            this.field = field;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ApiInstance.userInteractionEnabled = false;
            navigationController.disableAllFormTextFieldContainers();

            if (this.sender != null) {
                this.sender.startActivityIndicatorView();
            }
        }

        @Override
        protected Pair<Boolean, ?> doInBackground(String... urls) {
            // Only urls[0] is used for the thread name and the call; any further URLs passed to
            // execute are ignored.
            UtilsKt.setThreadName("GardafenAPIRequest_" + screenData.osController + "_" + urls[0]);
            // The request body is the controller's shared urlRequest.params, read on the
            // background thread while the UI thread may still change it.
            Pair<Boolean, ?> dataResponse = ApiInstance.gardafenAPI.makeApiCall(httpMethod, urls[0], urlRequest.params, false);

            if(dataResponse.first) {
                // A successful call whose payload is not a JSONObject is logged and turned into a
                // failure carrying a 500 error, so onPostExecute only ever casts a URLResponse
                // when first is true.
                if(!(dataResponse.second instanceof JSONObject)) {
                    ApiInstance.activityHelper.logException(new Exception("Unexpected response in GardafenAPIRequest: " + dataResponse.second.getClass().getSimpleName()));
                    // Callers then see the default network error text instead of the real payload
                    // type.
                    return new Pair<Boolean, com.gardafen.members.sdk.api.Error>(false, new com.gardafen.members.sdk.api.Error(500, Localization.defaultNetworkError()));
                }
                ApiInstance.activityHelper.beginInteraction("Background Processing");
                URLResponse urlResponse = new URLResponse(mainAct, (JSONObject)dataResponse.second);
                urlResponse.setUrl(urls[0]);
                return new Pair<>(true, urlResponse);
            }
            return dataResponse;
        }

        @Override
        protected void onPostExecute(Pair<Boolean, ?> response) {
            super.onPostExecute(response);

            // Interaction is enabled again and text fields unlocked before any handling, so this
            // happens on both the success and the failure branch.
            ApiInstance.userInteractionEnabled = true;
            navigationController.enableAllFormTextFieldContainers();

            if (screenData.params.contains("TDScreenOptionNavBarOverlay")) {
                navigationController.getNavBarOverlayLayout().stopActivityIndicatorView();
            }

            if (response.first) {
                URLResponse res = (URLResponse)response.second;

                // The sender is handed over through a soft reference so the response does not keep
                // the view alive on its own.
                if (this.sender != null) {
                    res.sender = new SoftReference<>(this.sender);
                }

                if (!res.hasError()) {
                    // On success the sender's indicator is not stopped here; only the failure
                    // branch stops it directly.
                    handleSuccessEvent(res.responseJSON, this.field);
                } else {
                    handleErrorEvent(this.field);
                }
                // actionSuccessCompletion runs for every response the server returned, even one
                // that carries an error, after the field's success or error event.
                actionSuccessCompletion(res);
            } else {
                // The transport failure completion runs before the field's failure event, the
                // reverse of the success path order.
                actionFailureCompletion((com.gardafen.members.sdk.api.Error)response.second);
                handleErrorEvent(this.field);
                if (this.sender != null) {
                    this.sender.stopActivityIndicatorView();
                }
            }
        }
    }

    private void handleErrorEvent(Field field) {
        if(field != null) {
            handleActionEvent(FieldActionEvent.ON_API_CALL_FAILURE_EVENT, FieldActionEventUtil.getActionEventStates(field));
        }
    }

    private void promptToStartOver() {
        ArrayList<Field> btnFields = new ArrayList<>();
        Field btn = new Field();
        btn.title = ApiInstance.activityHelper.getLocalizedString("Okay");

        // The button takes the top controller's bar colour, not this controller's, with purple as
        // the fallback when it is empty or white.
        btn.color = navigationController.getTopController().screenData.barColor;

        if (btn.color.isEmpty() || btn.color.equals("white"))
            btn.color = "purple";
        btn.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                mainAct.dismissAlertView(true);
                mainAct.navigationController.popScreen(true, true, null);
            }
        };
        btnFields.add(btn);

        mainAct.showAlertView(
                ApiInstance.activityHelper.getLocalizedString("Start over?"),
                null,
                ApiInstance.activityHelper.getLocalizedString("You will be sent all the way back to the start and all your changes will be discarded"),
                mainAct.getResources().getString(android.R.string.cancel),
                btnFields,
                false,
                null
        );
    }

    protected void chatAgentTypingAction(Action action) {
    }

    protected void runCardIOIntent() {
        ActivityHelper activityHelper = ApiInstance.activityHelper;
        if (activityHelper != null) {
            activityHelper.logEvent(AnalyticsEventType.ACTION, screenData.name + " | " + screenData.osController + " | runCardIOIntent()");
            activityHelper.runCardIOIntent(mainAct);
        }
    }

    public void onLocationPermissionDenied() {
        if (shareLocationScreenShowing && screenData.action != null) {
            screenActionRequested();
        }
    }

    public void onLocationPermissionGranted() {
        if (shareLocationScreenShowing && screenData.action != null) {
            screenActionRequested();

            LocationNotificationsViewController.saveGeoMonitoringPref(true);
            ApiInstance.activityHelper.prepareGeofences();
        }
    }

    /**
     * Prompt the user to rate their app experience.
     */
    private void requestReview() {
        // The rating prompt is suppressed during automated tests and when TalkBack is on.
        if (ApiInstance.isAutomatedTesting || ApiInstance.isTalkbackEnabled()) return;

        ArrayList<Field> btnFields = new ArrayList<>();
        Field btn = new Field();
        btn.title = ApiInstance.activityHelper.getLocalizedString("Sure!");
        btn.color = "purple";
        btn.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                mainAct.dismissAlertView(true);

                final String appPackageName = mainAct.getPackageName();
                try {
                    // The store app link is tried first, and the web listing is opened only when
                    // no activity handles the market scheme.
                    mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        };
        btnFields.add(btn);

        mainAct.showAlertView(
                ApiInstance.activityHelper.getLocalizedString("Want to rate your app experience?"),
                null,
                ApiInstance.activityHelper.getLocalizedString("\"You will be redirected to the Google Play Store.\""),
                ApiInstance.activityHelper.getLocalizedString("No Thanks"),
                btnFields,
                false,
                null
        );
    }

    public int fieldTintColor() {
        if (!this.screenData.barColor.isEmpty()) {
            return ColorUtils.colorForColorString(this.activity, this.screenData.barColor);
        } else {
            return this.activity.getResources().getColor(com.gardafen.members.sdk.R.color.lightBlueColor);
        }
    }

    public boolean backNavigationAllowed() {
        // A progress value of -1 marks a screen the user cannot go back from; any other value,
        // including 0, allows it.
        return this.screenData.progress != -1;
    }

    public boolean onBackPressedHandle() {
        return backNavigationAllowed();
    }

    public boolean onBackPressedModalHandle() {
        return false;
    }

    public void update(Screen screenData) {
        this.screenData = screenData;

        // Old views are cleared before the new data is laid out, so setupScreenWithData always
        // starts from empty containers.
        this.screenItemsContainer.removeAllViews();
        this.footerItemsContainer.removeAllViews();

        setupScreenWithData(screenData);
    }

    public void setScreenData(Screen screenData) {
    }

    public boolean isGoogleMapsInstalled() {
        // Maps counts as installed only when Play services are available and the maps package is
        // present.
        boolean isGoogleServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mainAct) == ConnectionResult.SUCCESS;
        if (isGoogleServicesAvailable) {
            try {
                mainAct.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
                return true;
            } catch ( PackageManager.NameNotFoundException ignore ) {}
        }
        return false;
    }

    @Override
    public HashMap<String, Object> getFieldValues() {
        HashMap<String, Object> fieldValuesMap = new HashMap<>();
        Set<String> fieldNames = this.fields.keySet();
        for (String fieldName : fieldNames) {
            View fieldView = this.fields.get(fieldName);
            if (!(fieldView instanceof FieldValueHandler)) { continue; }
            FieldValueHandler fieldValueHandler = (FieldValueHandler) fieldView;
            Field field = fieldValueHandler.getField();
            // Fields flagged to avoid saving, or views with no bound field, are left out of the
            // map entirely instead of being stored as null.
            if (field == null || field.params.contains("TDFieldOptionAvoidSavingFieldValue")) {
                continue;
            }

            if (fieldView instanceof FormPhotoPicker) {
                FormPhotoPicker formPhotoPicker = (FormPhotoPicker)fieldView;
                // Photo pickers are read through their own getter with true; every other field
                // uses the plain value.
                fieldValuesMap.put(fieldName, formPhotoPicker.getFieldValue(true));
            } else {
                fieldValuesMap.put(fieldName, fieldValueHandler.getFieldValue());
            }
        }
        return fieldValuesMap;
    }

    // On view load apply a saved value if it exists
    public void applySavedValueToFieldView(Field field) {
        // Saved values live on the navigation controller, so nothing is restored before one is
        // attached.
        if(this.navigationController == null) return;
        Object fieldValue = savedFieldValueForFieldName(field.name, this.screenData.name);

        // A null saved value leaves the view's current value in place.
        if(fieldValue != null && field.view != null && field.view instanceof FieldValueHandler) {
            ((FieldValueHandler) field.view).setFieldValue(fieldValue);
        }
    }

    public Object savedFieldValueForFieldName(String fName, String screenName) {
        HashMap<String, Object> fieldValuesHash = this.navigationController.savedFieldValues.get(screenName);
        if(fieldValuesHash == null) return null;
        return fieldValuesHash.get(fName);
    }

    public void dropDownItemSelected(FormTextFieldContainer formTextFieldContainer, String item) {
    }

    public void forceCloseOpenDropdowns() {
        if(this.fields.size() > 0) {
            for (Map.Entry<String, View> entry : this.fields.entrySet()) {
                View fieldView = entry.getValue();
                if (fieldView instanceof FormTextFieldContainer) {
                    FormTextFieldContainer formTextFieldContainer = ((FormTextFieldContainer) fieldView);
                    if (formTextFieldContainer.getDropDown() != null) {
                        formTextFieldContainer.getDropDown().forceCloseDropdown();
                    }
                }
            }
        }
    }

    private void handleDialogAction(Action action) {
        // The value dismiss closes the open dialog; any other value names a dialog on this screen,
        // and the first match by name is shown.
        if (action.value.equals("dismiss")) {
            mainAct.dismissDialog();
        } else {
            // Now, show the dialog
            for (TDDialog d : screenData.dialogs) {
                if(d.getName().equals(action.value)) {
                    mainAct.showDialog(this, d);
                    break;
                }
            }
        }
    }

    public void onDropDownFieldsInserted(List<Field> newFields) {
    }

    public void showServerSwitcher() {
        Action action = new Action();
        action.type = "modal_screen";
        action.value = "ServerSwitcher";
        handleAction(action, null);
    }

    public void onCancelTransition() {
    }

    public void onPushTransitionStart() {
    }

    public void onPushTransitionEnd() {
    }

    public void onRefreshViewsInPushTransition(float transitionPercent) {
    }

    public void onRefreshViewsInPopTransition(float transitionPercent) {
    }

    public void onLocationReceived(@NonNull Location location) {
    }

    public interface PostRefreshStackTask {
        void execute();
    }

    // Drops taps older than one second from the head of the queue
    @Override
    public void removeEventsOverLimit() {
        // The cutoff is one second before now; taps stamped earlier than it are dropped.
        long currentTime = System.currentTimeMillis() - 1000;

        while (true) {
            // Tap events are ordered oldest first, so pruning stops at the first event inside the
            // window; the events behind it are newer and need no check.
            TouchEvent event = tapTouchEvents.peekFirst();
            if (event != null && event.time < currentTime) {
                tapTouchEvents.poll();
            } else {
                break;
            }
        }

    }

    public void serverSwitcherControlTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
                tapTouchEvents.add(new TouchEvent(0, 0, this));
                // A fourth release while the queue already holds three taps opens the server
                // switcher, which only works if stale taps are pruned first so the count covers
                // recent taps.
                if (tapTouchEvents.size() > 3) {
                    showServerSwitcher();
                }
                break;
        }

    }

    @Override
    @NonNull
    public BaseViewController getBaseController() {
        return this;
    }

    public View getLastFocusedControlView() {
        return lastFocusedControlView;
    }

    public boolean isAuthOverlay() {
        return navigationController.isAuthOverlay;
    }

    public void restoreFocus() {
        if (lastFocusedControlView != null && !lastFocusedControlView.isInTouchMode()) {
            lastFocusedControlView.requestFocus();
        }
    }

    public void promptBiometrics() {
        // The prompt is skipped while the main activity is not resumed.
        if (!MainActivity.isMainActResumed) return;

        mainAct.biometrics.showPrompt(this::onBiometricResult);
    }

    public void onBiometricResult(boolean success, Integer errorCode) {
        // 7: biometric lockout after too many failed attempts
        if (!success && errorCode == 7) {
            mainAct.showError(ApiInstance.activityHelper.getLocalizedString("Too many attempts. Try again later."));
        }
    }
}
