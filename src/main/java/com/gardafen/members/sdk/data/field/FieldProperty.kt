package com.gardafen.members.sdk.data.field

import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

/**
 * [Concept] Represents a data type/structure that contains all the info needed to know 
 * and update the field's properties.
 *
 * @param type Type of field property
 * @param value Optional property value
 * @param data Optional JSON payload for additional data
 */
data class FieldProperty(
    val type: Type,
    val value: String?,
    val data: JSONObject?
) {

    /**
     * [Concept] Represents types of a field property.
     */
    enum class Type(override val string: String): StringRepresentable {

        /**
         * Updates the `isEnabled` property of a view.
         * Values: "true" or "false" string value of a Boolean.
         */
        IS_ENABLED("isEnabled"),

        /**
         * Updates the `isErrorStatus` property of a view.
         * Values: "true" or "false" string value of a Boolean.
         */
        IS_ERROR_STATUS("isErrorStatus"),

        /**
         * Updates the `isSelected` property of a view.
         * Values: "true" or "false" string value of a Boolean.
         */
        IS_SELECTED("isSelected"),

        /**
         * Updates the `visibility` property of a view.
         * Values: Visibility string values: "GONE", "VISIBLE", "INVISIBLE".
         */
        VISIBILITY("visibility"),

        /**
         * Updates the `text` property of a view.
         * Values: String
         */
        TEXT("text"),

        /**
         * Updates the `textColor` property of a view.
         * Values: Resource ID of the color or state-list.
         */
        TEXT_COLOR("textColor"),

        /**
         * Updates the `tintColor` property of a view.
         * Values: Resource ID of the color or state-list.
         */
        TINT_COLOR("tintColor"),

        /**
         * Updates the `image` property of a view.
         * Takes an image from a URL
         * Values:
         *   - url: String image url.
         */
        IMAGE("image"),

        /**
         * Update a [Carousel]'s [CarouselItem]s layouts.
         * Data parameters:
         *   - pages: Map of "[PAGE_LAYOUT]": with its corresponding [String] value.
         */
        UPDATE_CAROUSEL_PAGES("updateCarouselPages"),

        /**
         * Update the states of a set of actions events.
         * Data parameters:
         *   - actions_id: List of action outcome actions_id.
         *   - state: State of the action in "true" or "false" string value of a Boolean.
         */
        UPDATE_ACTION_EVENT_STATES("updateActionEventStates"),

        /**
         * Reset the states of a set of actions events.
         * Data parameters:
         *   - actions_id: List of action outcome actions_id.
         */
        RESET_ACTION_EVENT_STATES("resetActionEventStates"),

        /**
         * Updates the `accessibilityVisibility` property of a view.
         * Values: Visibility values: [Boolean].
         * For VISIBLE, IMPORTANT_FOR_ACCESSIBILITY_YES.
         * For HIDDEN, IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS.
         *
         * @see IMPORTANT_FOR_ACCESSIBILITY_YES
         * @see IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
         */
        ACCESSIBILITY_VISIBILITY("accessibilityVisibility"),

        /**
         * Updates the `action` property of a view.
         * Values: String
         */
        UPDATE_ACTION("updateAction"),

        /**
         * Updates the `updateAccessibility` property of a view.
         * Values: String
         */
        UPDATE_ACCESSIBILITY("updateAccessibility"),

        /**
         * Focus the accessibility property of a view.
         * Values: Int values:
         * when 0 AccessibilityNodeInfo.FOCUS_ACCESSIBILITY
         */
        FOCUS_ACCESSIBILITY("focusAccessibility"),

        /**
         * Amount of space between child views of a ViewGroup (px). Works only with RecyclerView
         */
        UPDATE_LAYOUT("updateLayout"),

        /**
         * Reset margin amount of space between child views of a ViewGroup (px). Works only with RecyclerView
         */
        RESET_LAYOUT("resetLayout"),

        /**
         * Clear value of Input view
         */
        CLEAR_INPUT("clearInput"),

        /**
         * Update value of DropdownInput view
         */
        UPDATE_DROPDOWN_INPUT("updateDropdownInput"),

        /**
         * Fallback for unrecognized property types.
         */
        UNKNOWN("");


        /**
         * [Concept]
         */
        companion object Factory: EnumFactory<Type>(Type::class)
    }

    // ----------------------------------------------------------------------------------------------------------------
    // 1: Fields
    // ----------------------------------------------------------------------------------------------------------------

    /**
     * [Static] [Factory] [JSON][JsonDeserializable]
     */
    companion object Factory: JsonDeserializable<FieldProperty> {

        // ------------------------------------------------------------------------------------------------------------
        // 1.1: Fields
        // ------------------------------------------------------------------------------------------------------------

        /**
         * [String] Key for [JsonDeserializable] [fromJson] parser function.
         * Default Value: "type"
         */
        const val TYPE_KEY = "type"

        /**
         * [String] Key for [JsonDeserializable] [fromJson] parser function.
         * Default Value: "value"
         */
        private const val VALUE_KEY = "value"

        /**
         * [String] Key for [JsonDeserializable] [fromJson] parser function.
         * Default Value: "data"
         */
        const val DATA_KEY = "data"

        // ------------------------------------------------------------------------------------------------------------
        // 1.2: Static Methods
        // ------------------------------------------------------------------------------------------------------------

        /**
         * [Override][JsonDeserializable]
         */
        override fun fromJson(rawData: JSONObject): FieldProperty = FieldProperty(
            type = Type.fromStringOrNull(rawData.getString(TYPE_KEY))
                ?: Type.UNKNOWN,

            value = rawData.opt(VALUE_KEY) as? String?,
            data = rawData.optJSONObject(DATA_KEY)
        )
    }
}
