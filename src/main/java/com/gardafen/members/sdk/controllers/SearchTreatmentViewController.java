/*
 * Extends the medication search for treatments and has two modes, chosen by whether populateDict
 * has entries: add a new treatment, or edit an existing one. Setup sets the title for the mode,
 * wires the footer nextButton and the Enter key, and in edit mode loads the action's screen to
 * fill the search field from populateDict. reloadData cancels an unfinished search before the
 * parent starts a new one. pushNextScreen validates the form, copies the search text into the next
 * screen's first field, and pushes an AddTreatmentViewController with the edit map, the selection
 * and the modal delegate.
 */
package com.gardafen.members.sdk.controllers;

import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.ClickActionListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchTreatmentViewController extends SearchMedicationViewController {
    /**
     * A non-empty map means edit mode. Its keys are field names and its values are the current
     * entries, e.g. the value under the next screen's first field name is shown in the search
     * field.
     */
    public HashMap<String, String> populateDict;
    public static final String NAME = "SearchTreatmentViewController";


    @Override
    public void setupScreenWithData(final Screen screen) {
        if (this.populateDict != null && populateDict.size() > 0) {
            screen.title = ApiInstance.activityHelper.getLocalizedString("Edit treatment");
        } else {
            screen.title = ApiInstance.activityHelper.getLocalizedString("Add new treatment");
        }

        super.setupScreenWithData(screen);
        Field nextButton = Field.getFieldByName(screen.footerFields, "nextButton");
        if (nextButton != null) {
            // The button goes through this class's pushNextScreen, which validates the fields
            // before navigating.
            nextButton.setOnActionListener(new ClickActionListener() {
                public void onFieldClicked(Field field) {
                    SearchTreatmentViewController.this.pushNextScreen();
                }
            });
        }

        if (this.searchField != null && this.searchField.getEditText() != null) {
            this.searchField.getEditText().setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up of Enter is handled, and only when the screen has an action.
                    // Returning true consumes it after hiding the keyboard; any other key returns
                    // false so default handling continues.
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP && SearchTreatmentViewController.this.screenData.action != null) {
                        Misc.hideSoftKeyboard(SearchTreatmentViewController.this.mainAct);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

        if (this.populateDict != null && populateDict.size() > 0) {
            AddTreatmentViewController controller = null;

            try {
                // If conversion throws, the catch loads the same screen without the medication
                // data rather than leaving edit mode unfilled.
                JSONObject medicationDict = (JSONObject) JSON.toJSON(this.populateDict);
                controller = (AddTreatmentViewController) Screen.loadScreenByIdentifier(this.activity, this.screenData.action.value, this.buildURLRequest(), this.urlResponse, medicationDict);
            } catch (JSONException e) {
                e.printStackTrace();
                controller = (AddTreatmentViewController) Screen.loadScreenByIdentifier(this.activity, this.screenData.action.value, this.buildURLRequest(), this.urlResponse, null);
            }

            if (controller != null) {
                // The loaded controller is used only to learn the name of its first field, so that
                // screen must have at least one field.
                Field controllerField = controller.screenData.fields.get(0);
                // For example, if the first field is named "x" and populateDict maps "x" to
                // "Ibuprofen", the search field starts with "Ibuprofen".
                this.searchField.setTextValue(this.populateDict.get(controllerField.name));
            }
        }

    }

    @Override
    public void reloadData(String searchTerm) {
        // Cancelling a pending or running task means its onPostExecute will not run, so its
        // results can't overwrite a newer search. The spinner is stopped here because the
        // cancelled task will no longer stop it.
        if (this.searchTask != null && (this.searchTask.getStatus() == AsyncTask.Status.RUNNING || this.searchTask.getStatus() == AsyncTask.Status.PENDING)) {
            this.searchTask.cancel(true);
            this.searchField.stopLoading();
        }

        super.reloadData(searchTerm);
    }

    @Override
    public String getTextForIndex(int index) {
        try {
            // getString throws on a missing name; the catch logs it and shows an empty row
            // instead.
            return this.filteredArray.get(index).getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The parent's pushNextScreen is private, so this method does not replace it. The inherited
     * onRowSelected still runs the parent's version, and this one runs from nextButton.
     */
    public void pushNextScreen() {
        if (validateFieldCompletion(Field.getFieldByName(this.screenData.footerFields, "nextButton"))) {
            // The current selection may be null. Its conversion below happens in a try block, so a
            // failure only leaves medicationDict unset.
            JSONObject treatmentInfoDict = this.selectionParams;
            Screen nextScreen = ApiInstance.data.getScreenByIdentifier(this.screenData.action.value);
            if (nextScreen == null) {
                return;
            }

            Field field = nextScreen.fields.get(0);
            if (field != null) {
                // The typed search text, not the selected result's name, becomes the next screen's
                // first field value.
                field.text = this.searchField.getFieldValue();
            }

            AddTreatmentViewController controller = new AddTreatmentViewController();
            if (this.populateDict != null && this.populateDict.size() > 0) {

                // This is the same map object, not a copy, so the put below also updates this
                // controller's populateDict.
                HashMap<String, String> medicationDict = this.populateDict;
                if (field != null) {
                    medicationDict.put(field.name, field.text);
                }
                controller.populateDict = medicationDict;
            }

            controller.screenData = nextScreen;

            try {
                controller.medicationDict = JSON.toMap(treatmentInfoDict);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The modal delegate is forwarded here, while the parent forwards screenData.delegate.
            controller.screenData.modalDelegate = this.screenData.modalDelegate;
            this.navigationController.pushViewController(controller, true);
        }
    }
}
