/*
 * Defines what every chat attachment bubble view must provide. configureView binds the view to a
 * message, its field, a controller and colors, and setUpAccessibility then gives the view its
 * label and hint.
 */
package com.gardafen.members.sdk.views.chat

import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.utils.colormanager.ColorManager

internal interface AttachmentBubble {
    /**
     * Configures the view
     */
    fun configureView(
        field: Field,
        chatMessage: ChatMessage,
        isUserMessage: Boolean,
        controller: BaseViewController,
        colorManager: ColorManager
    )

    /**
     * Setup accessibility
     */
    fun setUpAccessibility(label: String?, hint: String?)
}
