/*
 * Pairs a relative day with a time of day as one value.
 */
package com.gardafen.members.sdk.utils.timeslot

data class TimeSlot(
  val day: Day,
  val time: Time
)
