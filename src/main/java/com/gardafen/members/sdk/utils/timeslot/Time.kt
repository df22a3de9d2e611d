/*
 * Holds an hour and minute of the day, checked on construction so that no instance exists outside
 * 00:00..23:59.
 */
package com.gardafen.members.sdk.utils.timeslot

import androidx.annotation.IntRange

/**
 * Time always has zero seconds and milliseconds.
 */
data class Time(
  @IntRange(from = 0, to = 23) val hour: Int,
  @IntRange(from = 0, to = 59) val minute: Int
) {
  init {
    assertHour(hour)
    assertMinute(minute)
  }

  /**
   * Zero-pads both fields, so Time(9, 5) prints 09:05.
   */
  override fun toString(): String = String.format("%02d:%02d", hour, minute)

  companion object {

    fun assertHour(hour: Int) {
      if (hour !in 0..23) {
        throw IllegalArgumentException("Hour must be in range 0..23")
      }
    }

    fun assertMinute(minute: Int) {
      if (minute !in 0..59) {
        throw IllegalArgumentException("Minute must be in range 0..59")
      }
    }
  }
}
