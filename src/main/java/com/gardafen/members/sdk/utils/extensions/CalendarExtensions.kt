/*
 * Calendar helpers that round, clear or set the time of day in place. They work only on the hour,
 * minute, second and millisecond fields.
 */
package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.utils.timeslot.Time
import java.util.Calendar

// Calendar fields from the largest to the smallest unit of a time of day.
private val TIME_FIELDS = listOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND)

/**
 * Rounds up to the next multiple of step in the given field and clears the smaller fields, e.g.
 * 10:07:30 with MINUTE and 15 gives 10:15:00; a time already on a step only loses its smaller fields.
 */
fun Calendar.ceil(field: Int, step: Int) {
    // A field outside TIME_FIELDS has no smaller fields here, so only that field is rounded.
    val smallerFields = TIME_FIELDS.dropWhile { it != field }.drop(1)
    val hasRemainder = smallerFields.any { get(it) != 0 }
    smallerFields.forEach { set(it, 0) }
    val value = get(field)
    val rounded = if (value % step == 0 && !hasRemainder) value else (value / step + 1) * step
    // add carries into larger fields: 10:50 with MINUTE and 15 rounds 50 up to 60, adds 10 minutes
    // and gives 11:00.
    add(field, rounded - value)
}

fun Calendar.clearToMidnight() {
    // Keeps the date and sets the time to 00:00:00.000.
    TIME_FIELDS.forEach { set(it, 0) }
}

fun Calendar.setToCurrentTime() {
    timeInMillis = System.currentTimeMillis()
}

/** Sets the time of day, with zero seconds. */
fun Calendar.set(time: Time) {
    set(Calendar.HOUR_OF_DAY, time.hour)
    set(Calendar.MINUTE, time.minute)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/** The time of day. */
fun Calendar.time(): Time = Time(get(Calendar.HOUR_OF_DAY), get(Calendar.MINUTE))
