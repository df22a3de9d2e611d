/*
 * Infix builder, so that Day.TODAY with time yields a TimeSlot.
 */
package com.gardafen.members.sdk.utils.timeslot

infix fun Day.with(time: Time) = TimeSlot(this, time)
