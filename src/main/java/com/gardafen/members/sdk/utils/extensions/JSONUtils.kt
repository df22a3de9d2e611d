/*
 * Extension functions over org.json's JSONObject and JSONArray that turn them into Kotlin lists
 * and maps, read typed values without throwing, merge and filter objects, and pass field parsing
 * to ScreenParser. Most conversions use the opt* accessors, which yield null for missing or
 * wrongly typed entries, so such entries are dropped or passed on as null. forEach and plusAssign
 * use getJSONObject instead and throw on non-object elements. getOrNull and parseOrNull choose
 * their behaviour from the reified type, and parseOrNull needs the target class registered in
 * JsonDeserializableContainer.jsonDeserializableMap beforehand.
 */
package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.data.Conditional
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.Logger.TDLogE
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Non-object elements, JSON null included, are skipped, so the result can be shorter than the
 * array.
 */
fun JSONArray.asJsonObjectList(): List<JSONObject> {
    return (0 until length()).mapNotNull { this.optJSONObject(it) }
}

inline fun <reified T> JSONArray.toList(): List<T> {
    // Elements whose runtime type is not T are dropped by the safe cast, and the rest keep their
    // order.
    return (0 until length()).mapNotNull { this.opt(it) as? T }
}

inline fun <reified T> JSONObject.toMapOfInstances(): Map<String, T> {
    // Keys whose value is not a T are left out of the map.
    return keys()
        .asSequence()
        .map { it to this.get(it) }
        .filter { it.second is T }
        .map { it.first to (it.second as T) }
        .toMap()
}

inline fun <reified T> JSONObject.getValue(key: String): T? {
    // Returns null when the key is missing or its value is not a T, and logs nothing, unlike
    // getOrNull.
    return this.opt(key) as? T
}

fun JSONArray.forEach(action: (JSONObject) -> Unit) {
    for (i in 0 until this.length()) {
        // getJSONObject throws on an element that is not an object, which stops the loop partway
        // through.
        action(getJSONObject(i))
    }
}

fun <R> JSONArray.mapJsonObjects(action: (JSONObject?) -> R): List<R> {
    // Keeps one result per element, so the list length matches the array; action receives null for
    // non-object elements.
    return (0 until length()).map { action(this.optJSONObject(it)) }
}

fun <R> JSONArray.mapNotNullJsonObjects(action: (JSONObject?) -> R?): List<R> {
    return (0 until length()).mapNotNull { action(this.optJSONObject(it)) }
}

fun <V> JSONObject.asMap(selector: (json: JSONObject, key: String) -> V): Map<String, V> {
    return this.keys().asSequence().associateWith { selector(this, it) }
}

fun JSONObject.asMapOfStrings(): Map<String, String> {
    return this.keys().asSequence().associateWith { this.getString(it) }
}

fun <V> JSONObject.values(selector: (json: JSONObject, key: String) -> V): Collection<V> {
    return this.keys().asSequence()
        .map { selector(this, it) }
        .toCollection(ArrayList())
}

fun <R> JSONArray.mapNotNull(action: (Any?) -> R?): List<R> {
    return (0 until length()).mapNotNull { action(this.opt(it)) }
}

fun JSONArray.parseFields(
    isEditable: Boolean,
    screen: Screen,
    conditional: Conditional? = null
): List<Field> {
    // The list is created here and filled in place by ScreenParser.parseFields.
    return ArrayList<Field>().also {
        ScreenParser.parseFields(it, this, isEditable, screen, conditional)
    }
}

fun JSONObject.parseField(
    fields: List<Field>? = null,
    isEewScreen: Boolean = false,
    screen: Screen? = null,
    conditional: Conditional? = null
): Field {
    return ScreenParser.parseField(this, fields, isEewScreen, screen, conditional)
}

inline fun <reified T> JSONObject.getOrNull(name: String): T? {
    // A missing key or a JSON null value returns null without logging.
    if (this.has(name) && !isNull(name)) {
        try {
            // The getter matching T fetches the value, which is then safe-cast; any exception from
            // the getter is logged and null is returned.
            return when (T::class) {
                Boolean::class -> this.getBoolean(name)
                Double::class -> this.getDouble(name)
                Int::class -> this.getInt(name)
                Long::class -> this.getLong(name)
                String::class -> this.getString(name)
                JSONObject::class -> this.getJSONObject(name)
                JSONArray::class -> this.getJSONArray(name)
                else -> {
                    TDLogE(this, "Unsupported JSON type [${T::class.qualifiedName}]")
                    null
                }
            } as? T
        } catch (e: Exception) {
            TDLogE(this, e.message)
        }
    }
    return null
}

