/*
 * Requests temperature readings from an external Kinsa app, shows them as an HTML list, adds them
 * to the screen's URL requests and lets the user clear them. Readings are held in the static
 * kinsaData string as JSON text. Within this class it is only ever set to null: on delete, on a
 * parse failure and in onStop. refreshFields switches the four optional fields between a no-data
 * layout (help text, default button title) and a data layout (readings, delete button, "retrieve
 * again" title); it runs at setup and on every resume. Before sending the intent, the get-data
 * button checks the installed Kinsa app's version against 5.4.0 and shows an update alert with a
 * Play Store link when the app is outdated.
 */
package com.gardafen.members.sdk.controllers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.HTMLTextField;

import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("ClassExplicitlyExtendsObject")
public final class KinsaViewController extends BaseViewController {

  /**
   * Captured from the button's Field on each tap, so setFieldsDefault can restore this title only
   * after at least one tap.
   */
  private String defaultGetKinsaButtonTitle;

  public static final String NAME = "KinsaViewController";
  private View deleteKinsaDataButton, getKinsaDataButton, kinsaDataTextField, kinsaHelpTextField;
  /**
   * Static, so it is shared by all instances and outlives any single controller until onStop, a
   * delete or a parse failure clears it.
   */
  @SuppressWarnings({"StaticVariableMayNotBeInitialized", "StaticVariableUsedBeforeInitialization"})
  public static String kinsaData;

