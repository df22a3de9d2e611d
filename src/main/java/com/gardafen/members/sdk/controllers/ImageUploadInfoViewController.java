/*
 * Lets the user pick a photo from the "addImageButton" field, opens a photo-editing modal for the
 * chosen photo, and after the upload replaces this screen with an "ImageUploadComplete" screen.
 * setupScreenWithData must run first. It creates the PhotoHandler, whose callback sends each
 * picked photo to presentPhotoEditScreen, and it wires the button's click to showPhotoPicker. The
 * modal receives this controller as its action data and calling controller. onUploadComplete, the
 * upload listener callback, ends the flow.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.ImageUploader;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.PhotoHandler;

import org.json.JSONObject;

@SuppressWarnings("unused")
public final class ImageUploadInfoViewController extends BaseViewController
    implements ImageUploader.OnPhotoUploadCompleteListener {

  public static final String NAME = "ImageUploadInfoViewController";

  @Override
  public void setupScreenWithData(Screen screenData) {
    super.setupScreenWithData(screenData);

    // photoHandler is an inherited field, so showPhotoPicker depends on this assignment having run
    // first.
    photoHandler = new PhotoHandler(mainAct, photo -> {
      presentPhotoEditScreen(photo);
    });

    View addImageButton = fields.get("addImageButton");
    // Only a view implementing FieldValueHandler exposes its Field; a missing button or any other
    // view type leaves the click unwired.
    if (addImageButton instanceof FieldValueHandler) {
      final Field fieldData = ((FieldValueHandler) addImageButton).getField();
      fieldData.clickActionListener = clickedField -> {
        showPhotoPicker(fieldData);
      };
    }
  }

  private void showPhotoPicker(Field fieldData) {
    // The two flags come from the field's params: whether to offer a file picker, and whether to
    // suppress the photo options.
    photoHandler.updateUploadOptions(
        fieldData.params.contains("TDFieldOptionShowFilePicker"),
        fieldData.params.contains("TDFieldOptionSuppressPhotoOptions"));
  }

  private void showUploadCompleteScreen() {
    // Both branches pop the current screen first. On success the completion screen therefore
    // replaces this one instead of stacking above it; if the lookup fails, the user simply goes
    // back.
    BaseViewController vc = Screen.loadScreenByName(activity, "ImageUploadComplete");
    if (vc == null) {
      Logger.TDLogE(this, "showUploadCompleteScreen error: ImageUploadComplete not found");
      activity.onBackPressed();
      return;
    } else {
      activity.onBackPressed();
      navigationController.pushViewController(vc, true);
    }
  }

  private void presentPhotoEditScreen(Photo photo) {
    Screen modalScreen = ApiInstance.data.getScreenByName("PhotoModal");
    if (modalScreen == null) {
      return;
    }
    modalScreen.data.put("photo_data", photo);
    modalScreen.data.put("photo_modal_action_data", this);

    PhotoModalViewController modalController = new PhotoModalViewController();
    modalController.screenData = modalScreen;
    // The modal takes this screen's bar color and params, so the same option flags carry over to
    // it.
    modalScreen.barColor = screenData.barColor;
    modalController.callingController = this;
    modalScreen.params = screenData.params;

    // The member_id from this screen's request is copied into the modal's request so that the
    // modal's calls target the same member.
    if (buildURLRequest().params.containsKey("member_id")) {
      Logger.TDLogI(this, "adding, member_id to params: "
          + buildURLRequest().params.get("member_id"));
      modalController.urlRequest.params.put("member_id",
          buildURLRequest().params.get("member_id"));
    }

    if (mainAct != null) {
      final NavigationController navigationController = mainAct.navigationController;
      // When a modal with its own navigation stack is already presented, the new modal is shown
      // from that stack so it appears above it; otherwise it is shown from the main stack.
      if ((navigationController.presentedViewController != null)
          && (navigationController.presentedViewController.navigationController != null)) {
        navigationController.presentedViewController.navigationController.showModalScreen(
            modalController, null);
      } else {
        navigationController.showModalScreen(modalController, null);
      }
    }
  }

  @Override
  public void onUploadComplete(JSONObject result) {
    showUploadCompleteScreen();
  }
}
