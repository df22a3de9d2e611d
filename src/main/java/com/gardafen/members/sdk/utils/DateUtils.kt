/*
 * Turns message timestamps into display strings. Raw strings are parsed with a caller's pattern or
 * with the SDK's own raw format. Dates and times use a French-Canadian pattern when the app
 * reports Canada and the system language is French, and a default pattern otherwise. Inbox labels
 * become relative texts, fetched as localized strings, for dates up to a week back.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.ApiInstance
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Hours
import org.joda.time.Minutes
import org.joda.time.format.DateTimeFormat
import java.util.Locale

private const val FRENCH_LANGUAGE_CODE = "fr"

fun formatDateForMessageInbox(dateString: String): String {
    val date = Misc.dateTimeFromRawFormatMCV2(dateString)
    return formatDateForMessageInbox(date)
}

fun formatTimeForMessageRoom(messageTime: String? = null, messageTimeFormat: String? = null): String? {
    // A missing time means now. A pattern that fails to parse, or a null pattern, falls back to
    // the raw format parser, and a null result from that parser makes the function return null.
    val time = if (messageTime.isNullOrEmpty()) {
        DateTime.now()
    } else {
        try {
            DateTimeFormat.forPattern(messageTimeFormat).parseDateTime(messageTime)
        } catch (e: Exception) {
            Misc.dateTimeFromRawFormatMCV2(messageTime)
        }
    }

    return time?.run {
        formatTimeForMessages(this)
    }
}

fun formatDateForMessages(dateTime: DateTime): String {
    val canadianDefaultFormat = "d MMMM yyyy"
    val defaultFormat = "MM/dd/yy"
    val formatPattern = if (Misc.isCanada(ApiInstance.appContext) && isFrenchSystemLanguage()) canadianDefaultFormat else defaultFormat
    return dateTime.toString(formatPattern)
}

fun formatTimeForMessages(dateTime: DateTime): String {
    val canadianDefaultFormat = "H 'h' mm"
    val defaultFormat = "hh:mm a"
    val formatPattern = if (Misc.isCanada(ApiInstance.appContext) && isFrenchSystemLanguage()) canadianDefaultFormat else defaultFormat

    return dateTime.toString(formatPattern)
}

private fun formatDateForMessageInbox(date: DateTime?, from: DateTime = DateTime.now()) = if (date != null) {
    // Days are counted over calendar dates, not full 24-hour spans, so 23:00 yesterday viewed at
    // 08:00 today is day 1.
    val daysBetween = Days.daysBetween(date.withZone(from.zone).toLocalDate(), from.toLocalDate()).days

    when (daysBetween) {
        0 -> {
            val minutesBetween = Minutes.minutesBetween(date, from).minutes
            // Exactly 60 minutes still reads as minutes. At 90 minutes the label switches to
            // hours, which truncate, giving "1 hours ago".
            when (minutesBetween) {
                0 -> ApiInstance.activityHelper.getLocalizedString("Just now")
                in 1..60 -> ApiInstance.activityHelper.getLocalizedString("%s minutes ago", minutesBetween)
                else -> {
                    val hoursBetween = Hours.hoursBetween(date, from).hours
                    ApiInstance.activityHelper.getLocalizedString("%s hours ago", hoursBetween)
                }
            }
        }

        1 -> ApiInstance.activityHelper.getLocalizedString("Yesterday")

        in 2..7 -> if (date.isTheSameWeek(from)) {
            ApiInstance.activityHelper.getLocalizedString(date.dayOfWeek().asText)
        } else {
            formatDateForMessages(date)
        }

        else -> formatDateForMessages(date)
    }
} else {
    ""
}

private fun isFrenchSystemLanguage(): Boolean {
    val systemLocale: Locale = Locale.getDefault()

    return systemLocale.language == FRENCH_LANGUAGE_CODE
}
