/*
 * Extends the calendar model with time-of-day choices for a date picker: hour bounds (default 0 to
 * 23), a minute step (default 15), and index-aligned selection placeholders and names read from
 * the field JSON. getTimeList turns a chosen day into formatted times, bounded by the start or end
 * time on those days. isDateSelectable accepts a day only if it falls in the start-to-end range
 * and that list is not empty.
 */
package com.gardafen.members.sdk.data.calendar

import com.gardafen.members.sdk.utils.Logger
import org.joda.time.DateTime
import org.joda.time.LocalDateTime
import org.joda.time.format.DateTimeFormat
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class DatePickerCalendarModel(fieldData: JSONObject, timezone : TimeZone) : CalendarDataModel(fieldData, timezone) {
    val timePickerTitle: String?
    lateinit var placeholders: Array<String>
    lateinit var nameValues: Array<String>
    private val minHour: Int
    private val maxHour: Int
    private val minuteIncrement: Int

    init {
        timePickerTitle = fieldData.optString("time_picker_title")
        minHour = fieldData.optInt("min_hour", 0)
        maxHour = fieldData.optInt("max_hour", 23)
        minuteIncrement = fieldData.optInt("minute_increment", 15)

        try {
            // If selections is missing, the exception is caught and logged, leaving both lateinit
            // arrays unassigned, so reading them afterwards throws.
            val json = fieldData.getJSONArray("selections")
            @Suppress("UNCHECKED_CAST")
            placeholders = arrayOfNulls<String>(json.length()) as Array<String>
            @Suppress("UNCHECKED_CAST")
            nameValues = arrayOfNulls<String>(json.length()) as Array<String>

            for (i in 0 until json.length()) {
                val item = json.getJSONObject(i)
                placeholders[i] = item.getString("placeholder")
                nameValues[i] = item.getString("name")
            }
        } catch (all: JSONException) {
            Logger.TDLogE(this, "Selections not found: $fieldData")
            Logger.TDLogE(this, all.message)
        }
    }

    fun getTimeList(selectedDay: Calendar): MutableList<String> {
        // Example with defaults: a day strictly between start and end gives 00:00 through 23:00 in
        // 15-minute steps, 93 entries; a start day beginning at 14:30 gives 14:30 through 23:00,
        // 35 entries.
        val startTime = if (isSameDay(selectedDay, startDate)) {
            LocalDateTime().withHourOfDay(startDate[Calendar.HOUR_OF_DAY]).withMinuteOfHour(startDate[Calendar.MINUTE])
        } else {
            LocalDateTime().withHourOfDay(minHour).withMinuteOfHour(0)
        }

        val endTime = if (isSameDay(selectedDay, endDate)) {
            LocalDateTime().withHourOfDay(endDate[Calendar.HOUR_OF_DAY]).withMinuteOfHour(endDate[Calendar.MINUTE])
        } else {
            LocalDateTime().withHourOfDay(maxHour).withMinuteOfHour(0)
        }

        val timeList = mutableListOf<String>()
        val format = DateTimeFormat.shortTime()
        var time = startTime

        // Inclusive of endTime; if the start is after the end, the list is empty.
        while (time.isBefore(endTime) || time.isEqual(endTime)) {
            val timeString = time.toString(format)
            timeList.add(timeString)
            time = time.plusMinutes(minuteIncrement)
        }

        return timeList
    }

    fun getTime(selectedDay: Calendar): String {
        val format = DateTimeFormat.shortTime()
        val time = LocalDateTime().withHourOfDay(selectedDay[Calendar.HOUR_OF_DAY]).withMinuteOfHour(selectedDay[Calendar.MINUTE])
        return time.toString(format)
    }

    override fun isDateSelectable(date: Date): Boolean {
        val dateTime = DateTime(date)
        // A date counts if it shares the day-of-year of the start or end, or lies strictly between
        // their instants.
        val dateAvailable = dateTime.dayOfYear == startDate[Calendar.DAY_OF_YEAR]
                || dateTime.dayOfYear == endDate[Calendar.DAY_OF_YEAR]
                || date.after(startDate.time) && date.before(endDate.time)
        val calendar = Calendar.getInstance()
        calendar.time = date
        val timesAvailable = getTimeList(calendar).isNotEmpty()
        return dateAvailable && timesAvailable
    }

    private fun isSameDay(calendar1: Calendar, calendar2: Calendar): Boolean {
        // Compares the year and day-of-year fields, each read in its Calendar's own timezone.
        return calendar1[Calendar.DAY_OF_YEAR] == calendar2[Calendar.DAY_OF_YEAR] && calendar1[Calendar.YEAR] == calendar2[Calendar.YEAR]
    }
}