inline fun <reified T> JSONObject.parseOrNull(): T? = kotlin.runCatching {
    // Only the deserializer lookup runs inside runCatching: an unregistered class is logged and
    // yields null, otherwise fromJsonOrNull is applied to this object.
    JsonDeserializableContainer.jsonDeserializableMap[T::class] ?: error(
        "No [${JsonDeserializable::class.simpleName}] found for class ${T::class}. It should be added manually to ${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"
    )
}.onFailure { TDLogE(JsonDeserializableContainer, it.message) }.getOrNull()?.fromJsonOrNull(this) as T?

inline fun <reified T> JSONArray.parseOrNull(): List<T>? = kotlin.runCatching {
    JsonDeserializableContainer.jsonDeserializableMap[T::class] ?: error(
        "No [${JsonDeserializable::class.simpleName}] found for class ${T::class}. It should be added manually to ${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"
    )
}.onFailure { TDLogE(JsonDeserializableContainer, it.message) }.getOrNull()?.fromJsonOrNull(this) as List<T>?

fun JSONObject.copy(): JSONObject {
    // Serializing and parsing again gives a deep copy, so nested objects and arrays no longer
    // share state with the original.
    return JSONObject(this.toString())
}

fun JSONObject.putIfAbsent(key: String, value: JSONObject): JSONObject {
    // An existing value is kept, even when it is JSON null.
    if (!this.has(key)) {
        this.put(key, value)
    }
    return this
}

operator fun JSONArray.plusAssign(array: JSONArray) {
    for (i in 0 until array.length()) {
        // getJSONObject throws on a non-object element, and elements appended before that one stay
        // in this array.
        this.put(array.getJSONObject(i))
    }
}

fun JSONObject.deepMerge(source: JSONObject): JSONObject {
    // Mutates this in place and returns it. Scalar conflicts go to source, arrays are concatenated
    // and nested objects are merged recursively: {"a":{"x":1},"l":[1],"s":1} merged with
    // {"a":{"y":2},"l":[2],"s":3} gives {"a":{"x":1,"y":2},"l":[1,2],"s":3}.
    for (key in source.keys()) {
        val value = source.get(key)
        if (!this.has(key)) {
            this.put(key, value)
        }
        else {
            if (value is JSONObject) {
                val existingValue = this.optJSONObject(key)
                if (existingValue != null) {
                    existingValue.deepMerge(value)
                }
                else {
                    // An existing value that is not an object is replaced by the source object.
                    this.put(key, value)
                }
            }
            else if (value is JSONArray) {
                val existingValue = this.optJSONArray(key)
                if (existingValue != null) {
                    for (i in 0 until value.length()) {
                        existingValue.put(value[i])
                    }
                }
                else {
                    this.put(key, value)
                }
            }
            else {
                this.put(key, value)
            }
        }
    }
    return this
}

fun JSONObject.filterKeys(predicate: JSONObject.(String) -> Boolean): JSONObject {
    val result = JSONObject()
    // The predicate runs with this as its receiver, so it can read each key's value; kept pairs go
    // into a new object.
    keys().forEach { key -> if (predicate(key)) result.put(key, this.get(key)) }
    return result
}

fun JSONObject.putAll(other: JSONObject?) {
    // JSON null values in other are skipped, so they never overwrite entries; any other value
    // replaces the one under the same key.
    other?.keys()?.forEach { key -> if (!other.isNull(key)) { this.put(key, other.get(key)) } }
}

val JSONObject.isNotEmpty get() = length() > 0

/**
 * The functions above for callers that name the file, as JSONUtils.asJsonObjectList(array).
 */
object JSONUtils {
    @JvmStatic fun asJsonObjectList(array: JSONArray) = array.asJsonObjectList()
    @JvmStatic fun asMapOfStrings(json: JSONObject) = json.asMapOfStrings()
    @JvmStatic @JvmOverloads fun parseFields(array: JSONArray, isEditable: Boolean, screen: Screen, conditional: Conditional? = null) =
        array.parseFields(isEditable, screen, conditional)
    @JvmStatic fun copy(json: JSONObject) = json.copy()
    @JvmStatic fun deepMerge(json: JSONObject, source: JSONObject) = json.deepMerge(source)
    @JvmStatic fun filterKeys(json: JSONObject, predicate: JSONObject.(String) -> Boolean) = json.filterKeys(predicate)
    @JvmStatic fun putAll(json: JSONObject, other: JSONObject?) = json.putAll(other)
}
