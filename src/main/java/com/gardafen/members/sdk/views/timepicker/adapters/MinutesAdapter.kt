/*
 * Maps wheel indexes to two-digit minute labels, wrapping negative indexes and 60 to 69 around the
 * hour.
 */
package com.gardafen.members.sdk.views.timepicker.adapters

import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.members.sdk.views.timepicker.base.BaseWheelAdapter

@StabilityInferred(parameters = 0)
class MinutesAdapter : BaseWheelAdapter() {
    override fun getValue(i: Int): String {
        if (i in 0..9) {
            return "0$i"
        } else if (i < 0) {
            // Negative indexes count back from 60, so -1 gives 59.
            return (60 + i).toString()
        } else if (i in 60..69) {
            return "0${i - 60}"
        }

        return i.toString()
    }

    override fun getPosition(value: String): Int {
        // Parses the label back to its index, so "07" gives 7; non-numeric text throws.
        return value.toInt()
    }

    override val textWithMaximumLength: String
        get() = "00"
}
