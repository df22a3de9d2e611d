/*
 * Reads one navigation bar button from JSON: an icon resolved to a drawable resource id, an
 * optional action and an optional accessibility label. Every part is optional, and any part that
 * cannot be read is stored as null. The app context is taken from ApiInstance, so it must be set
 * before this parser runs.
 */
package com.gardafen.members.sdk.data.navigationBar

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

data class NavigationButtonConfig(
    val icon: Int? = null,
    val action: Action? = null,
    val accessibilityLabel: String? = null
) {

    companion object Factory : JsonDeserializable<NavigationButtonConfig> {

        private const val ICON_KEY = "icon"
        private const val ACTION_KEY = "action"

        override fun fromJson(rawData: JSONObject): NavigationButtonConfig {
            // A looked-up id of 0 is stored as null, so a missing or unknown icon name means no
            // icon.
            val icon = Misc.getImageResourceId(ApiInstance.appContext, rawData.optString(ICON_KEY)).let {
                if (it == 0) null else it
            }

            // The action is parsed only when "action" holds a JSON object; otherwise it stays
            // null.
            val action = rawData.optJSONObject(ACTION_KEY)?.let {
                ScreenParser.parseAction(it)
            }

            // Label is read only when present and non-null; read failures are logged
            val accessibilityLabel = rawData.optJSONObject("accessibility")?.let {
                if (it.has("label") && !it.isNull("label")) {
                    try {
                        it.getString("label")
                    } catch (e: Exception) {
                        Logger.TDLogE(it, e.message)
                        null
                    }
                } else {
                    null
                }
            }

            // Any mix of these three values may be null, which matches the constructor defaults.
            return NavigationButtonConfig(icon, action, accessibilityLabel)
        }
    }
}
