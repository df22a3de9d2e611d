package com.gardafen.members.sdk.controllers.shared;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.action.IActionHandler;
import com.gardafen.members.sdk.action.factory.ActionHandlerFactory;
import com.gardafen.members.sdk.action.factory.IActionHandlerFactory;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.AddTreatmentViewController;
import com.gardafen.members.sdk.controllers.AgreementViewController;
import com.gardafen.members.sdk.controllers.ConsultationDermIntakeViewController;
import com.gardafen.members.sdk.controllers.DoctorsListEHRViewController;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.controllers.SearchTreatmentViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ActionTrigger;
import com.gardafen.members.sdk.utils.AnalyticsEventType;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.OAuthWebView;
import com.gardafen.members.sdk.utils.RequestPermissionResultCallback;
import com.gardafen.members.sdk.utils.ScreenParser;
import com.gardafen.members.sdk.utils.TDCalendarUtility;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.utils.extensions.BaseViewControllerUtils;
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import com.gardafen.members.sdk.views.IconButton;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseViewController implements TouchEvent.TouchEventHandler, IFieldControllerActions, IVCDataProvider
{
  public View rootView;
  public LinkedHashMap<String, View> fields = new LinkedHashMap<>();
  public Screen screenData;
  public URLRequest urlRequest = new URLRequest();
  public URLResponse urlResponse;
  public HashMap<String,Object> selectedData = new HashMap<>();
  public NavigationController navigationController;
  public ActivityBase activity;
  public MainActivity mainAct;

  public int backgroundColor;
  public int barColor;
  private @Nullable
  View lastFocusedControlView;

  private ArrayList<Field> navBarOverlayFields = new ArrayList<>();

  protected JSONObject responseHiddenFields;

  @NonNull
  private final IActionHandlerFactory actionHandlerFactory =
      new ActionHandlerFactory(this, this.urlRequestBuilder, this.preNavigationHandler);
  private boolean shareLocationScreenShowing;

  // Handles an action triggered by a field or by the screen. bypassNavCheck skips the check
  // for whether the navigation controller currently disallows actions.
  @Override
  public void handleAction(@Nullable Action action, @Nullable Field actionField, boolean bypassNavCheck) {
    // A null action is logged and ignored, so callers may pass an unparsed or missing action
    // without a guard.
    if ( action == null ) {
      Logger.TDLogE(this, " handleAction: NULL action");
      return;
    }

    // Only the nav controller's disallow flag can block an action here; a null
    // navigationController lets every action through.
    if (!bypassNavCheck && navigationController != null && navigationController.isActionDisallowed())
    {
      return;
    }

    // The focused view is captured before focus is cleared on the next line, because afterwards
    // getCurrentFocus would no longer report it.
    lastFocusedControlView = activity.getCurrentFocus();
    clearViewsFocus(fields);

    // Chat screens keep the soft keyboard open so typing can continue after an action.
    if(!(this instanceof BaseChatViewController)) {
      Misc.hideSoftKeyboard(activity);
    }

    if(navigationController != null) {
      navigationController.onWindowFocusChanged(false);
    }

    // A field that lives in the nav bar overlay shows its spinner on the overlay instead of on
    // itself. actionField is nulled so the CallToActionButton lookup below runs and no per-field
    // loading or selection state is applied to it. This branch assumes navigationController is
    // non-null whenever overlay fields exist.
    if ( (actionField != null) && (navBarOverlayFields.contains(actionField)) ) {
      navigationController.getNavBarOverlayLayout().startActivityIndicatorView();
      actionField = null;
    }

    String fieldString = "[ no field ]";
    if ( actionField != null ) {
      fieldString = "field: " + actionField.name;
      if ( actionField.action != null ) {
        fieldString += " " + actionField.action.type + " : " + actionField.action.value;
      } else {
        fieldString += " no field action";
      }
    }

    Logger.TDLogI(this, " handleAction type: " + action.type + ", value: " + action.value + " | " + fieldString);
    ApiInstance.activityHelper.logEvent(AnalyticsEventType.ACTION, "handleAction type: " + action.type + ", value: " + action.value + " | " + fieldString);
    // The INITIATED trigger fires for every action that gets past the checks above, before any
    // handler runs.
    ApiInstance.actionTrigger(action, ActionTrigger.INITIATED, this);

    // look for a CallToActionButton with the same action.
    Field foundField = actionField;

    // With no originating field, the first CallToActionButton whose action type and value both
    // equal this action's is taken as the source. Iteration follows the insertion order of the
    // LinkedHashMap, so the earliest matching button wins. Any null type or value on either side
    // means no match.
    if ( foundField == null ) {
      Iterator iterator = fields.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, View> nextView = (Map.Entry<String, View>) iterator.next();
        if (nextView.getValue() instanceof CallToActionButton) {
          CallToActionButton cta = (CallToActionButton) nextView.getValue();
          if ((cta.getField().action != null) && ( action.type != null ) && ( action.value != null ) &&
              ( (cta.getField().action.type != null) && (cta.getField().action.value != null) ) &&
              ( cta.getField().action.type.equals(action.type) && cta.getField().action.value.equals(action.value))
            ) {
            foundField = cta.getField();
            break;
          }
        }
      }

      // Track the action when the screen opts in
      if (screenData.params.contains("TDScreenOptionTrackAction")
          && ApiInstance.activityHelper != null)
      {
        ApiInstance.activityHelper.trackEvent(screenData.name,action.type,action.value);
      }
    }

    // Captured as final so the lambdas and anonymous classes below can reference it.
    final Field field = foundField;

    // if this action is from a selection field, set the selected in the lookup for the
    // url request data field.
    if (( field != null ) &&
        ( field.view instanceof CallToActionButton )) {
      // A button with an empty name or empty text leaves selectedData untouched. The member_id
      // case on ConsultationMembers is only logged, with a debug string, so the gap shows up in
      // analytics.
      if ((field.name.isEmpty()) || (field.text.isEmpty(  ))) {
        if ( field.name.equals("member_id")) {
          if ( screenData.name.equals("ConsultationMembers")) {
            Map<String, String> params = new HashMap<>();
            params.put("debug", Misc.getDebugString());
            ApiInstance.activityHelper.logEvent(AnalyticsEventType.ACTION, "url_request_data: member_id empty text", params);
          }
        }
      } else {
        // selectedData is cleared first, so it only ever holds the most recent button's single
        // name/text pair under "url_request_data". For example, name "member_id" and text "42"
        // gives {url_request_data={member_id=42}}.
        selectedData.clear();
        HashMap<String,Object> data = new HashMap<>();
        data.put(field.name,field.text);
        selectedData.put("url_request_data", data);

        Logger.TDLogI(this, " handleAction set selectedData: " + selectedData);
      }
    }

    // handle tracked actions just before any possible dialogs being triggered
    handleTrackedAction(field, action);

    // If the action asks for it, dismiss dialog views first
    if (action.preNavigation.contains("TDActionNavDismissDialog"))
    {
      mainAct.dismissDialog();
    }
    else if (action.preNavigation.contains("TDActionNavDismissDialogAsync"))
    {
      // After the dialog closes, this method runs again with the same action. The async flag is
      // removed from the action's own preNavigation list first, otherwise the re-entry would
      // dismiss and recurse forever. Because that list is mutated in place, any later reuse of the
      // same Action object will no longer dismiss asynchronously.
      final Field finalField = field;
      mainAct.dismissDialog(   () ->
      {
        final Action finalAction = action;
        final Action processedAction = finalAction;

        // recursive call after the dialog has been dismissed - remove the async while we do this
        processedAction.preNavigation.remove("TDActionNavDismissDialogAsync");
        this.handleAction(finalAction, finalField, bypassNavCheck);
        return null;
      });
      // Returning here defers all remaining work to the recursive call, so nothing below runs
      // twice.
      return;
    }

    // Check for an action handler. If null, fall back
    IActionHandler actionHandler = actionHandlerFactory.getActionHandler(action, field);
    if (actionHandler != null)
    {
      actionHandler.handleAction();
    }
    else
    {
      // An action with a null type throws on this equals check.
      if (action.type.equals("modal_screen")) {
        mainAct.hideError(    );

        // When validation is required, validateFieldCompletion's result decides whether to
        // continue; returning false stops the action here.
        if (( action.needsValidation ) && !validateFieldCompletion(field))
        {
          return;
        }
        // The modal is built with this screen's current request parameters and response, so the
        // child screen can see the parent's data.
        BaseViewController vc = Screen.loadScreenByIdentifier( activity, action.value, buildURLRequest(), urlResponse, action.data);
        if (vc != null) {
          vc.screenData.modalDelegate = this;
          // A progress of -1 is assigned to every modal screen loaded here.
          vc.screenData.progress = -1;

          // these screens report back to this controller through their delegate
          if ( vc instanceof ConsultationDermIntakeViewController ) {
            vc.screenData.delegate = this;
          }

          if ( vc instanceof AddTreatmentViewController ) {
            vc.screenData.delegate = this;
          }
          if ( vc instanceof SearchTreatmentViewController ) {
            vc.screenData.delegate = this;
          }
          if ( vc instanceof DoctorsListEHRViewController) {
            vc.screenData.delegate = this;
          }

          navigationController.showModalScreen(vc, null);
        } else {
          Logger.TDLogE(this, " ERROR: no screen found for indentifier: " + action.value);
        }
      } else if (action.type.equals("document")) {
        handleDocumentAction(action,field, null);
      } else if (action.type.equals("base64_document")) {
        handleBase64DocumentAction(action, null);
      } else if (action.type.equals("call")) {
        final Action callAction = action;

        String barColor = this.screenData.barColor;

        // Dashes and parentheses are stripped for the tel: URI; spaces are kept. For example,
        // "(800) 555-1234" becomes "800 5551234". The alert still shows the unstripped value.
        final String phone = callAction.value.replace("-", "").replace("(", "").replace(")", "");
        ArrayList<Field> otherButtons = new ArrayList<>();
        Field okField = new Field();
        okField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        okField.color = barColor;
        // A blank or white bar color would produce an invisible or unstyled button. In that case
        // the screen background color is used unless it too is white or clear, and then the
        // fallback is lightBlue.
        if (( barColor.isEmpty() ) ||
            ( barColor.equalsIgnoreCase("white")) ) {
          if ( (!screenData.backgroundColor.equalsIgnoreCase("white")) &&
            (!screenData.backgroundColor.equalsIgnoreCase("clear"))) {
            okField.color = screenData.backgroundColor;
          } else {
            okField.color = "lightBlue";
          }
        }
        okField.clickActionListener = new ClickActionListener() {
          @Override
          public void onFieldClicked(Field field) {

            final Intent dialIntent =  new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + phone));
            dialIntent.setData(Uri.parse("tel:" + phone));

            // ACTION_CALL needs the runtime CALL_PHONE permission. Without it the intent would not
            // place the call, so a permission request is made first and the result is handled in
            // the callback.
            int perm = mainAct.checkSelfPermission(Manifest.permission.CALL_PHONE);

            if( perm == PackageManager.PERMISSION_GRANTED ) {
              makePhoneCall(dialIntent, callAction);
              return;
            } else {

              mainAct.setOnRequestPermissionResultCallback(new RequestPermissionResultCallback() {
                @Override
                public void onPermissionRequestResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                  // skipAuthPrompt is set while the system permission dialog is up, so the pause
                  // it causes does not trigger an auth prompt. It is only reset on denial; the
                  // granted path leaves it true.
                  mainAct.skipAuthPrompt = true;
                  // Called with the result of the permission request once the user
                  // accepts or denies it
                  switch (requestCode) {
                    // request code of the CALL_PHONE permission request below
                    case 34567: {
                      // Request for phone call
                      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        makePhoneCall(dialIntent, callAction);
                      } else {
                        // If user press deny
                        mainAct.skipAuthPrompt = false;
                        activity.showError( ApiInstance.activityHelper.getLocalizedString("Phone permission denied"));
                      }
                    }
                  }
                }
              });

              // Set before requesting the permission, so the activity pause caused by the
              // permission dialog is already covered.
              mainAct.skipAuthPrompt = true;

              mainAct.requestPermissions(new String[]{Manifest.permission.CALL_PHONE},34567);

              return;

            }

          }
        };
        otherButtons.add(okField);

        // Any open alert is dismissed before the call confirmation is shown, so the two alerts
        // never stack.
        mainAct.dismissAlertView(true, new ActivityBase.AlertViewAction() {
          @Override
          public void onAlertViewDismissed() {
            mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Call"), null, callAction.value, mainAct.getString(android.R.string.cancel), otherButtons, false, null);
          }
        });
      } else if (action.type.equals("webview"))  {

        mainAct.hideError(    );

        navigationController.showWebViewModal(action.value, new NavigationController.WebViewHandler() {

          @Override
          public void onViewInflated(View view) {
            View cancelView = view.findViewById(R.id.modal_webview_cancel_button);

            // Hide the cancel button since the web view will display a done button
            cancelView.setVisibility(View.GONE);

            View doneView = view.findViewById(R.id.modal_webview_done_button);
            doneView.setVisibility(View.VISIBLE);

            doneView.findViewById(R.id.modal_webview_done_button).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                navigationController.hideModalScreen();
              }
            });
          }

          @Override
          public void onPageStarted(View view, WebView webView, String url) {

          }

          @Override
          public void onPageFinished(View view, WebView webView, String url) {

          }

          // Returning false lets the WebView load every navigation itself.
          @Override
          public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            return false;
          }
        });
      } else if (action.type.equals("idVerification")) {

        mainAct.hideError(    );
        // FIDO verification needs the network; when offline the standard no-internet error is
        // shown instead.
        if ( Misc.isNetworkAvailable(activity) ) {
          mainAct.onFidoAuthAction(action);
        } else {
          displayNoInternetError();
        }

      } else if (action.type.equals("openUrl")) {
        openUrlAction(action,this);
      } else if (action.type.equals("pushAlert")) {
        Logger.TDLogI(this, " handleAction type: pushAlert, params: " + action.data);
        // A pushAlert with no data or an empty message_text shows nothing. Every other key falls
        // back to a localized or system default.
        if (action.data == null) {
          return;
        }
        String message = action.data.optString("message_text");
        if (message.isEmpty()) {
          return;
        }
        String alertTitle = action.data.optString("alert_title");
        if (alertTitle.isEmpty()) {
          alertTitle = ApiInstance.activityHelper.getLocalizedString("Alert");
        }
        String cancelButtonTitle = action.data.optString("cancel_button_title");
        if (cancelButtonTitle.isEmpty()) {
          cancelButtonTitle = ApiInstance.activityHelper.getLocalizedString("Not now");
        }
        String actionButtonTitle = action.data.optString("action_button_title");
        if (actionButtonTitle.isEmpty()) {
          actionButtonTitle = activity.getString(android.R.string.ok);
        }
        String actionButtonImage = action.data.optString("action_button_image");
        String actionType = action.data.optString("action");
        String actionValue = action.data.optString("value");

        ArrayList<Field> buttons = new ArrayList<>();
        // The action button is only added when both action and value are present. It reuses the
        // whole push payload as its action data.
        if ((!actionValue.isEmpty()) && (!actionType.isEmpty())) {
          final Field actionButtonField = new Field();
          actionButtonField.title = actionButtonTitle;
          actionButtonField.color = "purple";
          actionButtonField.image = actionButtonImage;

          final Action fieldAction = new Action();
          actionButtonField.action = fieldAction;

          fieldAction.type = actionType;
          fieldAction.value = actionValue;
          fieldAction.data = action.data;

          buttons.add(actionButtonField);
        } else if (action.data.optString("cancel_button_title").isEmpty()) {
          cancelButtonTitle = activity.getString(android.R.string.ok); // In case no other fields
        }

        mainAct.showAlertView(alertTitle, null, message,
            cancelButtonTitle, buttons, false, null);
      } else if (action.type.equals("createField")) {
        BaseViewControllerUtils.createField(this, action.data);
      } else if (action.type.equals("deleteField")) {
        BaseViewControllerUtils.deleteField(this, action.data);
      } else if (action.type.equals("alert")) {
        String message = action.value;

        String alertColor = this.screenData.barColor;
        // Only blank or exactly lowercase "white" falls back to lightBlue here; unlike the call
        // branch, the match is case-sensitive.
        if ((alertColor.isEmpty()) ||
            (alertColor.equals("white")) ) {
          alertColor = "lightBlue";
        }

        ArrayList<Field> otherButtons = new ArrayList<>();
        Field okField = new Field();
        okField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        okField.color = alertColor;
        okField.clickActionListener = new ClickActionListener() {
          @Override
          public void onFieldClicked(Field field) {
            mainAct.dismissAlertView(true);
          }
        };

        otherButtons.add(okField);

        mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("We're sorry"), null, message,
            null, otherButtons, false, null);
      } else if (action.type.equals("gardafenHelp")) {

        String message = action.value;

        String alertColor = this.screenData.barColor;
        if ((alertColor.isEmpty()) ||
            (alertColor.equals("white")) ) {
          alertColor = "lightBlue";
        }

        ArrayList<Field> otherButtons = new ArrayList<>();
        Field okField = new Field();
        okField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        okField.color = alertColor;
        okField.clickActionListener = new ClickActionListener() {
          @Override
          public void onFieldClicked(Field field) {
            mainAct.dismissAlertView(true);
          }
        };
        otherButtons.add(okField);

        final Field callField = new Field();
        // The button title and the dialed number both come from getDisplayPhone. The number then
        // goes through the "call" branch, which strips dashes and parentheses.
        callField.title = ApiInstance.activityHelper.getLocalizedString("Call %s", ApiInstance.activityHelper.getDisplayPhone());
        callField.color = alertColor;
        callField.image = "icn-phonenumber";
        callField.clickActionListener = new ClickActionListener() {
          @Override
          public void onFieldClicked(Field field) {
            final Action callActionField = new Action();
            callActionField.type = "call";
            callActionField.value = ApiInstance.activityHelper.getDisplayPhone();

            // The call action waits until the help alert is gone, because the call branch itself
            // dismisses and reshows an alert.
            mainAct.dismissAlertView(true, new ActivityBase.AlertViewAction() {
              @Override
              public void onAlertViewDismissed() {
                handleAction(callActionField, null);
              }
            });
          }
        };
        otherButtons.add(callField);

        mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("We're sorry"), null, message,
            null, otherButtons, false, null);
      } else if (action.type.equals("gardafenAppStore")) {

        final String appPackageName = mainAct.getPackageName();

        ArrayList<Field> otherButtons = new ArrayList<>();
        Field okField = new Field();
        okField.title = ApiInstance.activityHelper.getLocalizedString("Okay");
        okField.color = this.screenData.barColor;
        okField.clickActionListener = new ClickActionListener() {
          @Override
          public void onFieldClicked(Field field) {
            mainAct.dismissAlertView(true);
            try {
              // The market: scheme needs a Play Store app. When none is installed,
              // ActivityNotFoundException triggers the https fallback, which any browser can open.
              mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
              mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
          }
        };
        otherButtons.add(okField);

        mainAct.showAlertView(ApiInstance.activityHelper.getLocalizedString("Go to Play Store"), null, ApiInstance.activityHelper.getLocalizedString("\"You will be redirected to the Google Play Store.\""),
            activity.getString(android.R.string.cancel), otherButtons, false, null);
      } else if (action.type.equals("rateApp")) {
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        // Both review steps run asynchronously. A failed request is silently dropped, and Play
        // decides whether the dialog actually appears.
        manager.requestReviewFlow().addOnCompleteListener(task -> {
          if (task.isSuccessful()) {
            // Received the `ReviewInfo` object
            final ReviewInfo reviewInfo = task.getResult();
            manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(task1 -> {
              // The flow has finished; the app flow continues regardless of the result.
            });
          }
        });
      } else if (action.type.equals("enableField")) {

        // Footer fields are searched too. Every field with a matching name is enabled, not just
        // the first, and only CallToActionButton views are affected.
        List<Field> allFields = new ArrayList<>(screenData.fields);
        allFields.addAll(screenData.footerFields);
        for (Field otherField : allFields)
        {
          if (otherField.name.equals(action.value))
          {
            if (otherField.view instanceof CallToActionButton)
            {
              ((CallToActionButton)otherField.view).setEnabled(true);
            }
          }
        }
      } else if (action.type.equals("appStore")) {

        try {
          mainAct.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + action.value)));
        } catch ( android.content.ActivityNotFoundException anfe) {
          mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + action.value)));
        }
      } else if ( action.type.equals("selector")) {

        if (( action.needsValidation ) && !validateFieldCompletion(field))
        {
          return;
        }

        // An empty selector value is ignored after validation passes.
        if ( !action.value.isEmpty() ) {
          invokeSelector(action, field);
        }
      } else if (action.type.equals("update_consult")) {
        // attempt to log into the incoming video consult.

        if ( action.data == null ) {
          return;
        }
        String consultationId = action.data.optString("consultation_id");
        String consultStatus = action.data.optString("consult_status");

        if ( (consultationId.isEmpty()) ||
            (consultStatus.isEmpty()) ) {
          return;
        }

        Logger.TDLogI(this, " handleAction, update_consult, consultation id: " + consultationId + ", status: " + consultStatus);

        // A cancelled consult first shows the help alert, then continues below. The notification
        // path returns for Cancelled, while the non-notification path can still reach
        // joinVideoAlert.
        if ( consultStatus.equalsIgnoreCase("Cancelled") ) {
          String statusText = action.data.optString("status_text");
          if ( statusText.isEmpty() ) {
            statusText = ApiInstance.activityHelper.getLocalizedString("Your visit has been cancelled.");
          }

          Action gardafenHelpAction = new Action();
          gardafenHelpAction.type = "gardafenHelp";
          gardafenHelpAction.value = statusText;

          handleAction(gardafenHelpAction, null);
        }

        boolean appLaunchedFromNotification = action.data.optBoolean("push_from_notification");
        Logger.TDLogI(this, " handleAction, appLaunchedFromNotification: " + appLaunchedFromNotification);
        if ( appLaunchedFromNotification ) {
          // if it's cancelled or completed, do not load the URL
          if ( (consultStatus.equalsIgnoreCase("Cancelled")) ||
               (consultStatus.equalsIgnoreCase("Completed")) ) {
            return;
          }

          // This action object is changed into a "url" action in place and dispatched again. Its
          // data is copied into a new JSONObject with a loading message and showHUD=true, so the
          // request runs behind a HUD.
          action.type = "url";
          try {
            JSONObject jsonObject = new JSONObject(action.data.toString());
            jsonObject.put("message", "Loading your video visit");
            jsonObject.put("showHUD", true);

            action.data = jsonObject;
          } catch (JSONException e) {
          }
          handleAction(action,null);
        } else {

          if ((ApiInstance.videoConsultRunning) && (mainAct.videoRoomViewController != null)) {

            // The IDs are compared as ints. A consultation_id that is not numeric yields 0, so the
            // join alert is shown unless the running consult's id is also 0.
            int incomingConsultId = action.data.optInt("consultation_id");
            int currentConsultId = mainAct.videoRoomViewController.consultId;

            if ( incomingConsultId != currentConsultId ) {
              joinVideoAlert(action.data);
            }
          } else {
            joinVideoAlert(action.data);
          }
        }
      } else if (action.type.equals("url")) {
        if (( action.needsValidation ) && !validateFieldCompletion(field))
        {
          return;
        }
        if(Misc.isNetworkAvailable(activity)) {
          //build up response data into url req data
          if (urlRequest != null) {
            // Hidden fields from this screen and then from the last response are merged into the
            // old request. Its params are then replaced by buildURLRequest on the next line.
            urlRequest.populateParams(responseHiddenFields);
            if (urlResponse != null)
              urlRequest.populateParams(urlResponse.responseHiddenFields);
          }

          // Action data is merged last, so its keys override built request parameters of the same
          // name.
          urlRequest = buildURLRequest();

          if (action.data != null) {
            urlRequest.populateParams(action.data);
          }
          // The loading HUD is shown by default for views that cannot show their own indicator,
          // and for card screens with no field. Otherwise showHUD must be requested through data,
          // given as either true or 1, or through the TDActionNavShowHUD pre-navigation flag.
          final boolean showLoading = ((field != null && field.view != null && !(field.view instanceof IndicatorViewActions)) || (field == null && screenData.params.contains("TDScreenOptionIsCard")));
          boolean showHUD = showLoading;
          if(!showLoading){
            if(field == null && (action.data != null && (action.data.optBoolean("showHUD") || action.data.optInt("showHUD",0) == 1))){
              showHUD = true;
            } else if(field != null && (field.view instanceof CallToActionButton || field.view instanceof IconButton)){
              if(action.data != null && (action.data.optBoolean("showHUD") || action.data.optInt("showHUD",0) == 1)){
                showHUD = true;
              }
            }
          }

          if(action.preNavigation.contains("TDActionNavShowHUD")){
            showHUD = true;
          }

          final boolean showHudFinal = showHUD;

          Runnable apiRunner = new Runnable() {
            @Override
            public void run() {
              // The request work is posted to the main handler, because apiRunner may be invoked
              // from a pre-navigation callback off the UI thread.
              mainAct.getHandler().post(new Runnable() {
                @Override
                public void run() {
                  // One leading slash is removed so the path joins cleanly with the API base. For
                  // example, "/members/me" becomes "members/me".
                  if(action.value.startsWith("/")) {
                    action.value = action.value.replaceFirst("\\/", "");
                  }

                  if(showHudFinal) {
                    String message = ApiInstance.activityHelper.getLocalizedString("One moment please...");
                    if(action.data != null && action.data.has("message")) {
                      message = action.data.optString("message");
                    }

                    String title = null;
                    if(action.data != null && action.data.has("title")) {
                      title = action.data.optString("title");
                    }

                    Logger.TDLogI(this, " showing HUD view : " + message);
                    // When the HUD is shown, it is handed the request params and the completion
                    // controller, and no request is executed in this branch. The button's own
                    // spinner is stopped because the HUD replaces it.
                    mainAct.showHUDView(getCompletionController(action), title, message, urlRequest.params, action, field);

                    if ( field != null ) {
                      if ( field.view != null ) {
                        if ( field.view instanceof CallToActionButton ) {
                          ((CallToActionButton)field.view).stopActivityIndicatorView();
                        }
                      }
                    }

                  } else {
                    //organize request data hashmap to save over from previous request
                    urlRequest = buildURLRequest();
                    // pass the logged in member id unless this is the auth overlay
                    if (ApiInstance.currentUser != null && !isAuthOverlay())  {
                      // Misc.parseInt returning -1 marks a missing or invalid member ID, and that
                      // value is never sent. The auth overlay is excluded because it may run
                      // before a member is logged in.
                      int currentMemberId = Misc.parseInt(ApiInstance.currentUser.getMemberID());
                      if ( currentMemberId != -1 ) {
                        urlRequest.params.put("logged_in_member_id", currentMemberId);
                      }
                    }

                    // POST is the default; only an exact "GET" method string switches to GET.
                    GardafenAPI.HTTPMethod method = GardafenAPI.HTTPMethod.POST;
                    if (action.method != null && action.method.equals("GET")) {
                      method = GardafenAPI.HTTPMethod.GET;
                    }
                    GardafenAPIRequest urlRequest = new GardafenAPIRequest(field, method);
                    urlRequest.execute( action.value );
                  }
                }
              });
            }
          };

          // When pre-navigation handling takes over, it is responsible for calling apiRunner
          // later. Otherwise the request runs now.
          if(handlePreNavigation(action, null, apiRunner)){
            Logger.TDLogI(this, " url action pre-navigation handled: " + action.preNavigation);
          } else {
            apiRunner.run();
          }
        } else {
          displayNoInternetError();
        }
      } else if (action.type.equals("shareSocial")) {
        mainAct.skipAuthPrompt = true;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String defaultMsg = mainAct.getResources().getString(R.string.share_story_default_text);
        String displayBrand = ApiInstance.activityHelper.getDisplayBrand();
        // Every literal "display_brand" in the share text is replaced with the brand name.
        defaultMsg = defaultMsg.replace("display_brand", displayBrand);
        shareIntent.putExtra(Intent.EXTRA_TEXT, defaultMsg);
        mainAct.startActivity(Intent.createChooser(shareIntent, ApiInstance.activityHelper.getLocalizedString("Share your story!")));
      } else if (action.type.equals("agreement")) {
        final String agreementField = action.value;

        final AgreementViewController agreementVC = new AgreementViewController();

        if ((agreementField!=null) && !agreementField.isEmpty()) {
          agreementVC.agreementField = agreementField;
        }

        agreementVC.presentingVC = this;
        agreementVC.mainAct = mainAct;
        // The read-required help text is only passed on when it is present and non-empty, so
        // AgreementViewController keeps its own default otherwise.
        if ( (getScreen().data != null) &&
             (getScreen().data.containsKey("agreements_read_required_help_text")) ) {
          String readRequiredHelpText = (String)getScreen().data.get("agreements_read_required_help_text");
          if (( readRequiredHelpText != null) && (!readRequiredHelpText.isEmpty())) {
            agreementVC.readRequiredHelpText = readRequiredHelpText;
          }
        }

        // Without action data no agreement modal is shown. Here field is dereferenced without a
        // null check, so an agreement action with data must come from a field.
        if ( action.data != null ) {
          action.field = field;

          boolean isAMOS = field.params.contains("TDFieldOptionIsAgreementAMOS");
          final boolean nonRevocable = field.params.contains("TDFieldOptionNonRevocable");
          try {
            agreementVC.agreementData = JSON.toMap(action.data);
            agreementVC.setAgreementData(agreementVC.agreementData, isAMOS);
            // Cancelling unchecks the agreement checkbox unless the field is non-revocable. Both
            // accept paths null this handler first, because hiding the modal would otherwise run
            // it.
            agreementVC.onCancel = () -> {
              if (!nonRevocable)
              {
                Field f = action.field;
                if (f != null)
                {
                  View view = f.view;
                  if (view instanceof FormCheckboxContainer)
                  {
                    FormCheckboxContainer container = ((FormCheckboxContainer) view);
                    container.setCheckOnForOptionName(false, f.name);
                  }
                }
              }
            };
            String fileUrl = (String) agreementVC.agreementData.get("file_url");
            navigationController.showWebViewModalWithController(fileUrl, agreementVC, new NavigationController.WebViewHandler() {

              @Override
              public void onViewInflated(View view) {
                agreementVC.inflatedView = view;
                agreementVC.setupScreenWithData(agreementVC.getScreen());
                View cancelView = view.findViewById(R.id.modal_webview_cancel_button);
                if (cancelView != null) {
                  cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      navigationController.hideModalScreen();
                    }
                  });
                }

                // AMOS agreements have no Accept button; acceptance arrives through the
                // callback_url redirect handled below.
                if (isAMOS)
                {
                  agreementVC.hideAcceptButton();
                }
                else
                {
                  TDTextView done = (TDTextView) view.findViewById(R.id.modal_webview_done_button);
                  if (done != null) {
                    done.setText(ApiInstance.activityHelper.getLocalizedString("Accept"));
                    done.setVisibility(View.VISIBLE);

                    done.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                        // Null out the onCancel handler from the VC. Otherwise when we hide
                        // the modal, it will execute the cancel handler
                        agreementVC.onCancel = null;

                        if (agreementVC.presentingVC != null) {
                          if ((agreementVC.agreementField != null) && (!agreementVC.agreementField.isEmpty())) {
                            agreementVC.presentingVC.userDidAcceptAgreementField(agreementVC.agreementField);
                          }
                        }

                        navigationController.hideModalScreen();
                      }
                    });
                  }
                }
              }

              @Override
              public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // If this is an AMOS request, and the webview is redirecting to the "callback_url"
                // we intercept the redirect, return true so the webview will ignore it,
                // then pull the results from the querystring of the "url"
                if (isAMOS)
                {
                  String callbackUrl = (String)agreementVC.agreementData.get("callback_url");
                  if ((callbackUrl != null) && (url.contains(callbackUrl))) {

                    Logger.TDLogI(this, " webView handling url: " + url);
                    // Get the "result" querstring parm
                    try {
                      // Everything after the first "result=" is taken, including any later query
                      // parameters, and then URL-decoded as UTF-8 JSON. A URL without "result="
                      // makes indexOf return -1, and substring(-1) throws
                      // StringIndexOutOfBoundsException, which neither catch clause handles.
                      String agreementJSON = url.substring(url.indexOf("result="));
                      agreementJSON = agreementJSON.substring("result=".length());
                      agreementJSON = URLDecoder.decode(agreementJSON, StandardCharsets.UTF_8.toString());
                      JSONObject consentsResults = new JSONObject(agreementJSON);
                      String documentType = consentsResults.optString("document_type");

                      if (agreementVC.presentingVC != null) {
                        if ((agreementVC.agreementField != null) && (!agreementVC.agreementField.isEmpty())) {
                          // Verify that the document resulting from the callback is the one we expected
                          // per the renderer
                          if (documentType.equals(agreementVC.agreementField)) {
                            agreementVC.presentingVC.
                                userDidAcceptAgreementField(agreementVC.agreementField, !nonRevocable);
                          }
                        }
                      }
                    } catch (UnsupportedEncodingException e) {
                      Logger.TDLogE(this, "Error decoding consents callback results: " + e.getMessage());
                    } catch (JSONException e) {
                      Logger.TDLogE(this, "Error decoding consents callback results: " + e.getMessage());
                    }

                    // Then dismiss the modal
                    agreementVC.onCancel = null;
                    navigationController.hideModalScreen();

                    // Prevent the webview from processing the redirect
                    return true;
                  }
                }

                // If we didn't intercept a redirect, let the webView handle the onNavigationRequested
                return false;
              }

              @Override
              public void onPageStarted(View view, WebView webView, String url) {

              }

              @Override
              public void onPageFinished(View view, WebView webView, String url) {

              }
            });
          } catch (JSONException ex) {
            Logger.TDLogE(this, "agreement action exception: " + ex.getMessage());
          }
        }
      } else if ( action.type.equals("alert_url")) {
        String url = action.value;
        // Keys that only style the alert are left out of the request data; every other data key
        // overrides the built request params.
        HashMap<String,Object> data = buildURLRequest().params;
        if ( action.data != null ) {
          Iterator<String> iterator = action.data.keys();
          String keyStr;
          Object valueObject;
          while (iterator.hasNext()) {
            keyStr = iterator.next();

            if (( keyStr.equals("alert_title") ) ||
                ( keyStr.equals("alert_supertitle") ) ||
                ( keyStr.equals("alert_message") ) ||
                ( keyStr.equals("cancel_button_title") ) ||
                ( keyStr.equals("button_title") ) ||
                ( keyStr.equals("button_image") ) ||
                ( keyStr.equals("button_color") ) ) {
              continue;
            }
            valueObject = action.data.opt(keyStr);
            data.put(keyStr, valueObject);
          }

          ArrayList<Field> fields = new ArrayList<>();

          // button title
          Field buttonField = new Field();
          buttonField.title = action.data.optString("button_title").isEmpty() ? activity.getString(android.R.string.ok) : action.data.optString("button_title");

          buttonField.image = action.data.optString("button_image");

          // button color
          String barColor = this.screenData.barColor;
          if ((barColor.isEmpty())) {
            barColor = "purple";
          }

          // The button color falls back to the bar color, and a blank bar color falls back to
          // purple.
          buttonField.color = action.data.optString("button_color").isEmpty() ? barColor : action.data.optString("button_color");

          Action buttonAction = new Action();
          buttonField.action = buttonAction;

          buttonAction.type = "url";
          buttonAction.value = url;
          try {
            buttonAction.data = (JSONObject) JSON.toJSON(data);
          } catch ( Exception jsonE ) {
            // error processing the jsonobject
          }

          fields.add(buttonField);

          mainAct.showAlertView(this,
              action.data.optString("alert_title"),
              action.data.optString("alert_supertitle"),
              action.data.optString("alert_message"),
              null,
              action.data.optString("cancel_button_title"),
              fields,
              false,
              null, false);
        }
      } else if ( action.type.equals("pop_screen") ) {
        navigationController.popScreen(true, false, null);
      } else if (action.type.equals("pop_flow") ) {
        // A parent showing a modal means this flow is a modal, so it is closed. Otherwise the
        // activity is finished only in SDK mode and only for the top nav controller; in any other
        // case nothing happens.
        if ( ( navigationController.getParentNavController() != null ) && (navigationController.getParentNavController().showingModalScreen()) ) {
          navigationController.getParentNavController().hideModalScreen();
        } else {
          if ((Misc.isSdk()) && (navigationController.isTopNavController())) {
            activity.finish();
          }
        }
      } else if ( action.type.equals("calendar") ) {
        if ( action.data == null ) {
          return;
        }
        final TDCalendarUtility calendarUtility = new TDCalendarUtility();
        calendarUtility.init(this, action, new Runnable() {
          @Override
          public void run() {
            // The event is created only once full calendar permission is held after the prompt.
            // Any other outcome goes to the rejection path.
            if (TDCalendarUtility.hasFullPermission(mainAct)) {
              calendarUtility.createCalendarEventWithConsultation(action.data );
            } else {
              calendarUtility.calendarPromptRejected();
            }
          }
        });

      } else if ( action.type.equals("map") ) {
        openMapAction(action);
      } else if ( action.type.equals("trackEvent") ) {
        trackEventAction(action);
      } else if ( action.type.equals("requestLocationPermissionAndContinue") )
      {
        shareLocationScreenShowing = true;
        mainAct.locationHandler.performLocationChecks(this::onLocationPermissionDenied, this);
      } else if ( action.type.equals("oAuth") ) {

        if (( action.needsValidation ) && !validateFieldCompletion(field))
        {
          return;
        }

        if ( Misc.isNetworkAvailable(activity) ) {
          final CallToActionButton ctaButton[] = {null};

          if ( field != null ) {
            View view = field.view;
            if ( view instanceof CallToActionButton ) {
              ctaButton[0] = (CallToActionButton)view;
              ctaButton[0].startActivityIndicatorView();
            }
          }

          // Single-element arrays let the anonymous handler read values that are set after
          // declaration. Redirect verification defaults to on.
          final JSONObject oauthSuccessAction[] = {null};
          final boolean confirmRedirectUrl[] = {true};
          if ( action.data != null ) {
            oauthSuccessAction[0] = action.data.optJSONObject("oAuth_success_action");
            confirmRedirectUrl[0] = action.data.optBoolean("oAuth_verify_redirect_uri", true);
          }

          // A fresh random nonce is appended to the URL and returned with the code, so the success
          // action can be tied to this request. The appended "&" assumes the URL already has a
          // query string.
          String nonce = UUID.randomUUID().toString().replace("-", "");
          Uri oauthUrl = Uri.parse(action.value);
          final String redirectUriString = oauthUrl.getQueryParameter("redirect_uri");
          final String nonceString = nonce;

          String urlWithNonce = action.value + "&nonce=" + nonce;
          Logger.TDLogI(this, " oauth url: " + urlWithNonce);

          navigationController.showWebViewModal(urlWithNonce, new NavigationController.WebViewHandler() {
            @Override
            public void onViewInflated(View view) {
              View title = view.findViewById(R.id.modal_webview_title);
              title.setVisibility(View.GONE);
              View cancelView = view.findViewById(R.id.modal_webview_cancel_button);
              cancelView.setOnClickListener(v -> {
                navigationController.hideModalScreen();
                if (ctaButton[0] != null) {
                  ctaButton[0].stopActivityIndicatorView();
                }
              });
            }

            @Override
            public void onPageStarted(View view, WebView webView, String url) {
              ProgressSpinner progress = view.findViewById(R.id.modal_webview_progress);
              if (progress != null)
              {
                progress.setVisibility(View.VISIBLE);
              }
            }

            @Override
            public void onPageFinished(View view, WebView webView, String url) {
              ProgressSpinner progress = view.findViewById(R.id.modal_webview_progress);
              if (progress != null)
              {
                progress.setVisibility(View.GONE);
              }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
              Uri urlParse = Uri.parse(url);
              String code = urlParse.getQueryParameter("code");
              boolean urlIsValid = true;

              // Determine if we need to validate the redirect uri.
              if (confirmRedirectUrl[0])
              {
                String redirectString = urlParse.getScheme()+"://"+urlParse.getHost();
                urlIsValid = redirectUriString != null && redirectUriString.equals(redirectString);
              }

              // The success action fires only when a non-empty code, a configured success action
              // and a valid redirect are all present. Because this method always returns false,
              // the WebView still loads the redirect URL as well.
              if ((code != null) && (!code.isEmpty())) {
                if ((oauthSuccessAction[0] != null) && (urlIsValid) ) {
                  Action successAction = ScreenParser.parseAction(oauthSuccessAction[0]);
                  try {
                    successAction.data.put("code", code);
                    successAction.data.put("nonce", nonceString);
                  } catch (JSONException e) {
                  }
                  navigationController.hideModalScreen();
                  handleAction(successAction, field);
                }
              }

              return false;
            }
          });
        } else {
          displayNoInternetError();
        }
      } else if ( action.type.equals("oAuthLogin") ) {
        if (( action.needsValidation ) && !validateFieldCompletion(field))
        {
          return;
        }
        if ( Misc.isNetworkAvailable(activity) ) {
          if ( action.data == null ) {
            return;
          }

          CallToActionButton ctaButton = null;
          if ( field != null ) {
            View view = field.view;
            if ( view instanceof CallToActionButton ) {
              ctaButton = (CallToActionButton)view;
              ctaButton.startActivityIndicatorView();
            }
          }

          // User interaction stays disabled until the OAuth callback. Only the failure path
          // re-enables it here, so the completion and password-change actions must restore it.
          ApiInstance.userInteractionEnabled = false;
          HashMap<String, Object> params = buildURLRequest().params;

          try {
            if (params.containsKey("username")) {
              action.data.put("username", params.get("username"));
            }
            // The password is put unconditionally, so a missing key is stored as null.
            // JSONObject.put with a null value removes that key instead of storing it.
            action.data.put("password", params.get("password"));
          }  catch (Exception e) {
            // There's no username or password to dispense
          }

          boolean disableCallToActionButtonUntilFinished = ctaButton != null;

          Action completionAction =
              action.data.has("completion_action") ?
                  ScreenParser.parseAction(action.data.optJSONObject("completion_action"))
                  : null;

          Action changePasswordAction =
              action.data.has("change_password_action") ?
                  ScreenParser.parseAction(action.data.optJSONObject("change_password_action"))
                  : null;

          final CallToActionButton buttonFinal = ctaButton;
          final Action completionActionFinal = completionAction;

          navigationController.oAuthWebView = new OAuthWebView(mainAct, action.value, action.data, (ViewGroup) rootView, disableCallToActionButtonUntilFinished, (success, needsPasswordChange) -> {
            // A password-change requirement takes precedence over success, and runs the change
            // action without the originating field.
            if (needsPasswordChange && changePasswordAction != null) {
              // The password needs to be changed first, so run the change_password_action
              handleAction(changePasswordAction, null);
              if (buttonFinal != null) {
                buttonFinal.stopActivityIndicatorView();
              }
            } else if (success && completionActionFinal != null) {
              handleAction(completionActionFinal, field);
            } else {
              ApiInstance.userInteractionEnabled = true;
              if (buttonFinal != null) {
                buttonFinal.stopActivityIndicatorView();
              }
            }
          });
        } else {
          displayNoInternetError();
        }
      } else if ( action.type.equals("appAuth")) {
        if ( Misc.isNetworkAvailable(activity) ) {
          mainAct.appAuthAction(action);
        } else {
          displayNoInternetError();
        }
      } else if ( action.type.equals("oAuthChangePassword") ) {
        if (( action.needsValidation ) && !validateFieldCompletion(field))
        {
          return;
        }
        CallToActionButton ctaButton = null;
        if ( field != null ) {
          View view = field.view;
          if ( view instanceof CallToActionButton ) {
            ctaButton = (CallToActionButton)view;
            ctaButton.startActivityIndicatorView();
          }
        }

        HashMap<String, Object> params = buildURLRequest().params;

        Object password = params.get("password");

        // action.data is used without a null check, so this action requires data.
        Action completionAction =
            action.data.has("completion_action") ?
                ScreenParser.parseAction(action.data.optJSONObject("completion_action"))
                : null;

        final CallToActionButton buttonFinal = ctaButton;
        final Action completionActionFinal = completionAction;

        OAuthWebView oAuthWebView = navigationController.oAuthWebView;
        // The change only proceeds on an existing OAuth web view that is in the change-password
        // state, and only with a String password. Otherwise nothing happens, and the spinner
        // started above keeps running.
        if (oAuthWebView != null && oAuthWebView.stateChangePassword && password instanceof String) {
          oAuthWebView.changePassword((String) password, (success, needsPasswordChange) -> {
            if (success && completionActionFinal != null) {
              handleAction(completionActionFinal, null);
            } else if (buttonFinal != null) {
              buttonFinal.stopActivityIndicatorView();
            }
          });
        }
      } else if ( action.type.equals("dismissKeyboard") ) {
        Misc.hideSoftKeyboard(activity);
      } else if ( action.type.equals("chatPollingStart")) {
        startChatPollingService(action.data);
      } else if ( action.type.equals("chatPollingStop")) {
        stopChatPollingService();
      } else if (action.type.equals("submitFieldsStoredData")) {
        submitFieldsStoredData(action);
      } else if ( action.type.equals("chatAgentTyping")) {
        chatAgentTypingAction(action);
      } else if ( action.type.equals("email")) {
        launchEmailIntent(action);
      } else if ( action.type.equals("popToScreenName")) {
        navigationController.popScreen(true, false, action.value);
      } else if ( action.type.equals("dialog") ) {
        handleDialogAction(action);
      } else if ( action.type.equals("showBiometricPrompt")) {
        promptBiometrics();
      }
    }
  }
}
