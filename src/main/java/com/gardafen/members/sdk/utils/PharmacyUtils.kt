/*
 * Formats a two-line pharmacy address, using the state name instead of the state only when
 * requested and non-empty.
 */
@file:JvmName("PharmacyUtils")

package com.gardafen.members.sdk.utils

import android.text.TextUtils
import com.gardafen.members.sdk.data.Pharmacy

fun Pharmacy.getFullAddress(useStateName: Boolean = false): String {
    var stateToShow = state
    if (useStateName && !TextUtils.isEmpty(stateName)) {
        stateToShow = stateName
    }
    return "$addressLine1 \n$city, $stateToShow $zip"
}
