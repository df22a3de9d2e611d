/*
 * Models one chat action (texts, colours, enabled flag, action, tooltip, tags, event states, icon
 * name) and builds it from JSON through fromJson, which hands nested parts to ScreenParser,
 * TooltipData and FieldActionEventUtil.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.field.FieldActionEventState
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.extensions.FieldActionEventUtil
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

data class ChatActionData(
    val text: String?,
    val textColor: String?,
    val actionText: String?,
    val actionTextColor: String?,
    var isEnabled: Boolean?,
    val action: Action?,
    val tooltipData: TooltipData?,
    val tags : List<String>?,
    val actionEventStates: List<FieldActionEventState>?,
    val iconResourceName: String?
) {
    companion object Factory : JsonDeserializable<ChatActionData> {

        const val ACTIONS_KEY = "actions"

        private const val TEXT_KEY = "text"
        private const val TEXT_COLOR_KEY = "textColor"
        private const val ACTION_TEXT_KEY = "actionText"
        private const val ACTION_TEXT_COLOR_KEY = "actionTextColor"
        private const val IS_ENABLED_KEY = "isEnabled"
        private const val ACTION_KEY = "action"
        private const val TOOLTIP_KEY = "tooltip"
        private const val ACTION_ICON_RESOURCE_NAME = "actionIconResourceName"

        override fun fromJson(rawData: JSONObject): ChatActionData {
            // optString yields an empty string, not null, for a missing key, so these texts and
            // iconResourceName are never null after parsing.
            val text = rawData.optString(TEXT_KEY)
            val textColor = rawData.optString(TEXT_COLOR_KEY)
            val actionText = rawData.optString(ACTION_TEXT_KEY)
            val actionTextColor = rawData.optString(ACTION_TEXT_COLOR_KEY)
            // Defaults to true when the key is absent or not a boolean.
            val isEnabled = rawData.optBoolean(IS_ENABLED_KEY, true)

            val actionObject = rawData.optJSONObject(ACTION_KEY)
            // A missing or non-object action leaves action null without calling parseAction.
            val action = if (actionObject != null) ScreenParser.parseAction(actionObject) else null

            val tooltipObject = rawData.optJSONObject(TOOLTIP_KEY)
            val tooltipData = tooltipObject?.let{ TooltipData.fromJsonOrNull(it) }

            // Tags come from one string under actionEventStatesTags, passed as an empty string
            // when absent.
            val tags = FieldActionEventUtil.parseTags(rawData.optString(
                "actionEventStatesTags"))
            // optJSONArray gives null when the key is absent or not an array, and that null goes
            // on to parseActionEventStates.
            val actionEventStates = rawData.optJSONArray("actionEventStates")
            val formattedActionEventStates = FieldActionEventUtil.parseActionEventStates(actionEventStates)
            val iconResourceName = rawData.optString(ACTION_ICON_RESOURCE_NAME)

            return ChatActionData(
                text,
                textColor,
                actionText,
                actionTextColor,
                isEnabled,
                action,
                tooltipData,
                tags,
                formattedActionEventStates,
                iconResourceName
            )
        }
    }
}
