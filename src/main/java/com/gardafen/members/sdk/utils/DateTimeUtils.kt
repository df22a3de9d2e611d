/*
 * Calendar-day and week checks on Joda DateTime values. The day-based checks truncate both values
 * to the start of their day and count whole days between them, so the time of day never matters.
 * DateTimeUtils repeats each check as a static call.
 */
package com.gardafen.members.sdk.utils

import org.joda.time.DateTime
import org.joda.time.Days

val DateTime.isToday: Boolean
    get() {
        val now = DateTime.now()
        return this.daysBetweenAtStartOfDay(now) == Days.ZERO
    }

val DateTime.isYesterday: Boolean
    get() {
        val now = DateTime.now()
        // True only when now falls on the next calendar day after this date.
        return this.daysBetweenAtStartOfDay(now).days == 1
    }

val DateTime.isCurrentWeek: Boolean
    get() {
        val now = DateTime.now()
        return isTheSameWeek(now)
    }

fun DateTime.isTheSameDay(dateTime: DateTime): Boolean {
    return daysBetweenAtStartOfDay(dateTime) == Days.ZERO
}

fun DateTime.isTheSameWeek(dateTime: DateTime): Boolean {
    val week = withTimeAtStartOfDay().weekOfWeekyear
    val compareToWeek = dateTime.withTimeAtStartOfDay().weekOfWeekyear
    // Compares the week number and the calendar year, not the week-based year.
    return year == dateTime.year && week - compareToWeek == 0
}

fun DateTime.isAtLeastADayAfter(dateTime: DateTime): Boolean {
    val daysBetween = daysBetweenAtStartOfDay(dateTime).days
    // A negative count means the argument starts on an earlier day, so the result is true. For
    // example, 00:10 against 23:50 of the previous day gives -1, which is true after only 20
    // minutes.
    return daysBetween < 0
}

private fun DateTime.daysBetweenAtStartOfDay(target: DateTime): Days {
    val from = withTimeAtStartOfDay()
    val to = target.withTimeAtStartOfDay()
    return Days.daysBetween(from, to)
}

/**
 * The functions above for callers that name the file, as DateTimeUtils.isToday(date).
 */
object DateTimeUtils {
    @JvmStatic fun isToday(date: DateTime) = date.isToday
    @JvmStatic fun isYesterday(date: DateTime) = date.isYesterday
    @JvmStatic fun isCurrentWeek(date: DateTime) = date.isCurrentWeek
    @JvmStatic fun isTheSameDay(date: DateTime, dateTime: DateTime) = date.isTheSameDay(dateTime)
    @JvmStatic fun isAtLeastADayAfter(date: DateTime, dateTime: DateTime) = date.isAtLeastADayAfter(dateTime)
}
