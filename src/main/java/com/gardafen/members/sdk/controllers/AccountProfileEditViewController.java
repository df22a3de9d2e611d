/*
 * Handles the profile-edit screen. The base class builds the request, then both phone entries are
 * reformatted and the hearing-impaired checkbox value is added as an extra parameter. A successful
 * save pops back to the previous screen.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.FormCheckboxContainer;

public final class AccountProfileEditViewController extends BaseViewController {

    public static final String NAME = "AccountProfileEditViewController";

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);

        // Pops only after the inherited success handling has run.
        mainAct.navigationController.popScreen(true, false, null);
    }

    /**
     *  Formats both phone entries of the request and adds the original hearing impaired value
     */
    @Override
    public URLRequest buildURLRequest() {
        // Nests two calls so that entries under both "phone_faxes.0." and "phone_faxes.1." are
        // formatted, with the inner call's result feeding the outer one.
        final URLRequest request = Misc.formatPhoneForURLRequest(Misc.formatPhoneForURLRequest(super.buildURLRequest(), "phone_faxes.0."), "phone_faxes.1.");

        // Each step is null-checked, so a screen without this field, without a built view for it,
        // or with no checkbox value adds no extra parameter. The cast below assumes the view is a
        // FormCheckboxContainer.
        final Field hearingImpairedField = Field.getFieldByName(screenData.fields, "hearing_impaired");
        if (hearingImpairedField != null) {
            final View view = hearingImpairedField.view;
            if (view != null) {
                final FormCheckboxContainer container = (FormCheckboxContainer)view;
                if (container.getFieldValue() != null) {
                    urlRequest.params.put("hearing_impaired_orig", container.getFieldValue());
                }
            }
        }

        return request;
    }
}
