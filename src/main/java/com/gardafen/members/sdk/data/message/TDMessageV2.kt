/*
 * Models one conversation row of a message inbox from a raw JSON object, reading each field once
 * when the object is built. The shared base fields (updated time, read state and id) are set in
 * the init block after the property initializers above it have run. Identity and equality come
 * from the room id.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.utils.formatDateForMessageInbox
import org.json.JSONObject

data class TDMessageV2(override val rawData: JSONObject) : TDMessageBase(rawData) {

    companion object {

        private const val ID_PREFIX = "MV2"

        private const val MESSAGE_ROOM_ID_KEY = "message_room_id"
        private const val TITLE_KEY = "title"
        private const val SUBTITLE_KEY = "subtitle"
        private const val THUMBNAIL_URL_KEY = "thumbnail_url"
        private const val MESSAGE_PARTICIPANT_KEY = "message_participant"
        private const val CELL_TYPE_KEY = "cell_type"
    }

    /**
     * A missing or non-integer room id becomes -1, so the init block then builds the id "MV2-1".
     */
    val messageRoomId = rawData.optInt(MESSAGE_ROOM_ID_KEY, -1)
    val title : String = rawData.optString(TITLE_KEY)
    val subtitle : String = rawData.optString(SUBTITLE_KEY)
    val providerName : String? = obtainProviderName()
    val avatarUrl : String = rawData.optString(THUMBNAIL_URL_KEY)

    val messageParticipant: MessageParticipant? = rawData.optJSONObject(MESSAGE_PARTICIPANT_KEY)?.let {
        MessageParticipant.fromJson(it)
    }
    val accessibilityLabel: String? = rawData.optJSONObject("accessibility")?.optString(
        "label"
    )

    private val cellType : String = rawData.optString(CELL_TYPE_KEY)

    /**
     * True only for the placeholder row whose cell type is "no_conversations", not for rows with
     * empty text.
     */
    val isEmpty get() = (cellType == "no_conversations")


    /**
     * This runs after all the property initializers declared above it, so messageRoomId is already
     * set when the id is built.
     */
    init {
        this.updatedAt   = formatDateForMessageInbox(rawData.optString("message_date"))
        // A missing "read" flag counts as read, so a row is shown unread only when the JSON says
        // false.
        this.viewed      = rawData.optBoolean("read", true)
        this.id          = "${ID_PREFIX}${messageRoomId}"
    }

    /**
     * @return provider name
     */
    private fun obtainProviderName(): String {
        return rawData.optString("provider_name")
    }

    /**
     * Two V2 messages with the same room id are equal even if their titles or dates differ.
     */
    override fun equals(other: Any?): Boolean {
        if (other is TDMessageV2) {
            return this.messageRoomId == other.messageRoomId
        }
        return super.equals(other)
    }

    override fun hashCode(): Int {
        return super.hashCode() + messageRoomId
    }

}
