/*
 * Intake form that, once the base completion has handled a successful post, closes itself in the
 * same way it was shown.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;

/**
 * Behavioral health intake form. It posts the answers and, on success, closes itself; a message
 * room it returns to fetches its messages again (MessageRoomViewController.onStart).
 */
public final class BhIntakeViewController extends BaseViewController {

    public static final String NAME = "BhIntakeViewController";

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);

        // A modal presentation is dismissed with hideModalScreen and a pushed one is popped from
        // the stack, so this check picks the matching exit for either case.
        if (isThisAModalScreen()) {
            mainAct.navigationController.hideModalScreen();
        } else {
            mainAct.navigationController.popScreen(true, false, null);
        }
    }
}
