package com.gardafen.members.sdk.utils.template.builder

import androidx.annotation.VisibleForTesting
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.data.field.template.AesTagBuildingRule
import com.gardafen.members.sdk.data.field.template.TemplatedList
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.extensions.FieldActionEventUtil
import com.gardafen.members.sdk.utils.extensions.contains
import com.gardafen.members.sdk.utils.extensions.copy
import com.gardafen.members.sdk.utils.extensions.parseField
import com.gardafen.members.sdk.utils.extensions.putIfAbsent
import org.json.JSONArray
import org.json.JSONObject

const val TEMPLATED_FIELD_DATA_MODEL_KEY = "templated_field_data_model_key"
const val TEMPLATED_FIELD_TYPE_KEY = "templated_field_type"
const val TEMPLATED_LIST_KEY = "templated_list"

private const val NAME_KEY = "name"
private const val DATA_KEY = "data"
private const val TYPE_KEY = "type"
private const val FIELD_LAYOUT_KEY = "fieldLayouts"
private const val CONTAINER_FIELDS_KEY = "containerFields"

private const val TEMPLATED_TAG_START_SYMBOL = '$'
private const val TEMPLATED_TAG_SPLIT_SYMBOL = ':'

/**
 * Transforms a templated list of fields into a non-templated list of fields
 * filling field properties and field data items according to templated list content.
 *
 * @param dataKey templated field data set key to use. Use "default" key if templated fields were parsed from simplified format.
 * @param fieldKey templated field key to use. Use "default" key if templated list was parsed from simplified format.
 * @return list of parsed and prepared fields.
 */
fun TemplatedList.buildList(
    dataKey: String = "default",
    fieldKey: String = "default",
    range: IntRange? = null,
    processField: ((dataItem: JSONObject, field: JSONObject, index: Int, total: Int) -> Unit)? = null
): List<Field> {
    // A missing data set or template field yields an empty list rather than an error.
    val data = this.data[dataKey] ?: return emptyList()
    val field = fields[fieldKey] ?: return emptyList()
    val rules = findRulesFor(mappings, dataKey = dataKey, fieldKey = fieldKey)

    return data.getDataSubSet(range).mapIndexed { index, dataItem ->
        val indexInContext = if (range != null && data.indices.contains(range)) range.first else 0
        buildField(index + indexInContext, data.size, dataItem, field, fieldKey, rules, processField)
    }
}

fun TemplatedList.buildItem(
    itemIndex: Int,
    fieldKey: String = "default",
    dataKey: String = "default",
    processField: ((dataItem: JSONObject, field: JSONObject, index: Int, total: Int) -> Unit)? = null
): Field? {
    val data = this.data[dataKey] ?: return null
    val field = fields[fieldKey] ?: return null
    val rules = findRulesFor(mappings, dataKey = dataKey, fieldKey = fieldKey)
    // An index outside the data list yields null instead of throwing.
    val dataItem = data.getOrNull(itemIndex) ?: return null
    return buildField(itemIndex, data.size, dataItem, field, fieldKey, rules, processField)
}

private fun buildField(
    index: Int,
    listSize: Int,
    dataItem: JSONObject,
    field: JSONObject,
    fieldKey: String,
    rules: List<TemplatedList.Mapping.Rule>,
    processField: ((dataItem: JSONObject, field: JSONObject, index: Int, total: Int) -> Unit)? = null
): Field {
    // The template is shared between items, so every item works on its own copy
    val fieldCopy = field.copy()
    // Mapping runs against the original names before any child renaming, and before system data so
    // processField sees the final values.
    fieldCopy.mapField(dataItem, rules)
    // Suffixing the index keeps names unique across items, e.g. "row" becomes "row_0", "row_1"; an
    // unnamed template becomes "_0".
    fieldCopy.put(NAME_KEY, "${fieldCopy.optString(NAME_KEY)}_$index")
    fieldCopy.mapFieldData(index, listSize)
    fieldCopy.putSystemData(fieldKey, dataItem)
    // The callback runs last, after templating and system data, so it can override anything before
    // parsing.
    processField?.invoke(dataItem, fieldCopy, index, listSize)
    return fieldCopy.parseField()
}

@VisibleForTesting
internal fun JSONObject.mapField(
    dataModel: JSONObject,
    mappingRules: List<TemplatedList.Mapping.Rule>
) {
    mappingRules.forEach { rule ->
        val field = findFieldByName(rule.templateFieldName)
        // opt returns null for a missing key, which is logged; putOpt with a null value leaves the
        // property untouched instead of clearing it.
        val value = dataModel.opt(rule.dataItemKey)
        if (value == null) {
            Logger.TDLogW(this, "Data model does not contain the [${rule.dataItemKey}] key. Available keys = [${dataModel.keys()}]")
        }
        field?.putOpt(rule.fieldPropertyKey, value)
    }
}

