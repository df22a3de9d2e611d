package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;

/**
 * Edit form of one authorized consenter, opened from AuthorizedConsentersListViewController; posts
 * the form and pops back to the list on success.
 */
public final class AuthorizedConsenterEditViewController extends BaseViewController {

    public static final String NAME = "AuthorizedConsenterEditViewController";

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);

        mainAct.navigationController.popScreen(true, false, null);
    }
}
