package com.gardafen.members.sdk.data.field

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

/**
 * The class that stores the field action event and the new states for the fields handling the
 * event. The [fromJson] factory method constructs [FieldActionEventState] instances using this
 * schema:
 *
 * ```
 * {
 *   "event": {
 *     "type": "apiCall",
 *     "value": "success"
 *   },
 *   "states": <array_of_field_state_objects>
 * }
 *```
 */
data class FieldActionEventState(
    /** The field action event. */
    val event: FieldActionEvent,
    /** The new states of the fields. */
    val states: List<FieldState>
) {
    companion object Factory : JsonDeserializable<FieldActionEventState?> {
        private const val EVENT_KEY = "event"
        const val STATES_KEY = "states"
        override fun fromJson(rawData: JSONObject): FieldActionEventState {
            // Unlike the optional reads elsewhere, a missing or non-object event throws
            // JSONException and the whole state fails to parse.
            val event = FieldActionEvent.fromJson(rawData.getJSONObject(EVENT_KEY))

            val statesJson = rawData.getJSONArray(STATES_KEY)
            // A missing states array also throws, but entries that are not objects are skipped, so
            // the list may be shorter than the array.
            val states = (0 until statesJson.length())
                .mapNotNull { index ->
                    (statesJson.optJSONObject(index))?.run { FieldState.fromJson(this) }
                }

            return FieldActionEventState(event, states)
        }
    }
}
