/*
 * Chat screen that adds a dialog id to the shared chat controller's sends. doesChatExist lets a
 * caller check a screen before opening the chat. addParamsToSubmitMessage puts the message text
 * and the screen's dialog id into the request of every send.
 */
package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.controllers.shared.BaseChatViewController
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.Misc

/**
 * Chat with a care provider in the dialog the backend names in "dialog_id"; each message is posted
 * through the screen action together with that id.
 */
class QuickBloxViewController : BaseChatViewController() {

    companion object {
        const val NAME = "QuickBloxViewController"
        private const val DIALOG_ID_KEY = "dialog_id"

        // A chat exists once the backend has given the screen a dialog id.
        fun doesChatExist(screen: Screen?): Boolean =
            !(Misc.screenDataObject(screen, DIALOG_ID_KEY) as? String).isNullOrEmpty()
    }

    override fun addParamsToSubmitMessage(message: String?) {
        super.addParamsToSubmitMessage(message)
        urlRequest.params["message"] = message
        // The id is read from the screen again on each send rather than being kept in a field.
        urlRequest.params[DIALOG_ID_KEY] = Misc.screenDataObject(screen, DIALOG_ID_KEY)
    }
}
