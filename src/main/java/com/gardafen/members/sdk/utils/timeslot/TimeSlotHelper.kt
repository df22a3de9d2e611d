/*
 * Clamps a requested slot into a daily window from startHour to endHour, on steps of
 * stepInMinutes. The bound calendars min and max are fixed at construction.
 * findClosestAvailableSlot changes the shared input and soonestAvailable calendars on every call.
 * For TODAY the result is also no earlier than now plus the delay, and it rolls over to TOMORROW
 * at the start hour once that passes max.
 */
package com.gardafen.members.sdk.utils.timeslot

import com.gardafen.members.sdk.utils.extensions.ceil
import com.gardafen.members.sdk.utils.extensions.clearToMidnight
import com.gardafen.members.sdk.utils.extensions.set
import com.gardafen.members.sdk.utils.extensions.setToCurrentTime
import com.gardafen.members.sdk.utils.extensions.time
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * The hour bounds are computed for the day on which this helper was created.
 */
class TimeSlotHelper(
  startHour: Int,
  endHour: Int,
  timeZoneId: String? = null,
  private val stepInMinutes: Int = 15,
  var delayFromNowInSec: Float = 0f
) {

  init {
    Time.assertHour(startHour)
    Time.assertHour(endHour)
  }

  /**
   * If the lookup throws, requestedTimeZone is null and the calendars keep the default zone.
   */
  private val requestedTimeZone: TimeZone? = try {
    TimeZone.getTimeZone(timeZoneId)
  } catch (e: Throwable) {
    null
  }

  private val delayFromNowInMillis = (delayFromNowInSec * 1000).roundToInt()

  // min, max and input follow this time zone.
  private val min: Calendar = todayMidnightCalendar(startHour)
  private val max: Calendar = todayMidnightCalendar(endHour)
  private val input: Calendar = todayMidnightCalendar()
  private val soonestAvailable: Calendar = Calendar.getInstance()

  fun findClosestAvailableSlot(toSlot: TimeSlot) : TimeSlot {
    input.set(toSlot.time)
    input.ceil(Calendar.MINUTE, stepInMinutes)

    return when (val fromDay = toSlot.day) {
      Day.TODAY -> {
        soonestAvailable.setToCurrentTime()
        soonestAvailable.add(Calendar.MILLISECOND, delayFromNowInMillis)
        soonestAvailable.ceil(Calendar.MINUTE, stepInMinutes)
        // Example: with a 9..17 window, now 08:10 and no delay, adjStart is 09:00, so a requested
        // 07:00 becomes 09:00.
        val adjStart = soonestAvailable.coerceAtLeast(min)
        // `adjStart` is Today Time.
        if (adjStart <= max) {
          fromDay with input.coerceIn(adjStart, max).time()
        } else {
          Day.TOMORROW with min.time()
        }
      }
      Day.TOMORROW -> {
        // For tomorrow the current time is ignored, and only the hour bounds apply.
        fromDay with input.coerceIn(min, max).time()
      }
    }
  }

  private fun todayMidnightCalendar(hour: Int? = null) =
    Calendar.getInstance().apply {
      clearToMidnight()
      requestedTimeZone?.let { timeZone = it }
      hour?.let { set(Calendar.HOUR_OF_DAY, it) }
    }

}
