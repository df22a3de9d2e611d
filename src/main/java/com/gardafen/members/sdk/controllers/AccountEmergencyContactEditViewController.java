/*
 * Edits the member's emergency contact. Before the request goes out, the base request is passed
 * through Misc.formatPhoneForURLRequest with the "phone_faxes.0." key prefix. After a successful
 * post, the base completion runs first and the screen is then popped from the navigation stack.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.Misc;

/**
 * Emergency contact edit form; posts the contact and pops back to the account screen on success.
 */
public final class AccountEmergencyContactEditViewController extends BaseViewController {

    public static final String NAME = "AccountEmergencyContactEditViewController";

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);

        mainAct.navigationController.popScreen(true, false, null);
    }

    /**
     *  Splits the contact's phone entry into area code and number, as the profile edit does
     */
    @Override
    public URLRequest buildURLRequest() {
        return Misc.formatPhoneForURLRequest(super.buildURLRequest(), "phone_faxes.0.");
    }
}
