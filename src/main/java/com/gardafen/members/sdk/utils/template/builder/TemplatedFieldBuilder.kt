/*
 * Binds a TemplatedList to one data key and one field key and forwards every build call to it,
 * passing the optional convertBlock as per-field processing.
 */
package com.gardafen.members.sdk.utils.template.builder

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.field.template.TemplatedList
import com.gardafen.members.sdk.utils.Logger
import org.json.JSONObject

class TemplatedFieldBuilder(
    private val templatedList: TemplatedList,
    private val dataKey: String,
    private val fieldKey: String,
    private val convertBlock: ((dataObj: JSONObject, templateObj: JSONObject, index: Int, itemCount: Int) -> Unit)? = null
) : ITemplatedFieldBuilder {
    /**
     * Computed once at construction. Missing keys are only logged, never thrown, and a missing
     * data key yields an empty list, so a pagination helper sees zero items.
     */
    override val dataSet: List<JSONObject> = run {
        if (!templatedList.data.containsKey(dataKey)) {
            Logger.TDLogE(this, "Data set with key=[$dataKey] is missing. Available keys=[${templatedList.data.keys}]")
        }
        // A missing field key does not empty dataSet, so items may be counted even though no
        // template exists for them.
        if (!templatedList.fields.containsKey(fieldKey)) {
            Logger.TDLogE(this, "Templated field with key=[$fieldKey] is missing. Available keys=[${templatedList.fields.keys}]")
        }
        templatedList.data[dataKey] ?: listOf()
    }

    /**
     * The range is forwarded unchanged, and TemplatedListPaginationHelper passes its
     * currentItemsRange here.
     */
    override fun build(range: IntRange?): List<Field> {
        return templatedList.buildList(
            dataKey = dataKey,
            fieldKey = fieldKey,
            range = range,
            processField = convertBlock
        )
    }

    override fun build(index: Int): Field? {
        return templatedList.buildItem(
            itemIndex = index,
            dataKey = dataKey,
            fieldKey = fieldKey,
            processField = convertBlock
        )
    }
}
