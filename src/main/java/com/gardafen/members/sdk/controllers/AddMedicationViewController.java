/*
 * Collects a new medication from a modal form and passes it to the medical-history screen through
 * its MedicationDelegate. The add button runs validation, then reads the dosage, the frequency
 * text and code, and the current-medication switch. It takes name, code and code type from a
 * spell-check object under "screen_data", calls the delegate, and pops back to "MyMedicalHistory"
 * after 100 ms.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import org.json.JSONObject;

public final class AddMedicationViewController extends BaseViewController {

    public static final String NAME = "AddMedicationViewController";

    @Override
    public void setupScreenWithData(Screen data) {
        super.setupScreenWithData(data);

        final View addButtonView = fields.get("addButton");
        if (addButtonView != null) {
            addButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addButtonTapped();
                }
            });
        }
    }

    private void addButtonTapped() {
        // The keyboard is hidden before validation, so it closes even when the form is rejected.
        Misc.hideSoftKeyboard(mainAct);

        if (!validateFieldCompletion()) {
            return;
        }

        final View viewDosage = fields.get("medication_dosage");
        // Falls back to an empty string when the view is missing or of another type.
        final String dosage = viewDosage != null && viewDosage instanceof FormTextFieldContainer ? ((FormTextFieldContainer)viewDosage).getText() : "";

        final View viewFrequency = fields.get("medication_frequency");
        final String frequencyString = (viewFrequency != null && viewFrequency instanceof FormTextFieldContainer ? ((FormTextFieldContainer)viewFrequency).getText() : "");
        // The code is the field's stored value, while frequencyString is its visible text, so both
        // the label and its code reach the delegate.
        final String frequencyCode = ((FormTextFieldContainer)viewFrequency).getFieldValue();


        final View viewQuestion = fields.get("statusQuestion");
        boolean currentMedication = false;
        if (viewQuestion != null && viewQuestion instanceof FormCellWithSwitch) {
            currentMedication = ((FormCellWithSwitch) viewQuestion).isChecked();
        }

        // Unlike the allergy screen there is no typed fallback: without a spell-check object,
        // name, code and codeType stay empty.
        String code = "";
        String name = "";
        String codeType = "";
        final Object dataArray = this.screenData.data.get("screen_data");
        if (dataArray != null && dataArray instanceof JSONObject) {
            JSONObject spellCheckObject = (JSONObject)dataArray;
            name = spellCheckObject.optString("name");
            code = spellCheckObject.optString("code");
            codeType = spellCheckObject.optString("code_type");
        }

        // When no matching delegate is attached the entry is discarded, yet the screen is still
        // popped.
        if (screenData.delegate != null && screenData.delegate instanceof MedicalHistoryViewController.MedicationDelegate) {
            final MedicalHistoryViewController.MedicationDelegate filterListDelegate = (MedicalHistoryViewController.MedicationDelegate)screenData.delegate;
            filterListDelegate.medicationModalDidFinishMedication(name, code, codeType, dosage, frequencyCode, frequencyString, currentMedication);
        }

        mainAct.getHandler().postDelayed(new Runnable() {
            public void run() {
                navigationController.popScreen(true, false, "MyMedicalHistory");
            }
        }, 100);
    }
}
