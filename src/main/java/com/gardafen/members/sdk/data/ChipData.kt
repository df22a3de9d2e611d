/*
 * Reads chip entries from JSON: a title, an option value, a selected flag, a tap action, a dismiss
 * action, and action event states found inside a nested "data" object. Every key is read with the
 * lenient opt lookups, so a key that is missing or has the wrong type gives a default value
 * instead of throwing.
 */
package com.gardafen.members.sdk.data

import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.members.sdk.data.field.FieldActionEventState
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.extensions.FieldActionEventUtil
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

@StabilityInferred(parameters = 0)
data class ChipData(
    var title: String? = null,
    var action: Action? = null,
    val optionValue: String? = null,
    var dismissAction: Action? = null,
    val isSelected: Boolean = false,
    val actionEventStates: List<FieldActionEventState>?,
) {
    companion object Factory : JsonDeserializable<ChipData> {
        private const val TITLE_KEY = "title"
        private const val ACTION_KEY = "action"
        private const val OPTION_VALUE_KEY = "optionValue"
        private const val DISMISS_ACTION_KEY = "dismiss_action"
        private const val DATA_KEY = "data"
        private const val IS_SELECTED = "isSelected"

        override fun fromJson(rawData: JSONObject): ChipData {
            // optString gives an empty string, not null, when the key is absent, so title and
            // optionValue built here are never null even though their types allow it.
            val title = rawData.optString(TITLE_KEY)
            val action = ScreenParser.parseAction(rawData.optJSONObject(ACTION_KEY))
            val optionValue = rawData.optString(OPTION_VALUE_KEY)
            val dismissAction = ScreenParser.parseAction(rawData.optJSONObject(DISMISS_ACTION_KEY))
            val isSelected = rawData.optBoolean(IS_SELECTED, false)
            val data = rawData.optJSONObject(DATA_KEY)
            // The states come from data.actionEventStates; when "data" is absent, the safe call
            // passes null to the parser.
            val actionEventStates = FieldActionEventUtil.parseActionEventStates(data?.optJSONArray("actionEventStates"))
            return ChipData(
                title,
                action,
                optionValue,
                dismissAction,
                isSelected,
                actionEventStates,
            )
        }
    }
}
