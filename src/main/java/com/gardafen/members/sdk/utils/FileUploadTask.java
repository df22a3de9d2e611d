package com.gardafen.members.sdk.utils;

import android.os.AsyncTask;
import android.util.Pair;

import com.gardafen.concurrency.UtilsKt;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.PhotoModalViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.views.FormPhotoPicker;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link AsyncTask} that uploads a photo attached to {@link PhotoModalViewController}.
 *
 */

public class FileUploadTask extends AsyncTask<HashMap,Integer,Boolean> {

    /**
     * This holds the upload result, written on the background thread and read in onPostExecute.
     * AsyncTask orders those two calls, so no extra synchronization is used. The first value is
     * the success flag and the second is expected to be a JSONObject.
     */
    private Pair<Boolean, ?> response;

    /**
     * File size upper bound of images.
     */
    private final static int FILE_SIZE_MAX_MB = 15;
    /**
     * Size of file in bytes
     */
    private long totalSize;
    /**
     * Reference to the calling {@link PhotoModalViewController} for UI updates.
     */
    private PhotoModalViewController pmvc;
    /**
     * Last received progress value, used to skip repeated updates
     */
    private int lastUpdate = -1;

    /**
     * Constructor used instantiate this FileUploadTask
     * @param modalViewController our PhotoModalViewController to pull photo data from
     */
    public FileUploadTask(PhotoModalViewController modalViewController) {
        this.pmvc = modalViewController;
    }

    /**
     * Used to update the progress bar on animation
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        // This drops repeated progress values so the button is redrawn only when the percentage
        // actually changes.
        if (lastUpdate != progress[0]) {
            lastUpdate = progress[0];

            // values outside (0, 100) are shown as no progress
            int shownProgress = lastUpdate;
            // At 0 or 100 and beyond, the bar switches to -1 so it does not show a full or empty
            // bar while the request is still open.
            if (shownProgress <= 0 || shownProgress >= 100) {
                shownProgress = -1;
            }

            pmvc.submitButton.setProgress(shownProgress);

        }
    }

    /**
     * Prepares the pmvc for an upload. For example, this will start the pmvc activity indicator and
     * prevent user interaction.
     */
    @Override
    protected void onPreExecute() {

        // Interaction is turned off before any check. It is turned back on in onPostExecute, or
        // right here when a check below cancels the task.
        ApiInstance.userInteractionEnabled = false ;

        super.onPreExecute();

        if (pmvc.isValidFile(pmvc.photo)) {

            pmvc.submitButton.startActivityIndicatorView();

            if (pmvc.getNameFieldView() != null) {
                pmvc.photo.title = pmvc.getNameFieldView().getFieldValue();
            }

            // Check the file size against the upper bound
            totalSize = ImageUploader.getPhotoFileSize(pmvc.mainAct, pmvc.photo);

            // The limit is 15 * 1024 * 1024 = 15,728,640 bytes. A file of exactly that size is
            // still accepted.
            if (totalSize > FILE_SIZE_MAX_MB * 1024 * 1024) {
                // Cancelling in onPreExecute still lets doInBackground run. The modal is hidden
                // here and an error is shown right away.
                cancel(true);
                ApiInstance.userInteractionEnabled = true ;
                pmvc.activity.navigationController.hideModalScreen();
                pmvc.activity.showError(ApiInstance.activityHelper.getLocalizedString("File size must be less then 15mb"));
            }

        } else {
            cancel(true);
            ApiInstance.userInteractionEnabled = true ;
            pmvc.activity.navigationController.hideModalScreen();
            pmvc.activity.showError(ApiInstance.activityHelper.getLocalizedString("Upload Error"));
        }
    }

    /**
     * Uploads the photo to the server via the API call.
     * @param params data map for any required parameters.
     */
        @Override
        protected Boolean doInBackground(HashMap... params) {
            // Naming the worker thread makes it identifiable in thread dumps and traces.
            UtilsKt.setThreadName("PhotoUploadTask");
        // The file is checked again on the worker thread. An invalid file returns false, and
        // onPostExecute shows the generic error.
        if(pmvc.isValidFile(pmvc.photo)){
                String action = pmvc.screenData.action.value;
                // An empty or missing screen action falls back to the "photo_uploads" endpoint.
                if(action == null || action.isEmpty()) action = "photo_uploads";
                // Extra parameters from the controller are added only when the screen has an
                // attachment_type_cd field.
                if (Field.getFieldByName(pmvc.screenData.fields, "attachment_type_cd") != null) {
                    pmvc.urlRequest.addParamsFromBaseViewController(pmvc);
                }
                // Progress is bytes sent divided by totalSize, as a percentage. For example,
                // 3,000,000 of 12,000,000 bytes gives 25.
                response = ApiInstance.gardafenAPI.makeMultiPartApiCall(action, pmvc.photo, pmvc.urlRequest.params,
                        progress -> publishProgress((int) ((float) progress / totalSize * 100.0F)));
                // This returns true whenever the call was made, even if it failed. Whether the
                // server accepted it is read from response.first later.
                return true;
            }
            return false;
        }

