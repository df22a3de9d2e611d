/*
 * Turns the field's time_slots array into a map from each entry's date string to its times, each
 * parsed as ISO-8601 and re-rendered as a short local time in the given timezone. A day is
 * selectable, and has times, only when formatting it as yyyy-MM-dd in that timezone yields one of
 * those keys.
 */
package com.gardafen.members.sdk.data.calendar

import org.json.JSONObject
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class TimeSlotCalendarModel(fieldData: JSONObject, timezone: TimeZone) : CalendarDataModel(fieldData, timezone) {
    val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)

    private val timesMap = mutableMapOf<String, MutableList<String>>()
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd")

    init {
        timeFormat.timeZone = timezone
        dateFormat.timeZone = timezone
        val timeSlots = fieldData.getJSONArray("time_slots")
        for (i in 0 until timeSlots.length()) {
            val dayTimeSlot = timeSlots.getJSONObject(i)
            val times = mutableListOf<String>()
            val timesArray = dayTimeSlot.getJSONArray("times")
            for (j in 0 until timesArray.length()) {
                val date = iso8601Format.parse(timesArray.getString(j))
                val time = timeFormat.format(date)
                times.add(time)
            }
            val dateString = dayTimeSlot.getString("date")
            // A repeated date replaces the earlier entry's times.
            timesMap[dateString] = times
        }
    }

    fun getTimesForDay(date: Date): MutableList<String>? {
        val dateString = dateFormat.format(date)
        // Null for a day with no entry.
        return timesMap[dateString]
    }

    override fun isDateSelectable(date: Date): Boolean {
        val dateString = dateFormat.format(date)
        return timesMap.containsKey(dateString)
    }
}
