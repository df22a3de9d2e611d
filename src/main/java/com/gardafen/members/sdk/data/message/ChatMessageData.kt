package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.extensions.attachments
import org.json.JSONArray
import org.json.JSONObject

/**
 * Data class that represents a message that is exchanged in a conversation.
 * This object extracts message information from a [Field] object.
 * @property field Input field object that contains message data
 */
data class ChatMessageData(
    val field: Field
){
    /**
     * Unique identifier of the message
     */
    val messageId: Int?
        get() {
            // The snake_case key wins; the camelCase key is tried only when the first value is
            // missing or not an Int.
            val messageId = Misc.fieldDataObject(this.field, "message_id")
            if (messageId is Int)
                return messageId

            val messageIdCamel = Misc.fieldDataObject(this.field, "messageId")
            if (messageIdCamel is Int)
                return messageIdCamel

            return null
        }
    /**
     * Date and time in which the message was sent
     */
    val timestamp: String? = Misc.fieldDataObject(field, BUBBLE_TIMESTAMP_KEY) as String?
    /**
     * This value indicates if the message is the first unread one
     */
    val isFirstUnread: Boolean = Misc.fieldDataObject(field, IS_FIRST_UNREAD_KEY) as Boolean? ?: false

    /**
     * Attached data for the message
     */
    val attachmentData: Array<AttachmentData>?
        get() {
            // A single JSONObject becomes a one-element array; an empty JSONArray or any other
            // value gives null, not an empty array.
            return when (val attachments: Any? = this.field.attachments) {
                is JSONObject -> arrayOf(AttachmentData(attachments))

                is JSONArray ->
                    if (attachments.length() > 0)
                        // optJSONObject returns null for elements that are not objects, and that
                        // null is passed on to AttachmentData.
                        Array(attachments.length()) { idx -> AttachmentData(attachments.optJSONObject(idx)) }
                    else null

                else -> null
            }
        }

    /**
     * Indicates the user ID who created the message
     */
    val participantId: String?
        get() {
            // This cast throws if the top-level participantId holds a non-Int value such as a
            // String.
            var id = Misc.fieldDataObject(this.field, PARTICIPANT_ID_KEY) as Int?
            if (id == null) {
                FieldUtils.getFieldData(this.field)?.let {
                    if (it.has(PARTICIPANT_KEY)) {
                        // getInt throws when the nested object exists but lacks an int
                        // participantId.
                        id = FieldUtils.getFieldData(this.field)?.optJSONObject(PARTICIPANT_KEY)?.getInt(PARTICIPANT_ID_KEY)
                    }
                }
            }
            // The Int id is turned into a String, for example 42 becomes "42".
            return id?.toString()
        }

    /**
     * Unique identifier of the palette used to render this message
     */
    val paletteId: String = Misc.fieldDataObject(field, PALETTE_ID_KEY) as? String ?: ""

    /**
     * Extracts a collection of actions if they have been set for the message
     */
    val actionsData: List<ChatActionData>?
        get() {
            // A missing or non-array value gives null; an array gives a list, which may be empty.
            val actions = Misc.fieldDataObject(this.field, "actions") as? JSONArray
            // Parse actions
            return actions?.let {
                // Entries that are not objects, or that fromJsonOrNull rejects, are dropped.
                List(actions.length()) { idx -> actions.optJSONObject(idx) }.mapNotNull { obj ->
                    // Convert json data to action data object
                    ChatActionData.fromJsonOrNull(obj)
                }
            }
        }

    companion object {
        const val BUBBLE_TIMESTAMP_COLOR_KEY = "timestampLabelColor"
        const val BUBBLE_TIMESTAMP_KEY = "bubbleTimestamp"
        const val IS_FIRST_UNREAD_KEY = "isFirstUnread"
        const val PARTICIPANT_ID_KEY = "participantId"
        const val PALETTE_ID_KEY = "paletteId"
        const val PARTICIPANT_KEY = "participant"
    }
}
