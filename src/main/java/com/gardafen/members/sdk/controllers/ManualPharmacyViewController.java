/*
 * Adds a same-state rule and a summary step to the manual pharmacy form's field validation. Once
 * the base validation passes, the entered state must equal the request's existing "state"
 * parameter; otherwise a localized error is shown and the field fails. On success the six
 * pharmacy, address and phone cells are read and combined by UrlParamsUtils.getPharmacyViewText
 * into the "pharmacy_view" request parameter.
 */
package com.gardafen.members.sdk.controllers;

import android.text.TextUtils;
import android.view.View;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.UrlParamsUtils;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

public final class ManualPharmacyViewController extends BaseViewController {
    public static final String NAME = "ManualPharmacyViewController";

    @Override
    public boolean validateFieldCompletion(Field field) {
        // If base validation fails, the method returns false at once, skipping both the state
        // check and the parameter update.
        if (super.validateFieldCompletion(field)) {
            final View stateAddress = fields.get("manual_pharmacy.address.state_province");
            if (stateAddress instanceof FormTextFieldContainer) {
                final String state = ((FormTextFieldContainer) stateAddress).getFieldValue();
                final Object currentState = urlRequest.params.get("state");
                // The check is skipped when the request has no "state" parameter. The comparison
                // is exact and case-sensitive, so "ca" against "CA" fails, and a null field value
                // against a present parameter also fails.
                if (currentState != null && !TextUtils.equals(state, currentState.toString())){
                    final String alertText = ApiInstance.activityHelper.getLocalizedString("The pharmacy you select must be in the same state as your visit.");
                    final String alert;
                    // With TalkBack on, the alert text is passed as the argument of the localized
                    // "1 of 1: %s" format string instead of being shown alone.
                    if (ApiInstance.isTalkbackEnabled()) {
                        alert = ApiInstance.activityHelper.getLocalizedString("1 of 1: %s", alertText);
                    } else {
                        alert = alertText;
                    }
                    activity.showError(alert);
                    return false;
                }
            }

            // Each value keeps "" when its cell is missing or is another view type, so the summary
            // is still built from whatever cells exist.
            String pharmacyName = "";
            String phone = "";
            String address1 = "";
            String city = "";
            String state = "";
            String postcode = "";

            final View pharmacyNameLabel = fields.get("manual_pharmacy.pharmacy_nm");
            if (pharmacyNameLabel instanceof FormTextFieldContainer) {
                pharmacyName = ((FormTextFieldContainer) pharmacyNameLabel).getText();
            }
            final View phoneLabel = fields.get("manual_pharmacy.phone.phone_number");
            if (phoneLabel instanceof FormTextFieldContainer) {
                phone = ((FormTextFieldContainer) phoneLabel).getText();
            }
            final View address1Label = fields.get("manual_pharmacy.address.address_line1");
            if (address1Label instanceof FormTextFieldContainer) {
                address1 = ((FormTextFieldContainer) address1Label).getText();
            }
            final View cityLabel = fields.get("manual_pharmacy.address.city");
            if (cityLabel instanceof FormTextFieldContainer) {
                city = ((FormTextFieldContainer) cityLabel).getText();
            }
            final View stateLabel = fields.get("manual_pharmacy.address.state_province");
            if (stateLabel instanceof FormTextFieldContainer) {
                state = ((FormTextFieldContainer) stateLabel).getText();
            }
            final View postcodeLabel = fields.get("manual_pharmacy.address.postal");
            if (postcodeLabel instanceof FormTextFieldContainer) {
                postcode = ((FormTextFieldContainer) postcodeLabel).getText();
            }

            // Null is passed in the position after address1, as no second address line is read
            // from the form.
            final String pharmacyView = UrlParamsUtils.getPharmacyViewText(pharmacyName, address1, null, city, state, postcode, phone);
            // This overwrites any earlier value, so the parameter always reflects the form as it
            // stood at the last successful validation.
            urlRequest.params.put("pharmacy_view", pharmacyView);

            return true;
        }
        return false;
    }
}
