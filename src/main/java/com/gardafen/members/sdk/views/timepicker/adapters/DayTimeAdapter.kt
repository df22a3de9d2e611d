/*
 * Maps wheel positions to the two day-half labels of a time picker, with position 0 as AM and 1 as
 * PM.
 */
package com.gardafen.members.sdk.views.timepicker.adapters

import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.members.sdk.views.timepicker.base.BaseWheelAdapter

@StabilityInferred(parameters = 0)
class DayTimeAdapter : BaseWheelAdapter() {
    /**
     * Any index other than 0 or 1 yields an empty label.
     */
    override fun getValue(i: Int): String {
        return when (i) {
            0 -> "AM"
            1 -> "PM"

            else -> ""
        }
    }

    /**
     * Unrecognised text falls back to position 0, the same as AM.
     */
    override fun getPosition(value: String): Int {
        return when (value) {
            "PM" -> 1
            "AM" -> 0
            else -> 0
        }
    }

    /**
     * Both labels are two characters long, so AM serves as the sample of maximum length.
     */
    override val textWithMaximumLength: String
        get() = "AM"
}
