/*
 * Adds email notification data to the request built by the base class, choosing what to add by
 * which of two email fields the screen has. With neither field, email_notification is set to "0".
 * With only the participant field, email_notification is also set to "0" and email takes that
 * field's text. With only the main field, email takes its text. With both, email joins the two
 * texts with " & ", e.g. "first & second".
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

public final class ConsultationContactInfo extends BaseViewController {
    public static final String NAME = "ConsultationContactInfo";

    public ConsultationContactInfo() {
    }

    @Override
    public URLRequest buildURLRequest() {
        URLRequest ubr = super.buildURLRequest();
        // The branch is chosen by which of the two names are keys in this.fields, the name-to-view
        // map.
        if (!this.fields.containsKey("email_notification") && !this.fields.containsKey("additional_participants.0.email_notification")) {
            ubr.params.put("email_notification", "0");
        }else if (!this.fields.containsKey("email_notification") && this.fields.containsKey("additional_participants.0.email_notification")) {
            ubr.params.put("email_notification", "0");
            View mField = this.fields.get("additional_participants.0.email_notification");

            // email is set only when the view is a FormTextFieldContainer; otherwise it is left as
            // the base class built it.
            if (mField != null && (mField instanceof FormTextFieldContainer)) {
                ubr.params.put("email", ((FormTextFieldContainer) mField).getText());
            }

        }else if (this.fields.containsKey("email_notification") && !this.fields.containsKey("additional_participants.0.email_notification")) {
            View mField = this.fields.get("email_notification");
            if (mField != null && (mField instanceof FormTextFieldContainer)) {
                ubr.params.put("email", ((FormTextFieldContainer) mField).getText());
            }
        }else{
            View mField1 = this.fields.get("email_notification");
            View mField2 = this.fields.get("additional_participants.0.email_notification");

            // Both views must be FormTextFieldContainer instances, or email is not joined at all.
            if (mField1 != null && (mField1 instanceof FormTextFieldContainer) && mField2 != null && (mField2 instanceof FormTextFieldContainer)) {
                String mEmail = ((FormTextFieldContainer) mField1).getText() + " & " + ((FormTextFieldContainer) mField2).getText();
                ubr.params.put("email", mEmail);
            }
        }
        return ubr;
    }
}
