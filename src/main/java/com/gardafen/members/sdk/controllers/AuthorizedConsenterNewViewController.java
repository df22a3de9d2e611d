/*
 * Adds an authorized consenter from a modal form. After the base completion has handled a
 * successful response, the modal is hidden rather than a screen popped, which leaves the user on
 * whatever screen lies under it.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;

/**
 * Modal form that adds an authorized consenter, shown by the list's footer button; posts the form
 * and closes itself on success.
 */
public final class AuthorizedConsenterNewViewController extends BaseViewController {

    public static final String NAME = "AuthorizedConsenterNewViewController";

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);

        mainAct.navigationController.hideModalScreen();
    }
}
