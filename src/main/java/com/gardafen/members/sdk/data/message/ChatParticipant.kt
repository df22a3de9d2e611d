package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.utils.extensions.localizedOrEmpty
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

/**
 * A data class representing a chat participant
 * @property id the participant's id
 * @property avatarUrl the url of the participant's avatar
 * @property name the name of the participant
 * @property formattedName the participant's formatted name
 * @property type the type of the participant
 * @property avatarColor the color of the participant's avatar
 * @property avatarTextColor the text color of the participant's avatar
 * @property title the participant name's prefix, such as a title (ie, DR.)
 * @property salutation the participant name's respectful call (ie, Sir, Mr, Mrs etc.)
 */
data class ChatParticipant(
    val id: String,
    val avatarUrl: String?,
    val name: String,
    val formattedName: String,
    val type: String,
    val avatarColor: String?,
    val avatarTextColor: String?,
    val title: String? = null,
    val salutation: String? = null
) {
    /**
     * Missing keys fall back to defaults or null; none of them throws a JSONException.
     */
    companion object Factory : JsonDeserializable<ChatParticipant> {
        override fun fromJson(rawData: JSONObject): ChatParticipant {
            val name = rawData.optString(NAME_KEY)
            // A missing or non-numeric participantId gives the id "-1", never null.
            val participantId = rawData.optInt(PARTICIPANT_ID_KEY, -1).toString()

            // optString gives "" for missing keys, so avatarColor, avatarTextColor and title are
            // never null here; only avatarUrl and salutation can be null.
            return ChatParticipant(
                id = participantId,
                avatarUrl = rawData.opt(IMAGE_URL_KEY) as? String,
                name = name,
                formattedName = rawData.optString(FORMATTED_NAME_KEY).takeIf { it.isNotEmpty() } ?: name,
                type = rawData.optString(TYPE_KEY),
                avatarColor = rawData.optString(AVATAR_COLOR_KEY),
                avatarTextColor = rawData.optString(AVATAR_TEXT_COLOR_KEY),
                title = rawData.optString(PARTICIPANT_TITLE_KEY),
                salutation = rawData.opt(SALUTATION_KEY) as? String
            )
        }


        /**
         * The key styles are mixed (snake_case and camelCase); each constant must match the exact
         * key in the payload.
         */
        const val AVATAR_COLOR_KEY = "avatar_color"
        const val AVATAR_TEXT_COLOR_KEY = "avatar_text_color"
        private const val FORMATTED_NAME_KEY = "formatted_name"
        private const val IMAGE_URL_KEY = "imageUrl"
        private const val NAME_KEY = "name"
        private const val PARTICIPANT_ID_KEY = "participantId"
        private const val PARTICIPANT_TITLE_KEY = "participant_title"
        private const val SALUTATION_KEY = "salutation"
        const val SYSTEM_USER_TYPE = "SystemUser"
        private const val TYPE_KEY = "type"

        /**
         * This is read once, when the companion is first used, so a later locale change does not
         * update it.
         */
        private val autoResponseDefaultName = "System".localizedOrEmpty()

        /** Participant used for automatic responses. */
        val AUTO_RESPONSE_PARTICIPANT = ChatParticipant("", null, autoResponseDefaultName, autoResponseDefaultName, "",
            avatarColor = null, avatarTextColor = null)
    }
}