/**
 * Visits field and all its child fields top-down and templates
 * the action event states and their tags found in the data of each field.
 */
private fun JSONObject.mapFieldData(index: Int, listSize: Int) {
    // A "data" value that is present but not an object is logged and this field's own states are skipped.
    DATA_KEY.let { key ->
        if (has(key) && !isNull(key)) {
            return@let try {
                getJSONObject(key)
            } catch (e: Exception) {
                Logger.TDLogE(this, e.message)
                null
            }
        } else {
            return@let null
        }
    }?.let { data ->
        data.mapActionEventStates(index, listSize)
        data.mapActionEventStatesTags(index, listSize)
    }
    // Only container fields are descended into; nested fields of other types keep their
    // templated tags.
    if (isContainer) {
        fieldLayouts?.let { layouts ->
            (0 until layouts.length()).forEach { layoutIndex ->
                layouts.getJSONObject(layoutIndex)?.containerFields?.let { subFields ->
                    (0 until subFields.length()).forEach { subFieldIndex ->
                        subFields.getJSONObject(subFieldIndex)?.mapFieldData(index, listSize)
                    }
                }
            }
        }
    }
}

private fun JSONObject.putSystemData(fieldKey: String, dataModel: JSONObject) {
    // Created when absent so system data can always be written, even for fields without data.
    this.putIfAbsent("data", JSONObject())
    getJSONObject("data").apply {
        // These keys overwrite any same-named entries coming from the template or mapping.
        put(TEMPLATED_FIELD_TYPE_KEY, fieldKey)
        put(TEMPLATED_FIELD_DATA_MODEL_KEY, dataModel)
    }
}

/**
 * Replaces templated tags of the field's action event states tags with simple ones,
 * omitting templated tags with an unknown building rule.
 */
private fun JSONObject.mapActionEventStatesTags(index: Int, listSize: Int) {
    mapTemplatedTags("actionEventStatesTags", index, listSize)
}

/**
 * Visits all action event states and replaces their templated tags with simple ones,
 * also visiting action event states nested in update action event states properties.
 */
