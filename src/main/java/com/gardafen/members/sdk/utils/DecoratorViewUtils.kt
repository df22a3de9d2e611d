package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.data.Field

private const val DECORATION_TYPE_KEY = "decorationType"

/**
 * Parse the decoration type from the field
 * @param field
 * @return the decoration type, or null if the field has no data
 */
fun parseDecorationType(field: Field): String? {
    var result: String?

    val fieldData = FieldUtils.getFieldData(field)
    // optString gives an empty string, not null, when the key is missing, so null here only means
    // there was no field data.
    result = fieldData?.optString(DECORATION_TYPE_KEY)

    return result
}
