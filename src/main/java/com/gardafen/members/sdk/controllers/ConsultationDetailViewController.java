/*
 * Fills the consultation detail screen from the JSON object found under screen_data's
 * selectedData. ConsultationListViewController.getConsultFromJson parses that object into a
 * Consult, whose patient, doctor, specialty and date are copied into the matching fields.
 * Diagnosis, prescription and the excuse-note button get TDFieldOptionIgnore when there is nothing
 * to show. If no row was ever stored, every field keeps its template text, and the base setup
 * always runs last.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Consult;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONObject;

public final class ConsultationDetailViewController extends BaseViewController {
    public static final String NAME = "ConsultationDetailViewController";
    private JSONObject selectedRow;

    public ConsultationDetailViewController() {
    }

    public void setupScreenWithData(Screen scr) {
        Object data = scr.data.get("screen_data");
        // selectedRow is overwritten only when screen_data is a JSONObject, so a later call
        // without it reuses the previous row.
        if (data != null && data instanceof JSONObject) {
            this.selectedRow = ((JSONObject)data).optJSONObject("selectedData");
        }

        if (this.selectedRow != null) {
            Consult consult = ConsultationListViewController.getConsultFromJson(this.mainAct, this.selectedRow);
            Field mField = Field.getFieldByName(scr.fields, "consult_patient");

            if (mField != null) {
                mField.text = consult.patientName;
            }

            mField = Field.getFieldByName(scr.fields, "consult_doctor");
            if (mField != null) {
                mField.text = consult.doctorsName;
            }

            mField = Field.getFieldByName(scr.fields, "consult_specialty");
            if (mField != null) {
                mField.text = consult.doctorsSpecialty;
            }

            mField = Field.getFieldByName(scr.fields, "consult_date");
            if (mField != null) {
                mField.text = consult.formattedDate;
            }

            mField = Field.getFieldByName(scr.fields, "consult_diagnosis");
            if (mField != null) {
                // Diagnosis is tested through toString(), so any value whose text is empty hides
                // the field instead of setting it.
                if (consult.diagnosis.toString().isEmpty()) {
                    mField.params.add("TDFieldOptionIgnore");
                } else {
                    mField.text = consult.diagnosis.toString();
                }
            }

            mField = Field.getFieldByName(scr.fields, "consult_rx");
            if (mField != null) {
                if (consult.rxPrescribed.isEmpty()) {
                    mField.params.add("TDFieldOptionIgnore");
                } else {
                    mField.text = consult.rxPrescribed;
                }
            }

            mField = Field.getFieldByName(scr.fields, "excuseNoteButton");
            // The button is hidden unless the consult has an excuse; otherwise it is left as the
            // template defines it.
            if (mField != null && !consult.hasExcuse) {
                mField.params.add("TDFieldOptionIgnore");
            }
        }

        super.setupScreenWithData(scr);
    }
}
