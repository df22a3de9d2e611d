/*
 * Holds what a waiting room needs: conference and attendee identity, two handshake URLs, two
 * timeouts, and the actions to run on timeout or when the session is ready. The Factory companion
 * builds it from a JSON object and reads every key leniently. A missing or mistyped scalar key
 * becomes the default empty string or zero instead of throwing.
 */
package com.gardafen.members.sdk.data.comm

import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

data class WaitingRoomData(
    val conferenceId: String,
    val attendeeId: Long,
    val attendeeToken: String,
    val waitingHandshakeUrl: String,
    val heartbeatHandshakeUrl: String,
    val backgroundTimeout: Long,
    val globalTimeout: Long,
    val timeoutActions: List<Action>?,
    val sessionReadyAction: Action?
) {
    companion object Factory : JsonDeserializable<WaitingRoomData> {
        private const val KEY_CONFERENCE_ID = "conference_id"
        private const val KEY_ATTENDEE_ID = "attendee_id"
        private const val KEY_ATTENDEE_TOKEN = "attendee_token"
        private const val KEY_WAITING_HANDSHAKE_URL = "waiting_handshake_url"
        private const val KEY_HEARTBEAT_HANDSHAKE_URL = "heartbeat_handshake_url"
        private const val KEY_BACKGROUND_TIMEOUT = "background_timeout"
        private const val KEY_GLOBAL_TIMEOUT = "global_timeout"
        private const val KEY_TIMEOUT_ACTIONS = "timeout_actions"
        private const val KEY_SESSION_READY_ACTION = "session_ready_action"

        override fun fromJson(rawData: JSONObject): WaitingRoomData {
            val conferenceId = rawData.optString(KEY_CONFERENCE_ID)
            val attendeeId = rawData.optLong(KEY_ATTENDEE_ID)
            val attendeeToken = rawData.optString(KEY_ATTENDEE_TOKEN)
            val waitingHandshakeUrl = rawData.optString(KEY_WAITING_HANDSHAKE_URL)
            val heartbeatHandshakeUrl = rawData.optString(KEY_HEARTBEAT_HANDSHAKE_URL)
            val backTimeout = rawData.optLong(KEY_BACKGROUND_TIMEOUT)
            val globalTimeout = rawData.optLong(KEY_GLOBAL_TIMEOUT)

            // The list is null only when the key is absent or not an array. Entries that are not
            // objects, or that parseAction maps to null, are dropped. For example, [{...}, 5]
            // keeps at most one action.
            val timeoutActions = rawData.optJSONArray(KEY_TIMEOUT_ACTIONS)?.run {
                return@run (0 until length()).mapNotNull { index -> opt(index) as? JSONObject }
                    .mapNotNull(ScreenParser::parseAction)
            }

            // optJSONObject yields null when the key is missing or not an object, and that null is
            // handed to parseAction as is.
            val sessionReadyAction = ScreenParser.parseAction(rawData.optJSONObject(KEY_SESSION_READY_ACTION))

            // Arguments are positional, and several neighbouring ones share the type String or
            // Long. Swapping two of them would still compile but would silently mix up fields.
            return WaitingRoomData(
                conferenceId,
                attendeeId,
                attendeeToken,
                waitingHandshakeUrl,
                heartbeatHandshakeUrl,
                backTimeout,
                globalTimeout,
                timeoutActions,
                sessionReadyAction
            )
        }
    }
}
