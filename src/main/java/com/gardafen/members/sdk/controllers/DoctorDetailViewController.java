/*
 * Shows one saved doctor read-only. The "selectedData" row from "screen_data" is turned into a
 * Doctor, and its name, specialty, phone and fax fill the screen's fields before the parent setup
 * runs. The primary flag sets the checkbox, which is disabled once setup is done. The whole
 * "screen_data" object also becomes the screen action's data.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Doctor;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormCheckboxContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Controller for Doctor Detail
 */

public final class DoctorDetailViewController extends BaseViewController {

    public static final String NAME = "DoctorDetailViewController";

    private JSONObject selectedRow;
    private Field docPrChbx;

    public DoctorDetailViewController() {
        super();
    }


    @Override
    public void setupScreenWithData(Screen screenData) {
        // Reads the passed screen, while the action below comes from this controller's current
        // screenData.
        Object screenDataObj = screenData.data.get("screen_data");
        if (screenDataObj instanceof JSONObject) {
            JSONObject data = (JSONObject) screenDataObj;
            this.selectedRow = data.optJSONObject("selectedData");
            Action action = this.screenData.action;
            if (action != null) {
                action.data = data;
            }
        }

        // Without "selectedData" the fields keep their defaults.
        if (this.selectedRow != null) {
            List<Field> fields = screenData.fields;
            Doctor doctor = DoctorsListViewController.getDoctorFromJson(mainAct, selectedRow);
            // Doctor's name
            Field docNameField = Field.getFieldByName(fields, "doctor_name");
            if (docNameField != null) {
                docNameField.text = doctor.fullName;
            }
            // Doctor's specialty
            Field docSpecialtyField = Field.getFieldByName(fields, "doctor_specialty");
            if (docSpecialtyField != null) {
                // An empty specialty shows the localized "None".
                if (doctor.speciality.isEmpty()) {
                    docSpecialtyField.text = ApiInstance.activityHelper.getLocalizedString("None");
                } else {
                    docSpecialtyField.text = doctor.speciality;
                }
            }
            // Doctor's phone number
            Field docPhoneField = Field.getFieldByName(fields, "doctor_phone_button");
            if (docPhoneField != null) {
                if (doctor.extensionPhoneNumber.isEmpty()) {
                    docPhoneField.title = doctor.formattedPhoneNumber;
                } else {
                    // For example, "(555) 123-4567" with extension "89" shows "(555) 123-4567
                    // +89".
                    docPhoneField.title = doctor.formattedPhoneNumber + " +" + doctor.extensionPhoneNumber;
                }
                if (docPhoneField.action != null) {
                    // The action gets the number without the extension.
                    docPhoneField.action.value = doctor.formattedPhoneNumber;
                }
            }
            // Doctor's fax number
            ArrayList<Field> docFaxFields = new ArrayList<Field>() {{
                // The fax button and the fax label get the same title, and a missing one is
                // skipped.
                add(Field.getFieldByName(fields, "doctor_fax_button"));
                add(Field.getFieldByName(fields, "doctor_fax_label"));
            }};
            for (Field docFaxField : docFaxFields) {
                if (docFaxField == null) {
                    continue;
                }
                if (!doctor.formattedFaxNumber.isEmpty()) {
                    if (doctor.extensionFaxNumber.isEmpty()) {
                        docFaxField.title = doctor.formattedFaxNumber;
                    } else {
                        docFaxField.title = doctor.formattedFaxNumber + " +" + doctor.extensionFaxNumber;
                    }
                } else {
                    // there is no fax number, hide it
                    docFaxField.params.add("TDFieldOptionIgnore");
                }
            }
            // Make primary
            this.docPrChbx = Field.getFieldByName(fields, "makePrimaryCheckbox");
            // Only the first option reflects the primary flag.
            if (this.docPrChbx != null && this.docPrChbx.options.size() > 0) {
                this.docPrChbx.options.get(0).selected = doctor.isPrimary;
            }
        }
        // Values are set on the fields before the parent setup, and the checkbox view is only
        // touched after it.
        super.setupScreenWithData(screenData);

        // disable this checkbox field
        if (this.docPrChbx != null && this.docPrChbx.view != null) {
            // The cast expects this field's view to be a FormCheckboxContainer.
            FormCheckboxContainer checkboxContainer = (FormCheckboxContainer) this.docPrChbx.view;
            checkboxContainer.getCheckbox().setEnabled(false);
        }
    }
}
