/*
 * Looks up a JsonDeserializable by Kotlin class in a fixed registry and uses it to parse
 * JSONObjects. Every reified helper goes through getDeserializableOrThrow, and the OrNull layers
 * log a missing registration and return null.
 */
package com.gardafen.members.sdk.utils.json

import com.gardafen.members.sdk.data.comm.WaitingRoomData
import com.gardafen.members.sdk.data.field.template.TemplatedList
import com.gardafen.members.sdk.data.field.template.TemplatedListPagination
import com.gardafen.members.sdk.utils.Logger

import org.json.JSONObject
import kotlin.reflect.KClass

object JsonDeserializableContainer {

    /**
     * Each key comes from classPair's reified T, so every factory is stored under the class it
     * produces; a type absent here fails every lookup.
     */
    val jsonDeserializableMap: Map<KClass<*>, JsonDeserializable<*>> = mapOf(
        classPair(TemplatedList.Factory),
        classPair(TemplatedList.Mapping.Factory),
        classPair(TemplatedList.Mapping.Rule.Factory),
        classPair(TemplatedListPagination.Factory),
        classPair(WaitingRoomData.Factory)
    )

    private inline fun <reified T: Any> classPair(
        deserializable: JsonDeserializable<T>
    ): Pair<KClass<T>, JsonDeserializable<T>> = T::class to deserializable

    /**
     * The unchecked cast holds because classPair pairs each key with a deserializer of the same
     * type; a missing key throws IllegalStateException through error.
     */
    @Suppress("UNCHECKED_CAST")
    inline fun <reified T: Any> getDeserializableOrThrow(): JsonDeserializable<T> =
        jsonDeserializableMap[T::class] as JsonDeserializable<T>?
            ?: error(
                "No [${JsonDeserializable::class.simpleName}] found for class ${T::class}. " +
                "It should be added manually to ${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"
            )

    /**
     * Any failure from the lookup is logged before null is returned.
     */
    inline fun <reified T: Any> getDeserializableOrNull(): JsonDeserializable<T>? =
        runCatching {
            getDeserializableOrThrow<T>()
        }.onFailure { thr ->
            Logger.TDLogE(this, thr.message)
        }.getOrNull()

    inline fun <reified T: Any> getOrNull(): JsonDeserializable<T>? = getDeserializableOrNull<T>()

    /**
     * Null when the type is not registered, unlike getDeserializableOrNull nothing is logged.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T: Any> get(kClass: KClass<T>): JsonDeserializable<T>? = jsonDeserializableMap[kClass] as JsonDeserializable<T>?

    /**
     * Null when the type is not registered (logged) or the JSON does not parse.
     */
    inline fun <reified T: Any> fromJsonOrNull(jsonObject: JSONObject?): T? = getDeserializableOrNull<T>()?.fromJsonOrNull(jsonObject)

    inline fun <reified T: Any> deserialize(jsonObject: JSONObject?): T? = fromJsonOrNull(jsonObject)
}

/**
 * T comes from the expected type, for example val d: WaitingRoomData? = json.fromJsonOrNull().
 */
inline fun <reified T: Any> JSONObject.fromJsonOrNull(): T? = JsonDeserializableContainer.fromJsonOrNull(this)
