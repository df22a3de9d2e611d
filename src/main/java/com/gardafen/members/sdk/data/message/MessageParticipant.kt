/*
 * Turns a JSON object into a message participant record, using lenient opt-getters for each field
 * and nesting a Participant built by its own factory when that object is present.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

data class MessageParticipant(
        val messageParticipantId: Int,
        val messageRoomId: Int,
        val participantType: String,
        val participant: Participant?,
        val isActive: Boolean
) {
    companion object Factory : JsonDeserializable<MessageParticipant> {

        private const val MESSAGE_PARTICIPANT_ID_KEY = "message_participant_id"
        private const val MESSAGE_ROOM_ID_KEY = "message_room_id"
        private const val PARTICIPANT_TYPE_KEY = "participant_type"
        private const val PARTICIPANT_KEY = "participant"
        private const val IS_ACTIVE_KEY = "is_active"

        /**
         * Missing or mistyped keys never throw: both ids fall back to 0 and isActive to false.
         */
        override fun fromJson(rawData: JSONObject): MessageParticipant =
                with(rawData) {
                    MessageParticipant(
                            messageParticipantId = optInt(MESSAGE_PARTICIPANT_ID_KEY),
                            messageRoomId = optInt(MESSAGE_ROOM_ID_KEY),
                            participantType = optString(PARTICIPANT_TYPE_KEY),
                            participant = optJSONObject(PARTICIPANT_KEY)?.let {
                                // A missing or non-object participant value leaves participant
                                // null instead of failing.
                                Participant.fromJson(it)
                            },
                            isActive = optBoolean(IS_ACTIVE_KEY)

                    )
                }

    }
}
