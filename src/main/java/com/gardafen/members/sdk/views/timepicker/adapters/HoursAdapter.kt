/*
 * Maps wheel indexes from -4 to 15 to 12-hour labels 1 to 12, so indexes just past either end
 * repeat neighbouring hours.
 */
package com.gardafen.members.sdk.views.timepicker.adapters

import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.members.sdk.views.timepicker.base.BaseWheelAdapter

@StabilityInferred(parameters = 0)
class HoursAdapter : BaseWheelAdapter() {

    override fun getValue(i: Int): String {
        // Indexes -4 to -1 give 9 to 12, for example -1 + 13 = 12.
        if (i < 0 && i >= -4) {
            return (i + 13).toString()
        } else if (i >= 0 && i < 16) {
            // Indexes wrap every 12: 0 gives 1, 11 gives 12, and 12 gives 1 again.
            return ((i.rem(12)) + 1).toString()
        }
        return ""
    }

    override fun getPosition(value: String): Int {
        // Inverts only the 0 to 11 range, so "12" gives 11; non-numeric text throws
        // NumberFormatException.
        return value.toInt() - 1
    }

    override val textWithMaximumLength: String
        get() = "12"
}
