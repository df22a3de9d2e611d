/*
 * Keeps date separators in a chat message list in step with the bubbles around them.
 * updateDateDelimiterViews walks the container's children in order and takes each
 * MessagingBubble's timestamp as the start of its day. It then inserts, drops or keeps
 * DateDelimiterView children so each day gets one separator before its first bubble. Each
 * separator comes from a dateDelimiter Field that stores its day under dateTime, which later
 * passes compare.
 */
package com.gardafen.members.sdk.utils.messaging

import android.view.ViewGroup
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.DateTimeUtils
import com.gardafen.members.sdk.utils.formatDateForMessages
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.views.chat.DateDelimiterView
import com.gardafen.members.sdk.views.chat.MessagingBubble
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import java.util.Locale

object DateDelimiterHelper {

    /**
     * Needs a literal T and a numeric zone offset; text in any other shape throws and is handled
     * in parseDate.
     */
    private val timestampFormatter = DateTimeFormat
        .forPattern("YYYY-MM-dd'T'HH:mm:ssZ")

    /**
     * Any exception from the strict pattern sends the text to the fallback parser, whose result
     * may be null.
     */
    private fun parseDate(timestamp: String): DateTime? {
        try {
            return timestampFormatter.parseDateTime(timestamp)
        } catch (e: Exception) {
            // fall back to the raw message center format
            return Misc.dateTimeFromRawFormatMCV2(timestamp)
        }
    }

    private fun createFieldForDate(date: DateTime): Field {
        val title = getDelimiterTitleForDate(date).uppercase()

        val field = Field()

        field.title = title
        field.type = "dateDelimiter"
        field.name = title
        field.data["dateTime"] = date

        return field
    }

    fun removeDateDelimiterFields(screen: Screen) {
        val fields = screen.fields

        fields.removeAll { field ->
            field.type == "dateDelimiter"
        }
    }

    fun updateDateDelimiterViews(vc: BaseViewController, containerView: ViewGroup) {
        var previousDelimiterView: DateDelimiterView? = null
        // True while the last child seen was a separator, so a second separator with no bubble in
        // between is removed.
        var isNeedToRemoveCurrentDelimiter = false

        // index is shifted whenever views are removed or inserted while iterating
        var index = 0
        // childCount is re-read each pass because children are inserted and removed. Example: [sep
        // Mon, bubble Mon, bubble Tue] keeps the Monday separator, then inserts a Tuesday one at
        // index 2 and steps past it, so the Tuesday bubble, now at 3, is not revisited.
        while (index < containerView.childCount) {
            val view = containerView.getChildAt(index)

            if (view is MessagingBubble) {
                val messageDate = view.chatMessage.data.timestamp?.let { timestamp ->
                    parseDate(timestamp)?.withTimeAtStartOfDay()
                }

                val previousMessageDate =
                    (previousDelimiterView?.field?.data?.get("dateTime") as? DateTime)

                // A delimiter already passed whose day is later than this bubble's day is
                // dropped; index steps back because that view was before the current one.
                if (messageDate != null && (previousMessageDate != null &&
                            DateTimeUtils.isAtLeastADayAfter(previousMessageDate, messageDate)
                    )
                ) {
                    containerView.removeView(previousDelimiterView)
                    index--
                }

                // Uses the date read before any removal above, so after a removal it still differs
                // and a new separator is inserted.
                if (messageDate != null && (previousMessageDate == null || !DateTimeUtils.isTheSameDay(
                        previousMessageDate,
                        messageDate
                    ))
                ) {
                    // Inserted at the bubble's index so it lands directly before it; index++
                    // follows the bubble to its shifted place.
                    previousDelimiterView = insertDelimiterView(messageDate, vc, containerView, index)
                    index++
                }

                isNeedToRemoveCurrentDelimiter = false
            } else if (view is DateDelimiterView) {
                if (previousDelimiterView != null) {
                    val delimiterDate = view.field?.data?.get("dateTime") as? DateTime
                    val previousDelimiterDate =
                        previousDelimiterView.field?.data?.get("dateTime") as? DateTime

                    val needToHide =
                        delimiterDate != null && previousDelimiterDate != null &&
                                DateTimeUtils.isTheSameDay(
                                    previousDelimiterDate,
                                    delimiterDate
                                )

                    // Drops a separator on the same day as the previous one, or one that directly
                    // follows another separator; index steps back so the next child is not
                    // skipped.
                    if (needToHide || isNeedToRemoveCurrentDelimiter) {
                        containerView.removeViewAt(index)
                        index--
                    }
                }
                previousDelimiterView = view
                isNeedToRemoveCurrentDelimiter = true
            }
            index++
        }
    }

    private fun getDelimiterTitleForDate(date: DateTime): String {
        return when {
            DateTimeUtils.isToday(date) -> StringUtils.localized("TODAY") ?: ""
            DateTimeUtils.isYesterday(date) -> StringUtils.localized("YESTERDAY") ?: ""
            // Within the current week the weekday name in the default locale is shown; older dates
            // use formatDateForMessages.
            DateTimeUtils.isCurrentWeek(date) -> date.dayOfWeek().getAsText(Locale.getDefault())
            else -> formatDateForMessages(date)
        }
    }

    private fun insertDelimiterView(
        date: DateTime,
        controller: BaseViewController,
        group: ViewGroup,
        orderIndex: Int
    ): DateDelimiterView? {
        val field = createFieldForDate(date)

        // The view is returned only if the controller reports success and the child at that index
        // is a DateDelimiterView; otherwise null.
        if (controller.createViewForField(group, orderIndex, field)) {
            val view = group.getChildAt(orderIndex)
            if (view is DateDelimiterView) {
                return view
            }
        }

        return null
    }

    private fun getDateTime(view: DateDelimiterView): DateTime? {
        return view.field?.data?.get("dateTime") as? DateTime
    }

    /**
     * Gives the same start-of-day value computed for bubbles above; null without a parsable
     * timestamp.
     */
    private fun getDateTime(bubble: MessagingBubble): DateTime? {
        return bubble.chatMessage.data.timestamp?.let { timestamp ->
            parseDate(timestamp)?.withTimeAtStartOfDay()
        }
    }
}