    /**
     * Processes the returned JSON file on request completion and updates the photoUUID on the
     * entered pmvc.
     * @param result boolean value indicating success or failure of file upload
     */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Re-enable user interaction
            ApiInstance.userInteractionEnabled = true ;

            pmvc.submitButton.announceForAccessibility("Upload complete");

            if (result && pmvc.screenData.data.get("photo_modal_action_data") instanceof FormPhotoPicker) {

                final PhotoModalViewControllerAction action = (PhotoModalViewControllerAction)pmvc.screenData.data.get("photo_modal_action_data");

                if (response != null && response.first
                        && response.second != null) {
                    try {
                        final JSONObject data = ((JSONObject) response.second).getJSONObject("data");
                        pmvc.photo.uuid = data.getString("uuid");

                        if (pmvc.getNameFieldView() != null) {
                            pmvc.photo.title = pmvc.getNameFieldView().getFieldValue();
                        }

                        // The completion callback is posted to the activity handler, so it runs
                        // after the back navigation below.
                        pmvc.activity.getHandler().post(() -> {
                            action.photoModalDidFinishWithImage(pmvc.photo, pmvc.getDontUpload(), pmvc.getPhotoUuid());
                        });

                    } catch (JSONException e) {
                        Logger.TDLogE(this, "error uploading photo: " + e.getMessage());
                        pmvc.activity.showError(PhotoModalViewController.PHOTO_UPLOAD_ERROR);
                    }

                    pmvc.activity.onBackPressed();

                } else {
                    pmvc.activity.showError(PhotoModalViewController.PHOTO_UPLOAD_ERROR);
                }

            } else if (result) {
                if (response != null && response.first
                        && response.second != null) {

                    // Responses come in two shapes. One has a top-level "data" object holding the
                    // uuid. The other holds the result under screens[0].data.
                    if (((JSONObject)response.second).has("data")) {
                        try {
                            pmvc.photo.uuid = ((JSONObject) response.second).getJSONObject("data").getString("uuid");

                            if (pmvc.getNameFieldView() != null) {
                                pmvc.photo.title = pmvc.getNameFieldView().getFieldValue();
                            }

                        } catch (JSONException e) {
                            Logger.TDLogE(this, "error uploading photo: " + e.getMessage());
                            pmvc.activity.showError(PhotoModalViewController.PHOTO_UPLOAD_ERROR);
                        }

                        if (pmvc.callingController instanceof ImageUploader.OnPhotoUploadCompleteListener) {
                            try {
                                final Object data = ((JSONObject) response.second).get("data");

                                if (data instanceof JSONObject) {
                                    ((ImageUploader.OnPhotoUploadCompleteListener) pmvc.callingController).onUploadComplete((JSONObject) data);
                                }

                            } catch (JSONException e) {
                                Logger.TDLogE(this, e.getMessage());
                            }
                        } else {
                            // As below, a listener handles navigation; otherwise the modal is closed.
                            pmvc.activity.onBackPressed();
                        }

                    } else {
                        JSONObject screenDataData = null;

                        try {
                            if (pmvc.callingController instanceof ImageUploader.OnPhotoUploadCompleteListener) {
                                // Only the first screen's data is used. A missing key or an empty
                                // array is caught below and shown as the generic error.
                                screenDataData = ((JSONObject) response.second).getJSONArray("screens").getJSONObject(0).getJSONObject("data");
                            }

                        } catch (Exception e) {
                            Logger.TDLogE(this, "error uploading photo: " + e.getMessage());
                            pmvc.activity.showError(ApiInstance.activityHelper.getLocalizedString("Upload Error"));
                        }

                        // When there is screen data, the listener handles navigation and no back
                        // press is done here. Otherwise the modal is closed.
                        if (screenDataData != null) {
                            ((ImageUploader.OnPhotoUploadCompleteListener) pmvc.callingController).onUploadComplete(screenDataData);
                        } else {
                            pmvc.activity.onBackPressed();
                        }
                    }

                } else {
                    pmvc.activity.showError(ApiInstance.activityHelper.getLocalizedString("Upload Error"));
                }

            } else {
                pmvc.activity.showError(ApiInstance.activityHelper.getLocalizedString("Upload Error"));
            }

            /* always stop the indicator regardless of success*/
            pmvc.submitButton.stopActivityIndicatorView();
        }

}