fun JSONObject.mapActionEventStates(index: Int, listSize: Int) {
    "actionEventStates"
        .let { key ->
            if (has(key) && !isNull(key)) {
                return@let try {
                    getJSONArray(key)
                } catch (e: Exception) {
                    Logger.TDLogE(this, e.message)
                    null
                }
            } else {
                return@let null
            }
        }
        ?.let { actionEventStates ->
            (0 until actionEventStates.length()).forEach { actionEventIndex ->
                val jsonObject = actionEventStates.getJSONObject(actionEventIndex)
                "states".let { key ->
                    if (jsonObject != null && jsonObject.has(key) && !jsonObject.isNull(key)) {
                        return@let try {
                            jsonObject.getJSONArray(key)
                        } catch (e: Exception) {
                            Logger.TDLogE(jsonObject, e.message)
                            null
                        }
                    } else {
                        return@let null
                    }
                }?.let { states ->
                    (0 until states.length()).forEach { stateIndex ->
                        val state = states.getJSONObject(stateIndex)
                        // State tags are templated before nested properties are visited.
                        state?.mapTemplatedTags("tags", index, listSize)
                        "properties".let { key ->
                            if (state != null && state.has(key) && !state.isNull(key)) {
                                return@let try {
                                    state.getJSONArray(key)
                                } catch (e: Exception) {
                                    Logger.TDLogE(state, e.message)
                                    null
                                }
                            } else {
                                return@let null
                            }
                        }?.let { properties ->
                            (0 until properties.length()).forEach { propertyIndex ->
                                val property = properties.getJSONObject(propertyIndex)
                                TYPE_KEY.let { key ->
                                    if (property != null && property.has(key) && !property.isNull(key)) {
                                        return@let try {
                                            property.getString(key)
                                        } catch (e: Exception) {
                                            Logger.TDLogE(property, e.message)
                                            null
                                        }
                                    } else {
                                        return@let null
                                    }
                                }?.also {
                                    // Only update-action-event-states properties carry nested
                                    // action event states, which are templated recursively with
                                    // the same index and size.
                                    if (it == FieldProperty.Type.UPDATE_ACTION_EVENT_STATES.string) {
                                        DATA_KEY.let { key ->
                                            if (property.has(key) && !property.isNull(key)) {
                                                return@let try {
                                                    property.getJSONObject(key)
                                                } catch (e: Exception) {
                                                    Logger.TDLogE(property, e.message)
                                                    null
                                                }
                                            } else {
                                                return@let null
                                            }
                                        }?.let {
                                            it.mapActionEventStates(index, listSize)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
}

@VisibleForTesting
internal fun JSONObject.mapTemplatedTags(tagsKey: String, index: Int, listSize: Int) {
    // The key is always rewritten, so a field without tags gets an empty string, and tags that all
    // expand to nothing leave an empty string too.
    put(
        tagsKey,
        FieldActionEventUtil.parseTags(optString(tagsKey))
            ?.flatMap { buildTemplatedTags(it, index, listSize) }
            ?.joinToString(separator = "|")
            .orEmpty()
    )
}

@VisibleForTesting
internal fun buildTemplatedTags(tag: String, index: Int, listSize: Int): List<String> {
    // Tags without a leading '$' and a ':' pass through unchanged, so plain tags survive
    // templating.
    if (!tag.isTemplatedTag()) return listOf(tag)
    // Only the first two ':'-separated parts are used, so "$rule:name" yields rule and name; a tag
    // with more colons keeps just the second part as the name.
    val (rule, tagName) = tag.removePrefix("$").split(TEMPLATED_TAG_SPLIT_SYMBOL)
    // A rule name that AesTagBuildingRule does not recognize drops the tag entirely (empty list)
    // rather than keeping it verbatim.
    return AesTagBuildingRule.fromStringOrNull(rule)?.let { aesTagBuildingRule ->
        val tagsBuilder = mutableListOf<String>()
        when (aesTagBuildingRule) {
            // With listSize 3 and index 1, "$other:row" becomes row_0 and row_2; CURRENT_TAG gives
            // row_1 and ALL_TAGS gives row_0, row_1 and row_2.
            AesTagBuildingRule.OTHER_TAGS ->
                for (i in 0..<listSize) if (i != index) tagsBuilder += "${tagName}_$i"
            AesTagBuildingRule.CURRENT_TAG -> tagsBuilder += "${tagName}_$index"
            AesTagBuildingRule.ALL_TAGS ->
                for (i in 0..<listSize) tagsBuilder += "${tagName}_$i"
        }
        tagsBuilder
    }.orEmpty()
}

private fun String.isTemplatedTag() =
    startsWith(TEMPLATED_TAG_START_SYMBOL) && contains(TEMPLATED_TAG_SPLIT_SYMBOL)

/**
 * Searches for all mapping rules for specific data of specific field properties in [TemplatedList].
 *
 * @param dataKey data key
 * @param fieldKey template field key
 * @return bunch of [TemplatedList.Mapping.Rule] referring to specific field properties
 */
private fun findRulesFor(
    list: List<TemplatedList.Mapping>,
    dataKey: String = "default",
    fieldKey: String = "default"
) = list.filter { it.dataKey == dataKey && it.fieldKey == fieldKey }
    .flatMap { it.rules }


/**
 * Searches for specific field recursively in the JSON tree.
 * Recursive search happens only on container fields. If field isn't a container,
 * its children fields are not analyzed.
 *
 * @param fieldName name of the field to seek
 */
private fun JSONObject.findFieldByName(fieldName: String): JSONObject? {
    // An empty rule name never matches, even a field whose name is empty.
    if (fieldName.isEmpty()) return null
    // Depth-first search returns the first match, so duplicate names resolve to the earliest one
    // in layout order.
    if (fieldName == this.optString(NAME_KEY)) return this
    if (isContainer) {
        fieldLayouts?.let { layouts ->
            (0 until layouts.length()).forEach { layoutIndex ->
                layouts.getJSONObject(layoutIndex)?.containerFields?.let { subFields ->
                    (0 until subFields.length()).forEach { subFieldIndex ->
                        subFields.getJSONObject(subFieldIndex)?.findFieldByName(fieldName)?.let { return it }
                    }
                }
            }
        }
    }
    return null
}

/**
 * The range is applied only when it lies fully within the data indices; otherwise the whole list
 * is returned, so an out-of-bounds range silently yields all items.
 */
private fun List<JSONObject>.getDataSubSet(range: IntRange?) =
    if (range != null && this.indices.contains(range)) this.slice(range) else this

private val JSONObject.isContainer get() = optString(TYPE_KEY) == "container"

private val JSONObject.fieldLayouts: JSONArray? get() = optJSONArray(FIELD_LAYOUT_KEY)

private val JSONObject.containerFields: JSONArray? get() = optJSONArray(CONTAINER_FIELDS_KEY)
