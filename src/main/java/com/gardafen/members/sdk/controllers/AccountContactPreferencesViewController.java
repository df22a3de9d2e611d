/*
 * On a successful post, it runs the base class's success handling first and then pops the top
 * screen off the navigation stack.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;

/**
 * Contact preferences form (how the member wants to be reached); posts the choices and pops back
 * to the account screen on success.
 */
public final class AccountContactPreferencesViewController extends BaseViewController {

    public static final String NAME = "AccountContactPreferencesViewController";

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);

        mainAct.navigationController.popScreen(true, false, null);
    }
}
