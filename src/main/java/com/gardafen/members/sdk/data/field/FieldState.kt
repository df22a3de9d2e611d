package com.gardafen.members.sdk.data.field

import com.gardafen.members.sdk.utils.extensions.asJsonObjectList
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

/**
 * [Concept] Represents a data type/structure that contains all the info needed to know
 * a field state.
 *
 * @param tags Tags for field rules evaluation
 * @param properties Field property values
 * @param data Optional JSON payload for additional data
 */
data class FieldState(
    val tags: List<String>,
    val properties: List<FieldProperty>,
    val data: JSONObject?
) {

    /**
     * [Concept] Get whether a field is not empty.
     */
    val isNotEmpty: Boolean = (
        tags.isNotEmpty()
        && properties.isNotEmpty()
    )

    /**
     * [Concept] Get whether a field is skipped due to it not being in an error status.
     */
    val skipIfNotErrorStatus: Boolean = data?.optBoolean(SKIP_IF_NOT_ERROR_STATUS) == true

    // ----------------------------------------------------------------------------------------------------------------
    // 1: Fields
    // ----------------------------------------------------------------------------------------------------------------

    /**
     * [Static] [Factory] [JSON][JsonDeserializable]
     */
    companion object Factory: JsonDeserializable<FieldState> {

        // ------------------------------------------------------------------------------------------------------------
        // 1.1: Fields
        // ------------------------------------------------------------------------------------------------------------

        /**
         * [String] Key for [JsonDeserializable] [fromJson] parser function.
         * Default Value: "tags"
         */
        const val TAGS_KEY = "tags"

        /**
         * [String] Key for [JsonDeserializable] [fromJson] parser function.
         * Default Value: "properties"
         */
        const val PROPERTIES_KEY = "properties"

        /**
         * [String] Key for [JsonDeserializable] [fromJson] parser function.
         * Default Value: "data"
         */
        private const val DATA_KEY = "data"

        /**
         * [String] Key for [JsonDeserializable] [fromJson] parser function.
         * Default Value: "skip_if_not_error_status"
         */
        private const val SKIP_IF_NOT_ERROR_STATUS = "skip_if_not_error_status"

        // ------------------------------------------------------------------------------------------------------------
        // 1.2: Static Methods
        // ------------------------------------------------------------------------------------------------------------

        /**
         * [Override][JsonDeserializable]
         */
        override fun fromJson(rawData: JSONObject): FieldState = FieldState(
            tags = rawData
                //
                // 1 - Get the string of tags, separated by "|".
                //
                .optString(TAGS_KEY)
                //
                // 2 - Convert the tags string into a list of strings
                //     and return it.
                //
                .split("|")
                .toList(),

            properties = getProperties(rawData),
            data = rawData.optJSONObject(DATA_KEY)
        )

        // ------------------------------------------------------------------------------------------------------------
        // 1.3: Private Methods
        // ------------------------------------------------------------------------------------------------------------

        /**
         * [Concept] Get all field properties from an outcome action object.
         *
         * @param fromObject
         *   JSON object of the outcome from which to retrieve all the field properties.
         *
         * @return
         *   [List] of [FieldProperty] objects.
         */
        private fun getProperties(fromObject: JSONObject): List<FieldProperty> {
            // A missing "properties" key or a non-array value yields null here rather than
            // throwing, so a state without properties parses to an empty list. Each element is
            // parsed by FieldProperty.fromJson, which still throws if an element lacks a "type"
            // string; an unrecognized type becomes UNKNOWN instead of failing.
            val properties: List<FieldProperty>? = fromObject
                //
                // 1.1 - Get the JSON array for the whole set of field properties.
                //
                .optJSONArray(PROPERTIES_KEY)
                //
                // 1.2 - Convert it to a list of JSON object in a safe mode.
                //
                ?.asJsonObjectList()
                //
                // 1.3 - For each JSON object in the list, transform the JSON into
                //       a field property, and return it.
                //
                ?.map { FieldProperty.fromJson(it) }

            // Callers always get a list, never null; an empty list makes isNotEmpty false, so such
            // a state counts as empty even when it has tags.
            return properties ?: emptyList()
        }
    }
}
