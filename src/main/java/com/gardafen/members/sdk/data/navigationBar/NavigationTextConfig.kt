/*
 * Builds a navigation text style from JSON by reading a TextTypography from the object and
 * converting it to a TDFont; if no typography is read, the font is null.
 */
package com.gardafen.members.sdk.data.navigationBar

import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.ui.StylingUtils
import com.gardafen.members.sdk.ui.TextTypography
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

data class NavigationTextConfig(
    val font: TDFont?
) {
    companion object Factory: JsonDeserializable<NavigationTextConfig> {
        override fun fromJson(rawData: JSONObject): NavigationTextConfig {
            // The safe call runs StylingUtils.toTDFont only when fromJsonOrNull returns a
            // typography; otherwise font stays null.
            val font = TextTypography
                .fromJsonOrNull(rawData)
                ?.let { typography -> StylingUtils.toTDFont(typography) }

            return NavigationTextConfig(font)
        }
    }
}
