/*
 * Prepares an appointment scheduling screen. Before base setup, it sets the communication_method
 * options: PHONE is selected and locked when the request's phone_only param is Boolean true, and
 * otherwise VIDEO is selected and the field stays unlocked. After base validation passes, the
 * requested_dates picker fields must hold three distinct string values. The built request copies
 * the chosen method into delivery params.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormDateTimePickerContainer;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.HashSet;
import java.util.Set;

public final class ConsultationBhScheduleViewController extends BaseViewController {
    public static final String NAME = "ConsultationBhScheduleViewController";

    @Override
    public void setupScreenWithData(Screen sData) {

        // removes any existing lock on the communication_method field before deciding its selection
        for (Field field : sData.fields) {
            if (field.name.equals("communication_method")) {
                if (field.params != null) {
                    if (field.params.contains("TDFieldOptionLocked")) {
                        field.params.remove("TDFieldOptionLocked");
                    }
                }

                // if phone_only is true, then lock mode of delivery to telephone only
                if (this.urlRequest.params.containsKey("phone_only")) {
                    if (this.urlRequest.params.get("phone_only") instanceof Boolean) {
                        // phone_only must be a Boolean true; a missing key or any other type falls
                        // through to the video default.
                        if ((Boolean) this.urlRequest.params.get("phone_only")) {

                            // selects Telephone in the UI
                            for (FieldOption option : field.options) {
                                // Option names are compared in uppercase, so "Phone" and "phone"
                                // both match. Options with other names keep their selection.
                                if (option.name.toUpperCase().equals("VIDEO")) {
                                    option.selected = false;
                                } else if (option.name.toUpperCase().equals("PHONE")) {
                                    option.selected = true;
                                }
                            }


                            field.params.add("TDFieldOptionLocked");
                            // Skips the video default below, so a locked field keeps PHONE
                            // selected.
                            continue;
                        }
                    }
                }

                // selects video in the UI
                for (FieldOption option : field.options) {
                    if (option.name.toUpperCase().equals("VIDEO")) {
                        option.selected = true;
                    } else if (option.name.toUpperCase().equals("PHONE")) {
                        option.selected = false;
                    }
                }
            }
        }
        // Base setup runs after the options and lock are adjusted, so it receives the adjusted
        // field data.
        super.setupScreenWithData(sData);

        for (Field field : sData.fields) {
            if (field.name.equals("communication_method")) {
                // hides iconography if locked
                if (field.params.contains("TDFieldOptionLocked")) {
                    // The cast assumes a locked communication_method field is shown in a
                    // FormTextFieldContainer.
                    FormTextFieldContainer container = (FormTextFieldContainer) field.view;
                    container.removeDownArrow();
                }
            }
        }
    }

    public void actionSuccessCompletion(URLResponse urlResp) {
        // Any modal screen is dismissed before the base success handling runs.
        if (mainAct.navigationController.showingModalScreen()) {
            mainAct.navigationController.hideModalScreen();

        }
        super.actionSuccessCompletion(urlResp);
    }

    public boolean validateFieldCompletion() {
        boolean fieldComplete = super.validateFieldCompletion();

        if (fieldComplete) {

            // Picker values go into a set, so duplicates collapse. "10:00","10:00","11:00" gives
            // size 2 and the error. Fewer than three pickers, or values that are not Strings, also
            // fail.
            Set<String> selectedTimes = new HashSet();
            for(Field field : screenData.fields) {
                if(field.name.contains("requested_dates.")){
                    if(this.fields.containsKey(field.name)){
                        if(this.fields.get(field.name) instanceof FormDateTimePickerContainer) {
                            FormDateTimePickerContainer fieldView = (FormDateTimePickerContainer)this.fields.get(field.name);
                            if(fieldView.getFieldValue() instanceof String){
                                String fieldValue = (String)fieldView.getFieldValue();
                                selectedTimes.add(fieldValue);
                            }
                        }
                    }
                }
            }

            if(!(selectedTimes.size() == 3)) {
                this.activity.showError(this.alternativeTimeErrorString());
                return false;
            }

        }
        return fieldComplete;
    }

    /**
     * Cached after the first call. It takes the screen's alternative_time_error_text when present
     * and non-empty, and otherwise the localized default message.
     */
    private String alternativeTimeErrorString = "";
    private String alternativeTimeErrorString(){
        if(alternativeTimeErrorString.isEmpty() && this.screenData.data.containsKey("alternative_time_error_text") && !this.screenData.data.get("alternative_time_error_text").toString().isEmpty()){
            this.alternativeTimeErrorString =  (String)this.screenData.data.get("alternative_time_error_text");
        }

        if(alternativeTimeErrorString.isEmpty()){
            this.alternativeTimeErrorString = ApiInstance.activityHelper.getLocalizedString("Selected appointment times must be unique");
        }

        // With TalkBack on, the message is wrapped in the localized "1 of 1: %s" form each time;
        // the cached text itself is not wrapped.
        if(ApiInstance.isTalkbackEnabled()) {
            return ApiInstance.activityHelper.getLocalizedString("1 of 1: %s", this.alternativeTimeErrorString);
        }

        return this.alternativeTimeErrorString;
    }

    public URLRequest buildURLRequest() {
        URLRequest req = super.buildURLRequest();

        // For a non-empty method such as "PHONE", adds mode_of_delivery "Scheduled" and
        // method_of_delivery "PHONE" alongside the original key.
        if (req.params.containsKey("communication_method") && !req.params.get("communication_method").toString().isEmpty()) {

            req.params.put("mode_of_delivery", "Scheduled");
            req.params.put("method_of_delivery", req.params.get("communication_method").toString());
        }

        return req;
    }

    @Override
    public void applySavedValueToFieldView(Field field) {
        // Non-date fields always get their saved value. A date-time picker gets it only when its
        // view reports isValid().
        if(!field.type.equals("formDateTimePicker")){
            super.applySavedValueToFieldView(field);
        } else{
            FormDateTimePickerContainer fieldView = (FormDateTimePickerContainer)field.view;
            if(fieldView.isValid()) {
                super.applySavedValueToFieldView(field);
            }
        }
    }
}
