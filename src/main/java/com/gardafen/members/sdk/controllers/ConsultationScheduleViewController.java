/*
 * Lets the member choose when a consultation happens. Setup keeps the "request_date" field as a
 * date picker only when it carries the date-picker option. It then applies the hidden
 * "schedule_delay" value as the picker's time interval. The request builder sets mode "OND" or
 * "SCH" from the picker text and copies the date under a second key.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

/**
 * Controller for Consultation scheduled date
 */
public final class ConsultationScheduleViewController extends BaseViewController {

    public static final String NAME = "ConsultationScheduleViewController";

    /**
     * Stays null unless the date field qualifies, and then both setup and the request builder skip
     * all picker work.
     */
    private FormTextFieldContainer datePicker = null;

    public ConsultationScheduleViewController() {
        super();
    }

    /**
     * Setup screen data and initialize mandatory member variables
     *
     * @param screenData - screen file with fields and related data
     */
    @Override
    public void setupScreenWithData(final Screen screenData) {
        super.setupScreenWithData(screenData);

        Field field = Field.getFieldByName(screenData.fields, "request_date");
        if (field != null && field.view != null && field.view instanceof FormTextFieldContainer) {
            if (field.params.contains("TDFieldOptionDatePicker")) {
                datePicker = (FormTextFieldContainer) field.view;
            }
        }

        if (datePicker == null) {
            return;
        }

        field = Field.getFieldByName(screenData.hiddenFields, "schedule_delay");
        if (field != null) {
            String delaysString = field.text;
            try {
                // A non-numeric delay leaves the interval as it was, but the initial value is
                // still set; with no "schedule_delay" field, neither runs.
                float delays = Float.parseFloat(delaysString);
                datePicker.setTimeInterval(delays);
            } catch (Exception e) {
            }
            datePicker.setInitialValue();
        }
    }

    @Override
    public URLRequest buildURLRequest() {
        URLRequest urlRequest = super.buildURLRequest();
        if (datePicker != null) {
            String temp = ApiInstance.activityHelper.getLocalizedString("As soon as possible");
            // The mode is "OND" when the picker shows the localized "As soon as possible", and
            // "SCH" for any other text.
            if (datePicker.getText().equals(temp)) {
                urlRequest.params.put("mode", "OND");
            } else {
                urlRequest.params.put("mode", "SCH");
            }
            if (urlRequest.params.containsKey("request_date")) {
                // The value is copied, not moved, so the request carries both "request_date" and
                // "request_dt".
                urlRequest.params.put("request_dt", urlRequest.params.get("request_date"));
            }
        }
        return urlRequest;
    }
}
