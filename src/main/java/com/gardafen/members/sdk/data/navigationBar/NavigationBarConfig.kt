/*
 * Builds the navigation bar settings from JSON by reading a title section and a left and right
 * button section. Each section is read independently of the other two, so one that is missing
 * still leaves the others in place. A missing or non-object section becomes a null field.
 */
package com.gardafen.members.sdk.data.navigationBar

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

data class NavigationBarConfig(
    val titleConfig: NavigationTextConfig?,
    val leftButtonConfig: NavigationButtonConfig?,
    val rightButtonConfig: NavigationButtonConfig?
) {

    companion object Factory : JsonDeserializable<NavigationBarConfig> {

        /**
         * This key is public, unlike the keys below, so it can be read from outside this factory.
         */
        const val NAVIGATION_BAR_CONFIG_KEY = "navigation_bar_config"

        private const val TITLE_CONFIG_KEY = "title_config"
        private const val LEFT_BUTTON_CONFIG_KEY = "left_button_config"
        private const val RIGHT_BUTTON_CONFIG_KEY = "right_button_config"

        override fun fromJson(rawData: JSONObject): NavigationBarConfig {
            // optJSONObject yields null for an absent or non-object value, and ?.let then skips
            // the nested parser, leaving this field null.
            val titleConfig = rawData.optJSONObject(TITLE_CONFIG_KEY)?.let {
                NavigationTextConfig.fromJsonOrNull(it)
            }

            val leftButtonConfig = rawData.optJSONObject(LEFT_BUTTON_CONFIG_KEY)?.let {
                NavigationButtonConfig.fromJsonOrNull(it)
            }

            val rightButtonConfig = rawData.optJSONObject(RIGHT_BUTTON_CONFIG_KEY)?.let {
                NavigationButtonConfig.fromJsonOrNull(it)
            }

            return NavigationBarConfig(
                titleConfig,
                leftButtonConfig,
                rightButtonConfig
            )
        }
    }
}
