/*
 * Implementations supply fromJson for one object, and the defaults build lists from arrays; the
 * OrNull variants return null when the input is null or fromJson throws.
 */
package com.gardafen.members.sdk.utils.json

import org.json.JSONArray
import org.json.JSONObject

interface JsonDeserializable<T> {

    fun fromJson(json: JSONObject): T

    /**
     * Elements that are not JSON objects are skipped, so [obj, 5, obj] yields two items.
     */
    fun fromJson(rawData: JSONArray): List<T> =
        (0 until rawData.length()).mapNotNull {
            rawData.optJSONObject(it)?.let(::fromJson)
        }

    fun fromJsonOrEmpty(json: JSONArray?): List<T> =
        fromJsonOrNull(json).orEmpty()

    fun fromJsonOrNull(json: JSONObject?): T? =
        json?.let { runOrNull(it) { data -> fromJson(data) } }

    fun fromJsonOrNull(json: JSONArray?): List<T>? =
        json?.let { runOrNull(it) { data -> fromJson(data) } }

    // Returns null instead of throwing when the transform fails
    private inline fun <R, V> runOrNull(data: V, transform: (V) -> R): R? =
        runCatching { transform(data) }.getOrNull()
}
