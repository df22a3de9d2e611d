/*
 * Edits or removes one of the member's saved doctors. Setup reads "selectedData", builds a Doctor
 * and fills the name, specialty, phone, fax and primary fields. onStart adds the provider and
 * relation ids to the request, and the request builder adds the specialty, phone and fax record
 * ids. After a successful call, the first doctors list in the navigation stack is updated. When
 * the URL contains "edit", that list is reloaded and popped back to; otherwise the doctor is
 * removed from it.
 */
package com.gardafen.members.sdk.controllers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Doctor;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Controller for Doctor Edit
 */

public final class DoctorEditViewController extends BaseViewController {

    public static final String NAME = "DoctorEditViewController";

    /**
     * The raw row is kept so the doctors list can remove this same entry.
     */
    private JSONObject selectedDoctor;
    /**
     * Stays null unless setup found a "screen_data" JSON object; buildURLRequest reads it without
     * a null check, so it relies on that setup.
     */
    private Doctor doc;

    public DoctorEditViewController() {
        super();
    }

    @Override
    public void setupScreenWithData(Screen screenData) {
        Object screenDataObj = screenData.data.get("screen_data");

        if (screenDataObj != null) {
            if (screenDataObj instanceof JSONObject) {
                JSONObject data = (JSONObject) screenDataObj;
                this.selectedDoctor = data.optJSONObject("selectedData");
                this.doc = DoctorsListViewController.getDoctorFromJson(this.mainAct, this.selectedDoctor);

                // Populate data into fields
                Field field = Field.getFieldByName(screenData.fields, "first_nm");
                if (field != null) {
                    field.text = doc.firstName;
                }
                field = Field.getFieldByName(screenData.fields, "last_nm");
                if (field != null) {
                    field.text = doc.lastName;
                }
                // Doctor's Specialty
                field = Field.getFieldByName(screenData.fields, "provider_specialties.0.provider_taxonomy_cd");
                // Each option is compared with the last specialty in the doctor's list, trimmed
                // and case-insensitive, so " cardiology " matches "Cardiology"; options with null
                // text keep their selection.
                if (field != null) {
                    if (!doc.specialities.isEmpty()) {
                        for (FieldOption o : field.options) {
                            String specialty1 = o.text;
                            String specialty2 = doc.specialities.getLast().getSpecialtyName();
                            if (specialty1 != null && specialty2 != null) {
                                if (specialty1.trim().equalsIgnoreCase(specialty2.trim())) {
                                    o.selected = true;
                                } else {
                                    o.selected = false;
                                }
                            }
                        }
                    }
                }
                field = Field.getFieldByName(screenData.fields, "phone_faxes.0.phone_number");
                if (field != null) {
                    field.text = doc.formattedPhoneNumber;
                }
                field = Field.getFieldByName(screenData.fields, "phone_faxes.1.phone_number");
                if (field != null) {
                    field.text = doc.formattedFaxNumber;
                }
                field = Field.getFieldByName(screenData.fields, "phone_faxes.0.extension");
                if (field != null) {
                    field.text = doc.extensionPhoneNumber;
                }
                field = Field.getFieldByName(screenData.fields, "phone_faxes.1.extension");
                if (field != null) {
                    field.text = doc.extensionFaxNumber;
                }
                field = Field.getFieldByName(screenData.fields, "pcp_flg");
                if (field != null) {
                    if (field.options.size() > 0) {
                        // Only the first "pcp_flg" option carries the primary flag.
                        field.options.get(0).selected = doc.isPrimary;
                    }
                }
            }
        }
        // The fields are filled before the parent setup runs.
        super.setupScreenWithData(screenData);
    }

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);

        // look for a doctors screen
        for (BaseViewController vc : navigationController.controllers) {
            if (!(vc instanceof DoctorsListViewController)) {
                continue;
            }

            // The loop breaks after this list, so later doctors lists in the stack are left as
            // they are.
            final DoctorsListViewController dvc = (DoctorsListViewController)vc;

            // check for edit call
            if (response.getUrl() != null && response.getUrl().contains("edit")) {
                // we edit selected doctor, so update it with received data
                dvc.reloadWithData(response.responseJSON);

                // wait 100ms, then pop back to the doctors list screen
                this.mainAct.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After the 100 ms delay, the stack pops back to that list screen by its
                        // name.
                        DoctorEditViewController.this.mainAct.navigationController
                                .popScreen(true, false, vc.screenData.name);
                    }
                }, 100L);
            } else {
                // we remove selected doctor from the list
                dvc.removeDoctor(DoctorEditViewController.this.selectedDoctor);
            }
            // only the first doctors list is updated
            break;
        }
    }

    @Override
    public void onStart(@NonNull ScreenActivityType sType, @Nullable HashMap<ScreenTransitionDataKey, Object> areData) {
        super.onStart(sType, areData);
        // Each start writes the ids again; without a doctor, nothing is added.
        if (this.doc != null) {
            this.urlRequest.params.put("provider_id", doc.providerId);
            this.urlRequest.params.put("member_provider_relation_id", doc.memberProviderRelationId);
        }
    }


    @Override
    public URLRequest buildURLRequest() {
        URLRequest urlRequest = super.buildURLRequest();
        //Speciality id
        if (urlRequest.params.containsKey("provider_specialties.0.provider_taxonomy_cd") && doc.specialities != null && doc.specialities.size() > 0) {
            // Sends the doctor's primary specialty id only when a specialty code is in the request
            // and the doctor has specialties.
            urlRequest.params.put("provider_specialties.0.provider_specialty_id", doc.primarySpecialityID);
        }
        // phone id
        if (doc.phoneNumberID != null && !doc.phoneNumberID.isEmpty()) {
            // The phone record id is sent whenever the doctor has one.
            urlRequest.params.put("phone_faxes.0.party_phone_fax_id", doc.phoneNumberID);
        }
        // fax id
        String fax = (String) urlRequest.params.get("phone_faxes.1.phone_number");
        if (fax != null && !fax.isEmpty() && doc.faxNumberID != null && !doc.faxNumberID.isEmpty()) {
            // The fax record id is sent only when the form's fax number is non-empty, so clearing
            // the fax omits the id.
            urlRequest.params.put("phone_faxes.1.party_phone_fax_id", doc.faxNumberID);
        }
        return urlRequest;
    }
}
