/*
 * Shows a list of uploaded images built from the "images" array in screen_data, with a footer
 * button that opens the photo picker. getListData supplies the JSON array, and setDataRows turns
 * each object into a TableRowData. Picked photos go through the PhotoHandler callback into a modal
 * screen; its name defaults to "PhotoModal" and can be overridden by "modal_screen" in the screen
 * data. When an upload completes, the modal is popped, the list is reloaded from the result and it
 * is scrolled to the top.
 */
package com.gardafen.members.sdk.controllers;

import android.text.SpannableStringBuilder;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.ImageUploader;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.PhotoHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ImagesListViewController extends ListViewController
    implements ImageUploader.OnPhotoUploadCompleteListener {

  public static final String NAME = "ImagesListViewController";

  @Override
  public void setupScreenWithData(Screen screenData) {
    super.setupScreenWithData(screenData);

    photoHandler = new PhotoHandler(mainAct, photo -> {
      presentPhotoEditScreen(photo);
    });
  }

  @Override
  public void setDataRows() {
    // With no data the method returns before the clear below, so the existing rows stay as they
    // are.
    if (recentDataArray == null) {
      return;
    }

    tableRows.clear();

    for (int i = 0; i < recentDataArray.length(); i++) {
      JSONObject dataObj = recentDataArray.optJSONObject(i);
      // Entries that are not JSON objects are skipped, so the row count can be smaller than the
      // array length.
      if (dataObj == null) {
        continue;
      }

      SpannableStringBuilder subString;
      String value;

      // optString returns an empty string when "sub_label" is absent, and that selects the
      // fallback of the formatted created_at date.
      value = dataObj.optString("sub_label");
      if (value.isEmpty()) {
        value = Misc.fullDateTimeFormatWithTimeZonePlus(null,
            dataObj.optString("created_at"));
        // The " at " separator becomes a newline, so "<date> at <time>" shows as two lines; a
        // formatted value without " at " stays on one line.
        value = value.replace(" " + "at" + " ", "\n");
        subString = new SpannableStringBuilder(value);
      } else {
        subString = new SpannableStringBuilder(value);
        Misc.applyBoldToPrefix(subString, value);
      }

      TableRowData rowData = new TableRowData(
          dataObj.optString("description"),
          subString,
          dataObj,
          this);
      rowData.showCarrot = false;
      // optBoolean defaults to false and optInt to 0, so a row without "user_interaction_enabled"
      // is disabled and missing ids read as 0.
      rowData.enabled = dataObj.optBoolean("user_interaction_enabled");
      rowData.memberID = dataObj.optInt("member_id");
      rowData.attachmentID = dataObj.optInt("member_attachment_id");
      rowData.iconPath = dataObj.optString("icon_download_path");

      tableRows.add(rowData);
    }
  }

  @Override
  public JSONArray getListData() {
    JSONArray arrayData = null;
    // Returns null when screen_data is absent, is not a JSONObject, or has no "images" array.
    Object objData = screenData.data.get("screen_data");
    if (objData instanceof JSONObject) {
      arrayData = ((JSONObject) objData).optJSONArray("images");
    }
    return arrayData;
  }

  @Override
  public String listTitle(boolean isPlural) {
    // Only the screen named "ImagesList" uses its own title, and it ignores isPlural; every other
    // screen defers to the superclass.
    if (screenData.name.equals("ImagesList")) {
      return screenData.title;
    }

    return super.listTitle(isPlural);
  }

  @Override
  public String footerAddText() {
    String rootDataValue;
    // Any value that is not a String, including an absent key, falls back to the localized "Add
    // File" label.
    Object object = Misc.screenDataObject(screenData, "footer_text");
    if (object instanceof String) {
      rootDataValue = (String) object;
    } else {
      rootDataValue = ApiInstance.activityHelper.getLocalizedString("Add File");
    }
    return rootDataValue;
  }

  @Override
  public void onFooterButtonTapped() {
    // The picker options here are read from the screen's params, not from a field's params.
    photoHandler.updateUploadOptions(
        screenData.params.contains("TDScreenOptionShowFilePicker"),
        screenData.params.contains("TDScreenOptionSuppressPhotoOptions"));
  }

  private void presentPhotoEditScreen(Photo photo) {
    // If no screen is found under the configured name, nothing is presented and the picked photo
    // is dropped.
    Screen modalScreen = ApiInstance.data.getScreenByName(getPhotoModalScreenName());
    if (modalScreen == null) {
      return;
    }
    modalScreen.data.put("photo_data", photo);
    modalScreen.data.put("photo_modal_action_data", this);

    PhotoModalViewController modalController = new PhotoModalViewController();
    modalController.screenData = modalScreen;
    modalScreen.barColor = screenData.barColor;
    modalController.callingController = this;
    modalScreen.params = screenData.params;

    if (buildURLRequest().params.containsKey("member_id")) {
      modalController.urlRequest.params.put("member_id",
          buildURLRequest().params.get("member_id"));
    }

    final NavigationController navigationController = mainAct.navigationController;
    if ((navigationController.presentedViewController != null)
        && (navigationController.presentedViewController.navigationController != null)) {
      navigationController.presentedViewController.navigationController.showModalScreen(
          modalController, null);
    } else {
      navigationController.showModalScreen(modalController, null);
    }
  }

  private String getPhotoModalScreenName() {
    // The default name is replaced only when "modal_screen" holds a String.
    String photoModalScreenName = "PhotoModal";
    Object object = Misc.screenDataObject(screenData, "modal_screen");
    if (object instanceof String) {
      photoModalScreenName = (String) object;
    }
    return photoModalScreenName;
  }

  @Override
  public void onUploadComplete(JSONObject result) {
    // The back press dismisses the modal before the reload, and the scroll then brings the
    // refreshed list back to its top.
    activity.onBackPressed();
    super.reloadWithData(result);
    rootScrollView.scrollTo(0, 0);
  }
}
