/*
 * Adapts StringUtils.localized to the StringResource interface, passing the format and all
 * arguments through unchanged.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.localization.StringResource
import com.gardafen.members.sdk.utils.extensions.StringUtils

fun defaultStringResource(): StringResource {
    return object : StringResource {
        override fun getString(format: String, vararg params: Any?): String? {
            return StringUtils.localized(format, *params)
        }
    }
}
