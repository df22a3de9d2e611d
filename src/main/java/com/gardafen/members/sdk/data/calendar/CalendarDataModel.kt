/*
 * Parses a field's start_date and end_date as ISO-8601 timestamps into Calendars shown in the
 * given timezone, and lets every date be selected. Subclasses narrow that by overriding
 * isDateSelectable.
 */
package com.gardafen.members.sdk.data.calendar

import com.gardafen.members.sdk.utils.CalendarUtils
import com.gardafen.members.sdk.utils.Logger
import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

open class CalendarDataModel(fieldData: JSONObject, val timezone: TimeZone) {
    val iso8601Format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")

    val startDate: Calendar = parseDate(fieldData.optString("start_date"), false)
    val endDate: Calendar = parseDate(fieldData.optString("end_date"), true)

    init {
        // Runs after startDate and endDate are initialized, since initializers run in declaration
        // order; later parses, such as those in subclass init blocks, use UTC.
        iso8601Format.timeZone = TimeZone.getTimeZone("UTC")
        startDate.timeZone = timezone
        endDate.timeZone = timezone
    }

    open fun isDateSelectable(date: Date): Boolean {
        return true
    }

    private fun parseDate(date: String?, error: Boolean): Calendar {
        val calendar = Calendar.getInstance()
        // A missing or blank date yields the current time, even for the end date, without the
        // one-week fallback.
        if (date.isNullOrBlank()) {
            return calendar
        }
        val parsableDate = CalendarUtils.removeTimezoneSemicolon(date)
        try {
            iso8601Format.parse(parsableDate)?.let {
                calendar.time = it
            }
        } catch (all: ParseException) {
            Logger.TDLogE(this, "Failed to parse calendar date: $parsableDate")
            // An unparsable end date falls back to one week from now
            if (error) {
                calendar.add(Calendar.WEEK_OF_YEAR, 1)
            }
        }
        return calendar
    }
}
