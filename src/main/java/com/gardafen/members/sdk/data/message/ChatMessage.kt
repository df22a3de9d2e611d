package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.data.Field

/**
 * Data class that represents a chat message
 */
data class ChatMessage (
    val data: ChatMessageData
) {
    /**
     * Unique identifier of the message
     */
    val messageId: Int? = data.messageId
    /**
     * Participant's ID who created the message
     */
    val participantId: String? = data.participantId
    /**
     * Attached data for the message
     */
    val attachmentData: Array<AttachmentData>? = data.attachmentData
    /**
     * Unique identifier of the palette used to render this message
     */
    val paletteId: String = data.paletteId

    /**
     * Builds messages from a Field; the values above are copied from ChatMessageData once, at
     * construction time.
     */
    companion object Factory {
        /**
         * Creates a [ChatMessage] object from the given [field]
         * @param field Field object representing the message object
         */
        @JvmStatic
        fun fromField(field: Field): ChatMessage {
            // Each call wraps the field in a new ChatMessageData, so getters that read the field
            // on access read it again here.
            return ChatMessage(
                ChatMessageData(field)
            )
        }
    }
}
