/*
 * Converts a 12-hour clock reading to a Time by building text such as "7:5 PM" and parsing it with
 * a US-locale "hh:mm a" format. A failed parse returns null. Otherwise the parsed Date is loaded
 * into one shared calendar and read back as a Time.
 */
package com.gardafen.members.sdk.utils.timeslot

import com.gardafen.members.sdk.utils.extensions.time
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

internal object TimeConverter {
  private val timeFormat12Format: SimpleDateFormat by lazy {
    SimpleDateFormat("hh:mm a", Locale.US)
  }

  private val calendar = Calendar.getInstance()

  fun convert12toTime(hour: Int, minute: Int, suffix: TimeSuffix): Time? {
    val source = "$hour:$minute $suffix"
    val res = calendar.apply {
      time = timeFormat12Format.parseOrNull(source) ?: return null
    }
      .time()
    return res
  }

  private fun SimpleDateFormat.parseOrNull(source: String): Date? =
    runCatching { parse(source) }.getOrNull()

}
