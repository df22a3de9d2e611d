/*
 * Builds fields from a data set, either for a range of items or for a single index.
 */
package com.gardafen.members.sdk.utils.template.builder

import com.gardafen.members.sdk.data.Field
import org.json.JSONObject

interface ITemplatedFieldBuilder {
    val dataSet: List<JSONObject>
    fun build(range: IntRange? = null): List<Field>
    fun build(index: Int): Field?
}
