/*
 * Holds a mutable 12-hour clock time as strings plus an AM/PM flag. It converts that time to a UTC
 * timestamp on today's date, or to a zero-based hour index.
 */
package com.gardafen.members.sdk.data.timepicker

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

data class TimePickerFormat(var hours: String, var minutes: String, var dayTime: DayTime) {

    companion object {
        val defaultValue = TimePickerFormat(
            hours = "1",
            minutes = "00",
            dayTime = DayTime.AM,
        )
    }

    enum class DayTime {
        AM,
        PM,
    }

    fun setCurrentTimeValues(hours: String, minutes: String, dayTime: String) {
        this.hours = hours
        this.minutes = minutes
        this.dayTime = if (dayTime == "AM") DayTime.AM else DayTime.PM
    }

    /**
     * Converts to a 24-hour value. 12 AM becomes 0 and 12 PM stays 12, while other PM hours add
     * 12, so 3 PM becomes 15.
     */
    fun getUTCFormat(): String {
        var correctedHours = if (this.hours.toInt() == 12) {
            when (this.dayTime) {
                DayTime.AM -> 0
                DayTime.PM -> 12
            }
        } else if (this.dayTime == DayTime.AM) {
            this.hours.toInt()
        } else {
            this.hours.toInt() + 12
        }
        // Uses today's date in the device zone, so the UTC output shifts by the zone offset. For
        // example, 15:00 at UTC+2 formats as 13:00:00Z.
        val c = Calendar.getInstance()
        val dateTime = LocalDateTime.of(
            c.get(Calendar.YEAR),
            c.get(Calendar.MONTH) + 1,
            c.get(Calendar.DATE),
            correctedHours,
            minutes.toInt(),
            0,
        )
        val date = Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant())
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        simpleDateFormat.format(date)
        return simpleDateFormat.format(date) + "Z"
    }

    /**
     * Maps hours 1..11 to 0..10 and hour 12 to -1.
     */
    val hourIndex: Int get() {
        return if (this.hours.toInt() == 12) -1 else this.hours.toInt() - 1
    }
}
