/*
 * Builds time-picker bounds and an initial value from JSON. The companion's fromJson reads three
 * keys, and toAMPMOrNull splits each dotted string into a TimePickerFormat or yields null.
 */
package com.gardafen.members.sdk.data.timepicker

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

data class TimePickerData(
    val minTime: TimePickerFormat?,
    val maxTime: TimePickerFormat?,
    val initialValue: TimePickerFormat?,
) {
    val isThereMinTime: Boolean = minTime != null
    val isThereMaxTime: Boolean = maxTime != null
    /**
     * Compares only the AM/PM halves of the two bounds, never their hours, and is false when
     * either bound is missing.
     */
    val isSameDayTime: Boolean = minTime != null && maxTime != null && minTime.dayTime == maxTime.dayTime

    companion object Factory : JsonDeserializable<TimePickerData> {
        private const val MIN_TIME = "min_hour"
        private const val MAX_TIME = "max_hour"
        private const val INITIAL_TIME = "value"

        /**
         * A missing key gives an empty string from optString, so that field becomes null. The
         * "null" check covers a JSON null that is read back as text.
         */
        override fun fromJson(rawData: JSONObject): TimePickerData {
            return TimePickerData(
                minTime = rawData.optString(MIN_TIME).toAMPMOrNull(),
                maxTime = rawData.optString(MAX_TIME).toAMPMOrNull(),
                initialValue = rawData.optString(INITIAL_TIME).toAMPMOrNull(),
            )
        }

        private fun String?.toAMPMOrNull(): TimePickerFormat? {
            return if (this == null || this == "" || this == "null") {
                null
            } else {
                // For example, "10.30.PM" gives hours "10", minutes "30" and PM. Any last segment
                // other than exactly "AM", including a string with no dots, results in PM.
                TimePickerFormat(
                    hours = this.substringBefore("."),
                    minutes = this.substringAfter(".").substringBefore("."),
                    dayTime = if (this.substringAfterLast(".") == "AM") {
                        TimePickerFormat.DayTime.AM
                    } else {
                        TimePickerFormat.DayTime.PM
                    },
                )
            }
        }
    }
}
