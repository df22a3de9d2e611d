/*
 * Marks fields and views as templated and edits the templated_list section of a screen's JSON
 * data. A field counts as templated when its field data holds a non-empty templated_field_type
 * string. A view counts as templated when it carries a non-empty string tag under a resource id.
 * Data sets sit in templated_list.data under a key ("default" unless given): adding extends or
 * inserts, and removing deletes the key. Both getters read through a private deserializeOrCast
 * that matches the one in PubNubHelper.
 */
@file:JvmName("TemplatedFieldUtils")

package com.gardafen.members.sdk.utils.template

import android.view.View
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.field.template.TemplatedList
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.extensions.screenData
import com.gardafen.members.sdk.utils.extensions.plusAssign
import com.gardafen.members.sdk.utils.extensions.putIfAbsent
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import kotlin.jvm.JvmOverloads
import org.json.JSONArray
import org.json.JSONObject

/**
 * Determines if fieldDataObject has a nonEmpty
 *   templated_field_type string.
 */
internal fun Field.isTemplatedField(): Boolean {
    // A templated_field_type that is missing, empty, or not a string gives false, because
    // deserializeOrCast<String> returns null for it.
    if (this.getTemplatedFieldType().isNullOrEmpty()) {
        return false
    }

    return true
}

internal fun View.getTemplatedViewType(): String? {
    // A tag of any non-String type reads as null.
    return this.getTag(R.id.gardafen_templated_view_type_tag) as? String
}

internal fun View.setTemplatedViewType(templatedViewType: String?) {
    // Passing null clears the tag, so isTemplatedView then returns false.
    this.setTag(R.id.gardafen_templated_view_type_tag, templatedViewType)
}

internal fun View.isTemplatedView(): Boolean {
    if (this.getTemplatedViewType().isNullOrEmpty()) {
        return false
    }

    return true
}

/**
 * Remove templated_list.data associated
 *   dataSetKey
 */
internal fun Screen.removeDataSetFromTemplatedList(
    dataSetKey: String = "default"
) {
    // This does nothing when screenData, templated_list or its data object is missing. Otherwise
    // it edits the object that screenData returns.
    this.screenData
        ?.optJSONObject("templated_list")
        ?.optJSONObject("data")
        ?.remove(dataSetKey)
}

/**
 * Execute onto screenData.
 * Append newDataSet to templated_list.data under dataSetKey.
 */
@JvmOverloads
internal fun Screen.addDataSetToTemplatedList(
    newDataSet: JSONArray,
    dataSetKey: String = "default"
) {
    // A missing templated_list is never created, so the new data set is dropped.
    val templatedList = this.screenData?.optJSONObject("templated_list") ?: return
    val data = templatedList.optJSONObject("data") ?: JSONObject()
    val dataSet = data.optJSONArray(dataSetKey)
    if (dataSet != null) {
        // The existing array is extended in place through plusAssign.
        dataSet.plusAssign(newDataSet)
    } else {
        // The caller's array object itself is stored, so later changes to newDataSet appear in the
        // screen data.
        data.put(dataSetKey, newDataSet)
    }
    // Only attaches a newly created data object. Example: templated_list {} becomes {"data":
    // {"default": newDataSet}}.
    templatedList.putIfAbsent("data", data)
}

internal fun Screen.getTemplatedList(): TemplatedList? {
    // Yields a TemplatedList only when a deserializer for TemplatedList is registered. Otherwise
    // the error is logged and the failed cast gives null.
    return Misc.screenDataObject(this, "templated_list").deserializeOrCast<TemplatedList>()
}

internal fun Field.getTemplatedFieldType(): String? {
    return Misc.fieldDataObject(this, "templated_field_type").deserializeOrCast<String>()
}

/**
 * Deserializes a JSONObject through the registered JsonDeserializable,
 * otherwise casts the value itself.
 */
@Suppress("UNCHECKED_CAST")
private inline fun <reified T : Any> Any?.deserializeOrCast(): T? {
    if (this !is JSONObject) {
        return this as? T
    }
    val deserializable = runCatching {
        JsonDeserializableContainer.jsonDeserializableMap[T::class] as JsonDeserializable<T>?
            ?: error(
                "No [${JsonDeserializable::class.simpleName}] found for class ${T::class}. " +
                    "It should be added manually to " +
                    "${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"
            )
    }.onFailure { throwable ->
        Logger.TDLogE(JsonDeserializableContainer, throwable.message)
    }.getOrNull()

    // A deserializer result of null falls back to the cast, which succeeds only when T accepts a
    // JSONObject.
    return deserializable?.fromJsonOrNull(this) ?: this as? T
}
