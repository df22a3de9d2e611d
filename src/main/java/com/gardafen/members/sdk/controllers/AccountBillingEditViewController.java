/*
 * Binds the credit-card form logic inherited from CreditCardController to a billing-edit screen.
 * setScreenData maps the screen's named form fields onto the inherited card and address slots,
 * then sets up the scan button, and a successful submit returns to the previous screen.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.CreditCardController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

public final class AccountBillingEditViewController extends CreditCardController {

    public static final String NAME = "AccountBillingEditViewController";

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);
        // Runs only after the inherited success handling has finished, then pops back one screen.
        mainAct.navigationController.popScreen(true, false, null);
    }

    @Override
    public void setScreenData(Screen data) {
        // Server field names differ from the inherited slot names; for example "first_nm" fills
        // firstName and "zip" fills postal. A key missing from the map leaves its slot null, since
        // the lookup result is cast as is.
        this.firstName = (FormTextFieldContainer)fields.get("first_nm");
        this.lastName = (FormTextFieldContainer)fields.get("last_nm");
        this.creditCardNumber = (FormTextFieldContainer)fields.get("masked_card_number");
        this.creditCardMonth = (FormTextFieldContainer)fields.get("exp_month");
        this.creditCardYear = (FormTextFieldContainer)fields.get("exp_year");
        this.address1 = (FormTextFieldContainer)fields.get("address1");
        this.address2 = (FormTextFieldContainer)fields.get("address2");
        this.city = (FormTextFieldContainer)fields.get("city");
        this.state = (FormTextFieldContainer)fields.get("state");
        this.postal = (FormTextFieldContainer)fields.get("zip");

        // Runs last, after every slot has been assigned.
        setScanCCButton();
    }

}
