/*
 * Posts a reply in a message center thread. Once the base completion has handled the successful
 * response, it pops this screen so the user lands back on the screen it was pushed from.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;

/**
 * Reply form of a message center thread: its action posts the written message, then the screen
 * pops back to the thread.
 */
public final class MessageCenterReplyViewController extends BaseViewController {

    public static final String NAME = "MessageCenterReplyViewController";

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);

        mainAct.navigationController.popScreen(true, false, null);
    }
}
