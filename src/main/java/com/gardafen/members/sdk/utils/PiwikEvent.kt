/*
 * Models an analytics event with a category, an action, an event name, a clear-dimensions flag and
 * custom dimensions. The Factory companions build it from JSON. Parsing sets the constructor
 * fields first, then appends each dimension object to the new event's mutable list.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONArray
import org.json.JSONObject

data class PiwikEvent(
    val category: String,
    val action: String,
    val event: String,
    val clearDimensions: Boolean = true,
    val dimensions: ArrayList<PiwikDimension> = arrayListOf()) {

    companion object Factory : JsonDeserializable<PiwikEvent> {
        const val KEY_CATEGORY = "category"
        const val KEY_ACION = "action"
        const val KEY_EVENT = "event"
        const val KEY_CLEAR_DIMENSIONS = "clearDimensions"
        const val KEY_DIMENSIONS = "dimensions"

        override fun fromJson(rawData: JSONObject): PiwikEvent {
            // Only action is required, because getString throws JSONException when it is missing.
            // Category and event default to empty strings, and clearDimensions defaults to true.
            return PiwikEvent(rawData.optString(KEY_CATEGORY),
                rawData.getString(KEY_ACION),
                rawData.optString(KEY_EVENT),
                rawData.optBoolean(KEY_CLEAR_DIMENSIONS, true)).also {
                // A missing or non-array dimensions entry leaves the list empty.
                val jsonDimensions = rawData.optJSONArray(KEY_DIMENSIONS)
                if (jsonDimensions != null) {
                    for (i in 0 until jsonDimensions.length()) {
                        val dimension = jsonDimensions.getJSONObject(i)
                        if (dimension != null) {
                            it.dimensions.add(PiwikDimension.fromJson(dimension))
                        }
                    }
                }
            }
        }
    }

    data class PiwikDimension(
        val id: Int,
        val value: String,
        val fieldName: String) {

        companion object Factory : JsonDeserializable<PiwikDimension> {
            override fun fromJson(rawData: JSONObject): PiwikDimension {
                // Missing fields give 0 for id and empty strings for value and fieldName instead
                // of errors.
                return PiwikDimension(rawData.optInt("id"),
                    rawData.optString("value"),
                    rawData.optString("fieldName"))
            }
        }
    }
}
