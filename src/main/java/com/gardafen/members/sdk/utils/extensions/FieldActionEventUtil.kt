/*
 * Reads action-event states and tags from the JSON data of a field or screen and parses them into
 * lists. For a field, the states go through a memory object that is created on first use and
 * cached in the field's data map. The getter, the setter and the reset therefore all act on the
 * same instance. Screen states and all tags are parsed from JSON again on each read.
 */
package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.field.FieldActionEvent
import com.gardafen.members.sdk.data.field.FieldActionEventState
import com.gardafen.members.sdk.data.field.FieldState
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.memory.DynamicMemory
import com.gardafen.members.sdk.utils.memory.IMemory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Key in field.data under which the cached memory object is stored; it is private, so only this
 * file reads or writes that slot.
 */
private const val ACTION_EVENT_STATES_MEMORY_KEY = "ActionEventStatesMemory"

const val ACTION_EVENT_STATES_KEY = "actionEventStates"

const val TAGS_SPLIT_DELIMITER = "|"

const val ACTION_EVENT_STATES_TAGS_KEY = "actionEventStatesTags"

const val EXISTING_FIELD_STATES_KEY = "existingFieldsStates"

val Field.hasClickActionEventStates: Boolean
    get() = actionEventStates?.any { it.event == FieldActionEvent.ON_CLICK_EVENT } == true

val Field.actionEventStates: List<FieldActionEventState>?
    get() = getActionEventStatesMemory(this).data

val Field.tags: List<String>?
    get() = parseTags(FieldUtils.getFieldData(this)?.optString(ACTION_EVENT_STATES_TAGS_KEY))

val Screen.actionEventStates: List<FieldActionEventState>?
    get() = parseActionEventStates(screenData?.optJSONArray(ACTION_EVENT_STATES_KEY))

 val Screen.tags: List<String>?
    get() = parseTags(screenData?.optString(ACTION_EVENT_STATES_TAGS_KEY))

/**
 * Splits on the pipe, so "a|b" gives ["a", "b"]; a null input gives null.
 */
fun parseTags(tagsString: String?): List<String>? = tagsString?.split(TAGS_SPLIT_DELIMITER)?.toList()?.takeIf { it.isNotEmpty() }

fun parseActionEventStates(jsonArray: JSONArray?): List<FieldActionEventState>? =
    jsonArray?.let {
        mutableListOf<FieldActionEventState>().apply {
            // Entries that the factory turns into null are skipped, and a list left empty becomes
            // null.
            for (i in 0 until it.length()) FieldActionEventState.Factory.fromJsonOrNull(it.optJSONObject(i))?.let { add(it) }
        }.takeIf(MutableList<FieldActionEventState>::isNotEmpty)
    }

/**
 * Unlike parseActionEventStates, this gives an empty list rather than null when the array exists
 * but nothing in it parses; it gives null only when data or the array is missing.
 */
fun getExistingFieldsStates(data: JSONObject?): List<FieldState>? =
    data?.optJSONArray(EXISTING_FIELD_STATES_KEY)?.let {
        mutableListOf<FieldState>().let { list ->
            for (i in 0 until it.length()) {
                it.optJSONObject(i)?.let { jsonObject ->
                    FieldState.Factory.fromJsonOrNull(jsonObject)?.let {
                        list.add(it)
                    }
                }
            }
            list
        }
    }

fun Field.setActionEventStates(jsonArray: JSONArray?) {
    // Writes only into the cached memory, so later reads of actionEventStates return this parsed
    // list; an empty or unparseable array stores null.
    getActionEventStatesMemory(this).data = parseActionEventStates(jsonArray)
}

fun Field.resetActionEventStates() =
    getActionEventStatesMemory(this).restore()

// Creates the memory on first access and caches it in the field's data map
@Suppress("UNCHECKED_CAST")
private fun getActionEventStatesMemory(field: Field): IMemory<List<FieldActionEventState>?> = field.data[ACTION_EVENT_STATES_MEMORY_KEY].let {
    // If the slot holds anything that is not an IMemory, a new memory is created and overwrites
    // it; the generic cast is unchecked.
    it as? IMemory<List<FieldActionEventState>?> ?: createActionEventStatesMemory(field).apply {
        field.data[ACTION_EVENT_STATES_MEMORY_KEY] = this
    }
}

private fun createActionEventStatesMemory(field: Field): IMemory<List<FieldActionEventState>?> =
    DynamicMemory({ FieldUtils.getFieldData(field)?.optJSONArray(ACTION_EVENT_STATES_KEY).let(::parseActionEventStates) })

/**
 * The functions above for callers that name the file, as FieldActionEventUtil.getActionEventStates(field).
 */
object FieldActionEventUtil {
    @JvmStatic fun getActionEventStates(field: Field) = field.actionEventStates
    @JvmStatic fun setActionEventStates(field: Field, jsonArray: JSONArray?) = field.setActionEventStates(jsonArray)
    @JvmStatic fun getHasClickActionEventStates(field: Field) = field.hasClickActionEventStates
    @JvmStatic fun getTags(field: Field) = field.tags
    @JvmStatic fun parseTags(tagsString: String?) = com.gardafen.members.sdk.utils.extensions.parseTags(tagsString)
    @JvmStatic fun parseActionEventStates(jsonArray: JSONArray?) = com.gardafen.members.sdk.utils.extensions.parseActionEventStates(jsonArray)
    @JvmStatic fun getExistingFieldsStates(data: JSONObject?) = com.gardafen.members.sdk.utils.extensions.getExistingFieldsStates(data)
}
