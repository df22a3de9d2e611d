/*
 * Parses a JSON object into a TemplatedList holding named data arrays, named field objects,
 * mapping rules and an optional position. The top-level Factory.fromJson reads the "data",
 * "fields", "mapping" and "position" keys and hands nested arrays and objects to the Mapping, Rule
 * and Position factories. Entries of "data" and "fields" with the wrong JSON type are silently
 * dropped, while a missing required key makes the org.json getters throw JSONException.
 */
package com.gardafen.members.sdk.data.field.template

import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory
import com.gardafen.members.sdk.utils.extensions.asJsonObjectList
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONArray
import org.json.JSONObject

data class TemplatedList(
    val data: Map<String, List<JSONObject>>,
    val fields: Map<String, JSONObject>,
    val mappings: List<Mapping>,
    val position: Position?
) {
    data class Mapping(
        val dataKey: String,
        val fieldKey: String,
        val rules: List<Rule>
    ) {
        data class Rule(
            val templateFieldName: String,
            val dataItemKey: String,
            val fieldPropertyKey: String
        ) {
            companion object Factory : JsonDeserializable<Rule> {
                /**
                 * All three keys are required; getString throws JSONException when any is absent,
                 * so one bad rule aborts the whole parse.
                 */
                override fun fromJson(rawData: JSONObject): Rule {
                    return Rule(
                        templateFieldName = rawData.getString("template_field_name"),
                        dataItemKey = rawData.getString("data_item_key"),
                        fieldPropertyKey = rawData.getString("field_property_key")
                    )
                }
            }
        }

        companion object Factory : JsonDeserializable<Mapping> {
            override fun fromJson(rawData: JSONObject): Mapping {
                return Mapping(
                    dataKey = rawData.getString("data"),
                    fieldKey = rawData.getString("field"),
                    rules = Rule.fromJson(rawData.getJSONArray("rules"))
                )
            }
        }
    }

    data class Position(
        val fieldName: String,
        val alignment: Alignment
    ) {
        enum class Alignment(override val string: String) : StringRepresentable {
            ABOVE("above"),
            BELOW("below");

            companion object Factory : EnumFactory<Alignment>(Alignment::class)
        }

        companion object Factory : JsonDeserializable<Position> {
            override fun fromJson(rawData: JSONObject): Position {
                return Position(
                    fieldName = rawData.getString("field_name"),
                    alignment = Alignment.fromString(rawData.getString("alignment"))
                )
            }
        }
    }

    companion object Factory : JsonDeserializable<TemplatedList> {
        const val DATA_KEY = "data"
        const val DEFAULT_KEY = "default"

        private const val FIELDS_KEY = "fields"
        private const val MAPPING_KEY = "mapping"
        private const val POSITION_KEY = "position"

        override fun fromJson(rawData: JSONObject): TemplatedList {
            return TemplatedList(
                data = rawData.getJSONObject(DATA_KEY).run {
                    // Only array entries are kept
                    val arrays = mutableMapOf<String, JSONArray>()
                    // For example {"a": [{...}], "b": "x"} keeps only "a", because "b" is not an
                    // array.
                    keys().forEach { key ->
                        val value = get(key)
                        if (value is JSONArray) arrays[key] = value
                    }
                    arrays
                }.mapValues { (_, value) -> value.asJsonObjectList() },
                fields = rawData.getJSONObject(FIELDS_KEY).run {
                    // Only object entries are kept
                    val objects = mutableMapOf<String, JSONObject>()
                    keys().forEach { key ->
                        val value = get(key)
                        // For example {"f": {...}, "g": 3} keeps only "f"; the kept JSONObject is
                        // the same instance held by the input.
                        if (value is JSONObject) objects[key] = value
                    }
                    objects
                },
                mappings = Mapping.fromJson(rawData.getJSONArray(MAPPING_KEY)),
                position = rawData.optJSONObject(POSITION_KEY)?.let { json -> Position.fromJson(json) }
            )
        }
    }
}
