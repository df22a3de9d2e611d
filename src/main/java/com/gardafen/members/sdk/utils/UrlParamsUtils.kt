/*
 * Builds the multi-line text shown for a pharmacy: the name, then an address block, then a
 * localized phone label with the number. Each address part is added only when it is non-empty, but
 * the newlines around the address block are always present.
 */
@file:JvmName("UrlParamsUtils")

package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.utils.extensions.StringUtils

fun getPharmacyViewText(
        name: String? = null,
        line1: String? = null,
        line2: String? = null,
        city: String? = null,
        state: String? = null,
        zip: String? = null,
        phone: String? = null
): String {
    val address = StringBuilder()
    if (!line1.isNullOrEmpty()) {
        address.append(line1).append("\n")
    }
    if (!line2.isNullOrEmpty()) {
        address.append(line2).append("\n")
    }
    if (!city.isNullOrEmpty()) {
        address.append(city).append(",")
    }
    if (!state.isNullOrEmpty()) {
        address.append(" ").append(state)
    }
    if (!zip.isNullOrEmpty()) {
        // A nine-character zip is cut to its first five, so city Springfield, state IL and zip
        // 123456789 give Springfield, IL 12345; other lengths pass unchanged.
        val zipCode = if (zip.length == 9) zip.substring(0, 5) else zip
        address.append(" ").append(zipCode)
    }
    // A null name or phone is left out as empty text.
    return "" + name.orEmpty() + "\n" + address + "\n" + StringUtils.localized("Phone") + " " + phone.orEmpty()
}
