/*
 * Chooses the caption text for an attachment bubble.
 */
package com.gardafen.members.sdk.views.chat

import com.gardafen.members.sdk.data.message.ChatMessageData
import com.gardafen.members.sdk.utils.FieldUtils

internal fun AttachmentBubble.getAttachmentBubbleDescription(chatMessage: ChatMessageData) : String? {
    var description = chatMessage.attachmentData?.firstOrNull()?.description
    if (!FieldUtils.isSystemMessage(chatMessage.field)) {
        // Non-empty text on a non-system message replaces the first attachment's description.
        // Empty or null text keeps the description.
        chatMessage.field.text?.takeIf { it.isNotEmpty() }?.let { textValue -> description = textValue }
    }
    return description
}