  @SuppressWarnings("StringConcatenationMissingWhitespace")
  @Override
  public void setupScreenWithData(Screen aData) {
    super.setupScreenWithData(aData);

    deleteKinsaDataButton = fields.get("delete_kinsa_data_button");
    getKinsaDataButton = fields.get("get_kinsa_data_button");
    kinsaDataTextField = fields.get("kinsa_data_text");
    kinsaHelpTextField = fields.get("kinsa_help_text");

    // Runs before the listeners are attached so the first layout already matches whatever
    // kinsaData holds.
    refreshFields();

    if (getKinsaDataButton != null) {
      getKinsaDataButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {

          // The Field's title is recorded here because refreshFields may later overwrite the label
          // with the "retrieve again" text.
          if (getKinsaDataButton instanceof FieldValueHandler) {
            Field kinsaField = ((FieldValueHandler) getKinsaDataButton).getField();
            if (kinsaField != null) {
              defaultGetKinsaButtonTitle = kinsaField.title;
            }
          }

          // The spinner runs for a fixed 500 ms whether or not the Kinsa app launches.
          if (getKinsaDataButton instanceof CallToActionButton) {
            ((CallToActionButton) getKinsaDataButton).startActivityIndicatorView();
            getKinsaDataButton.postDelayed(new Runnable() {
              @Override
              public void run() {
                ((CallToActionButton) getKinsaDataButton).stopActivityIndicatorView();
              }
            }, 500);
          }
          openKinsaApp();
        }
      });
    }

    if (deleteKinsaDataButton != null) {

      deleteKinsaDataButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          showDeleteKinsaDataConfirmationDialog();
        }
      });
    }
  }

  private void showDeleteKinsaDataConfirmationDialog() {
    ArrayList<Field> alertFields = new ArrayList<>();
    String tempColor = null;
    Field deleteButtonField = new Field();
    deleteButtonField.title = getDeleteKinsaDataAlertButton();

    // Reuse the color of the get Kinsa data button when it has one,
    // otherwise fall back to the top screen's bar color.
    if (getKinsaDataButton != null) {
      if (getKinsaDataButton instanceof FieldValueHandler) {
        Field f = ((FieldValueHandler) getKinsaDataButton).getField();
        if (f != null) {
          tempColor = f.color;
        }
      }
    }
    if (tempColor != null) {
      deleteButtonField.color = tempColor;
    } else {
      deleteButtonField.color = navigationController.getTopController().screenData.barColor;
    }
    deleteButtonField.clickActionListener = new ClickActionListener() {
      @Override
      public void onFieldClicked(Field clickedField) {
        // The data is cleared only after the alert has finished dismissing, and then the layout
        // falls back to its defaults.
        mainAct.dismissAlertView(true, new ActivityBase.AlertViewAction() {
          @Override
          public void onAlertViewDismissed() {
            kinsaData = null;
            refreshFields();
          }
        });
      }
    };

    alertFields.add(deleteButtonField);

    // No message is shown. The cancel button uses Android's standard cancel string, and the only
    // other button is the delete button built above.
    activity.showAlertView(
        getDeleteKinsaDataAlertTitle(),
        null,
        null,
        activity.getResources().getString(android.R.string.cancel),
        alertFields,
        false,
        null);
  }

  @Override
  public void onActivityResumed() {
    super.onActivityResumed();
    // Returning from the Kinsa app resumes this screen, so the readings are re-rendered from the
    // current kinsaData.
    refreshFields();
  }

  private void refreshFields() {
    if (kinsaData == null) {
      setFieldsDefault();
    } else {
      if (deleteKinsaDataButton != null) {
        deleteKinsaDataButton.setVisibility(View.VISIBLE);
      }
      if (kinsaDataTextField != null) {
        // displayKinsaData shows the text field itself on success and restores the default layout
        // on failure.
        displayKinsaData();
      }
      if (kinsaHelpTextField != null) {
        kinsaHelpTextField.setVisibility(View.GONE);
      }
      if (getKinsaDataButton != null) {
        if (getKinsaDataButton instanceof CallToActionButton) {
          ((CallToActionButton) getKinsaDataButton).getLabel().setText(getRetrieveDataAgainString());
        }
      }
    }
  }

  private void setFieldsDefault() {
    if (deleteKinsaDataButton != null) {
      deleteKinsaDataButton.setVisibility(View.GONE);
    }
    if (kinsaDataTextField != null) {
      kinsaDataTextField.setVisibility(View.GONE);
    }
    if (kinsaHelpTextField != null) {
      kinsaHelpTextField.setVisibility(View.VISIBLE);
    }
    if (getKinsaDataButton != null) {
      if (getKinsaDataButton instanceof CallToActionButton) {
        // Until the first tap this title is null, so the label keeps its laid-out text.
        if (defaultGetKinsaButtonTitle != null) {
          ((CallToActionButton) getKinsaDataButton).getLabel().setText(defaultGetKinsaButtonTitle);
        }
      }
    }
  }

  private String getRetrieveDataAgainString() {
    String retrieveString = null;
    // optString returns an empty string for a missing key, so the null check only catches
    // screen_data not being a JSONObject. Every text getter below follows this pattern with its
    // own key and localized default.
    Object dataObject = screenData.data.get("screen_data");
    if (dataObject instanceof JSONObject) {
      retrieveString = ((JSONObject) dataObject).optString("update_kinsa_data_text");
    }
    if ((retrieveString == null) || (retrieveString.isEmpty())) {
      retrieveString = ApiInstance.activityHelper.getLocalizedString("Retrieve Kinsa data again");
    }
    return retrieveString;
  }

  private String getDeleteKinsaDataAlertTitle() {
    String retrieveString = null;
    Object dataObject = screenData.data.get("screen_data");
    if (dataObject instanceof JSONObject) {
      retrieveString = ((JSONObject) dataObject).optString("delete_kinsa_data_alert_title");
    }
    if ((retrieveString == null) || (retrieveString.isEmpty())) {
      retrieveString = ApiInstance.activityHelper.getLocalizedString("Are you sure?");
    }
    return retrieveString;
  }

  private String getDeleteKinsaDataAlertButton() {
    String retrieveString = null;
    Object dataObject = screenData.data.get("screen_data");
    if (dataObject instanceof JSONObject) {
      retrieveString = ((JSONObject) dataObject).optString("delete_kinsa_data_alert_button");
    }
    if ((retrieveString == null) || (retrieveString.isEmpty())) {
      retrieveString = ApiInstance.activityHelper.getLocalizedString("Delete Kinsa Data");
    }
    return retrieveString;
  }

  private String getUpdateKinsaAppAlertTitle() {
    String retrieveString = null;
    Object dataObject = screenData.data.get("screen_data");
    if (dataObject instanceof JSONObject) {
      retrieveString = ((JSONObject) dataObject).optString("update_kinsa_app_alert_title");
    }
    if ((retrieveString == null) || (retrieveString.isEmpty())) {
      retrieveString = ApiInstance.activityHelper.getLocalizedString("Kinsa needs to be updated");
    }
    return retrieveString;
  }

  private String getUpdateKinsaAppAlertMessage() {
    String retrieveString = null;
    Object dataObject = screenData.data.get("screen_data");
    if (dataObject instanceof JSONObject) {
      retrieveString = ((JSONObject) dataObject).optString("update_kinsa_app_alert_message");
    }
    if ((retrieveString == null) || (retrieveString.isEmpty())) {
      // The display brand fills the %s placeholder in the default message.
      retrieveString = ApiInstance.activityHelper.getLocalizedString("Please update the Kinsa app so it's compatible with the %s app", ApiInstance.activityHelper.getDisplayBrand());
    }
    return retrieveString;
  }

  private String getUpdateKinsaAppAlertButton() {
    String retrieveString = null;
    Object dataObject = screenData.data.get("screen_data");
    if (dataObject instanceof JSONObject) {
      retrieveString = ((JSONObject) dataObject).optString("update_kinsa_app_alert_button");
    }
    if ((retrieveString == null) || (retrieveString.isEmpty())) {
      retrieveString = ApiInstance.activityHelper.getLocalizedString("Update Kinsa App");
    }
    return retrieveString;
  }

  private String getUpdateKinsaAppAlertCancelButton() {
    String retrieveString = null;
    Object dataObject = screenData.data.get("screen_data");
    if (dataObject instanceof JSONObject) {
      retrieveString = ((JSONObject) dataObject).optString("update_kinsa_app_alert_cancel_button");
    }
    if ((retrieveString == null) || (retrieveString.isEmpty())) {
      retrieveString = ApiInstance.activityHelper.getLocalizedString("Not Now");
    }
    return retrieveString;
  }

  /**
   * Readings are dropped whenever this controller stops, so any later request leaves out
   * kinsa_data.
   */
  @Override
  public void onStop() {
    //noinspection AssignmentToStaticFieldFromInstanceMethod
    kinsaData = null;
  }

  /**
   * Pairs a formatted Fahrenheit value with its parsed and display timestamps so entries can be
   * sorted by time.
   */
  private class KinsaEntry implements Comparable {
    String degreesFormatted;
    DateTime timestamp;
    String formattedTimestamp;

    KinsaEntry(String aDegreesFormatted, DateTime aTimestamp, String aFormattedTimestamp) {
      degreesFormatted = aDegreesFormatted;
      timestamp = aTimestamp;
      formattedTimestamp = aFormattedTimestamp;
    }

    @SuppressWarnings("ProhibitedExceptionDeclared")
    @Override
    public int compareTo(Object aO) throws ClassCastException {
      // The comparison is reversed (the other entry's time against this one's), so sorting puts
      // the newest entry first. Comparing with anything other than a KinsaEntry throws
      // ClassCastException.
      return ((KinsaEntry) aO).timestamp.compareTo(timestamp);
    }
  }

  @SuppressWarnings({"StringConcatenationInsideStringBufferAppend", "StringConcatenationMissingWhitespace"})
  private void displayKinsaData() {
    try {
      // kinsaData must be a JSON object with an "entries" array. A parse error, a missing key or
      // an empty array all end in the catch below.
      JSONObject readingObject = new JSONObject(kinsaData);
      JSONArray entriesArray = readingObject.getJSONArray("entries");

      ArrayList<KinsaEntry> kinsaEntries = new ArrayList<>();

      if (entriesArray.length() == 0) {
        // An empty array is thrown on purpose so that it takes the same error path as malformed
        // data.
        throw new Exception("no kinsa entries");
      } else {
        parseKinsaEntries(entriesArray, kinsaEntries);
        String currentText = "";
        currentText += "<b>Kinsa Data:</b><ul>";
        // Lists up to the nine newest entries and stops early when there are fewer.
        for (int i = 0; i < 9; i++) {
          if (i == kinsaEntries.size()) {
            break;
          }
          KinsaEntry tempEntry = kinsaEntries.get(i);
          currentText += "<li>" + tempEntry.degreesFormatted + "&deg;" + "&nbsp;-&nbsp;" + tempEntry.formattedTimestamp + "</li>";
        }
        // The tenth line depends on the count. With exactly 10 entries the last entry is listed
        // itself. With 14, nine are listed and then "5 more entries since" the date of index 13,
        // which is the oldest entry because of the newest-first sort.
        if (kinsaEntries.size() == 10) {
          KinsaEntry tempEntry = kinsaEntries.get(9);
          currentText += "<li>" + tempEntry.degreesFormatted + "&deg;" + "&nbsp;-&nbsp;" + tempEntry.formattedTimestamp + "</li>";
        } else if (kinsaEntries.size() > 10) {
          currentText += "<li>" + (kinsaEntries.size() - 9) + " more entries since " + kinsaEntries.get(kinsaEntries.size() - 1).timestamp.toString(DateTimeFormat.forPattern("MM/dd/YY")) + "</li>";
        }
        currentText += "</ul>";
        ((HTMLTextField) kinsaDataTextField).setHtmlData(currentText);
        kinsaDataTextField.post(new Runnable() {
          @Override
          public void run() {
            kinsaDataTextField.setVisibility(View.VISIBLE);
          }
        });
      }
    } catch (final Exception e) {
      // After a failure the bad data is discarded so that later refreshes and requests do not
      // reuse it, and the default layout is restored on the view's message queue.
      Logger.TDLogE(this, "Unable to load Kinsa data: " + e.getMessage());
      activity.showError(ApiInstance.activityHelper.getLocalizedString("Error") + " : " + ApiInstance.activityHelper.getLocalizedString("Unable to load Kinsa data"));

      //noinspection AssignmentToStaticFieldFromInstanceMethod
      kinsaData = null;
      kinsaDataTextField.post(new Runnable() {
        @Override
        public void run() {
          setFieldsDefault();
        }
      });
    }
  }

  @SuppressWarnings("SameParameterValue")
  private void parseKinsaEntries(JSONArray aEntriesArray, ArrayList<KinsaEntry> aKinsaEntriesFilled) throws Exception {
    // if there's entries, parse them out, format friendly strings, sort by date
    for (int index = 0; index < aEntriesArray.length(); index++) {
      JSONObject currentEntry = aEntriesArray.getJSONObject(index);
      // Converts Celsius to Fahrenheit: 37.0 × 1.8 = 66.6, plus 32 = 98.6, which is formatted to
      // one decimal as "98.6" using the default locale.
      double currentDegrees = currentEntry.getDouble("degreesCelsius");
      currentDegrees *= 1.8;
      currentDegrees += 32;
      String currentDegreesFormatted = String.format("%.1f", currentDegrees);
      String currentTimestamp = currentEntry.getString("timestamp");
      // Joda parses the timestamp string; a value it cannot parse throws and aborts the whole
      // list.
      DateTime currentDate = new DateTime(currentTimestamp);
      // Display form is month/day/two-digit year followed by hour:minute and AM/PM.
      String currentTimestampFormatted = currentDate.toString(DateTimeFormat.forPattern("MM/dd/YY h:mm aa"));

      KinsaEntry newEntry = new KinsaEntry(
          currentDegreesFormatted,
          currentDate,
          currentTimestampFormatted);
      aKinsaEntriesFilled.add(newEntry);
    }
    // sort array by most recent date
    Collections.sort(aKinsaEntriesFilled);
  }

  @SuppressWarnings({"StringConcatenationMissingWhitespace", "EmptyCatchBlock", "ImplicitNumericConversion",
      "DuplicateStringLiteralInspection"})
  private void openKinsaApp() {
    // A failed version check is not treated as outdated; the launch below reports a missing app.
    boolean kinsaAppIsOutdated = false;

    try {
      PackageManager pm = activity.getPackageManager();
      PackageInfo pi = pm.getPackageInfo(activity.getResources().getString(R.string.kinsa_package_name), PackageManager.GET_ACTIVITIES);

      String kinsaAppVersion = "";
      // Keeps only digits and dots from the version name, so "5.10.2-beta" becomes "5.10.2". A
      // missing package or a null versionName throws and lands in the catch.
      for (int i = 0; i < pi.versionName.length(); i++) {
        char tempChar = pi.versionName.charAt(i);
        String tempString = Character.toString(tempChar);
        if (tempString.matches("^[0-9]|[.]")) {
          kinsaAppVersion += tempChar;
        }
      }
      // The app counts as outdated only when versionCompare returns a positive value for "5.4.0"
      // against the cleaned version.
      int versionCheck = Misc.versionCompare("5.4.0", kinsaAppVersion);
      kinsaAppIsOutdated = versionCheck > 0;
      Logger.TDLogI(this, "kinsa app version: " + kinsaAppVersion + ", is outdated: " + kinsaAppIsOutdated);
    } catch (Exception error) {
      Logger.TDLogE(this, "error checking kinsa app version " + error.getMessage());
    }


    if (kinsaAppIsOutdated) {
      showKinsaNeedsUpdateError();
    } else {
      // The reply action is built from this app's package name with every "com." removed; for
      // example "com.example.app" gives "example.app.intent.action.DATA_RECEIVED".
      String myAction = activity.getPackageName().replace("com.", "") + ".intent.action.DATA_RECEIVED";

      // The request action comes from resources, and the extras tell the Kinsa app which protocol
      // version to use and which action to reply with.
      Intent kinsaIntent = new Intent(activity.getResources().getString(R.string.kinsa_request_intent_action));
      kinsaIntent.putExtra("version", "1.0");
      kinsaIntent.putExtra("action", myAction);

      try {
        activity.startActivity(kinsaIntent);
        // This flag is set only when the Kinsa activity actually starts.
        mainAct.skipAuthPrompt = true;
      } catch (ActivityNotFoundException anfe) {
        // Reached when no installed activity handles the request action.
        activity.showError(ApiInstance.activityHelper.getLocalizedString("Error") + ": " + ApiInstance.activityHelper.getLocalizedString("Unable to open Kinsa app"));
      }
    }
  }

  private void showKinsaNeedsUpdateError() {
    ArrayList<Field> alertFields = new ArrayList<>();
    String tempColor = null;
    Field deleteButtonField = new Field();
    // This field is the update button: tapping it closes the alert and then opens the store page.
    deleteButtonField.title = getUpdateKinsaAppAlertButton();

    // Reuse the color of the get Kinsa data button when it has one,
    // otherwise fall back to the top screen's bar color.
    if (getKinsaDataButton != null) {
      if (getKinsaDataButton instanceof FieldValueHandler) {
        Field f = ((FieldValueHandler) getKinsaDataButton).getField();
        if (f != null) {
          tempColor = f.color;
        }
      }
    }
    if (tempColor != null) {
      deleteButtonField.color = tempColor;
    } else {
      deleteButtonField.color = navigationController.getTopController().screenData.barColor;
    }
    deleteButtonField.clickActionListener = new ClickActionListener() {
      @Override
      public void onFieldClicked(Field clickedField) {
        mainAct.dismissAlertView(true, new ActivityBase.AlertViewAction() {
          @Override
          public void onAlertViewDismissed() {
            // Open the Kinsa app's Play Store page.
            Misc.launchPlayStore(activity, activity.getResources().getString(R.string.kinsa_package_name));
          }
        });
      }
    };

    alertFields.add(deleteButtonField);

    // Unlike the delete alert, this one shows a message, and its cancel text comes from screen
    // data.
    activity.showAlertView(
        getUpdateKinsaAppAlertTitle(),
        null,
        getUpdateKinsaAppAlertMessage(),
        getUpdateKinsaAppAlertCancelButton(),
        alertFields,
        false,
        null);
  }

  @Override
  public void addParamsToUrlRequest(URLRequest aRequest) {
    super.addParamsToUrlRequest(aRequest);
    // Only non-empty readings are sent, as the raw JSON string under "kinsa_data".
    if ((kinsaData != null) && !kinsaData.isEmpty()) {
      aRequest.params.put("kinsa_data", kinsaData);
    }
  }
}
