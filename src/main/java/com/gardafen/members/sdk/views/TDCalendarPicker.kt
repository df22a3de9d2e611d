/*
 * Wraps CalendarPickerView for one-day selection with month buttons that live outside the view.
 * init sets the fonts and the date range, and setupButtons wires the buttons. Every move through
 * showMonth or setSelection calls updateButtons, so the buttons' enabled state and alpha follow
 * the visible month. setDatePickerHeightToLargestPossibleChild measures every month, sizes the
 * list to the tallest one, and does nothing while there is no adapter.
 */
package com.gardafen.members.sdk.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.Field
import com.squareup.timessquare.CalendarPickerView
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.max

/**
 * A month calendar for picking a single day, shown one month at a time and paged with a previous
 * and a next button.
 */
class TDCalendarPicker(context: Context, attrs: AttributeSet?) : CalendarPickerView(context, attrs) {

    /**
     * Both stay null until setupButtons is called, and updateButtons skips any that are null.
     */
    private var previousButton: ImageView? = null
    private var nextButton: ImageView? = null

    /**
     * Shows the months from [minDate] to [maxDate] (exclusive) in single selection mode for the
     * [field] on [activity]. With a [timeZone], the days are taken as they fall in that zone.
     */
    @JvmOverloads
    fun init(activity: Activity, field: Field, minDate: Date, maxDate: Date, timeZone: TimeZone? = null) {
        setTitleTypeface(ApiInstance.EFFRA_MEDIUM)
        setDateTypeface(ApiInstance.EFFRA_REGULAR)
        init(sameDayInDefaultZone(minDate, timeZone), sameDayInDefaultZone(maxDate, timeZone))
            .inMode(SelectionMode.SINGLE)
        // Sets the buttons as if the first month were showing.
        updateButtons(0)
    }

    private fun sameDayInDefaultZone(date: Date, timeZone: TimeZone?): Date {
        // Without a zone, the date is used unchanged.
        timeZone ?: return date
        val zoned = Calendar.getInstance(timeZone).apply { time = date }
        // Keeps the calendar day in the given zone and drops the time. A moment that is 1 March
        // 23:00 in that zone becomes midnight on 1 March in the default zone, whatever day it is
        // there.
        return Calendar.getInstance().apply {
            clear()
            set(zoned.get(Calendar.YEAR), zoned.get(Calendar.MONTH), zoned.get(Calendar.DAY_OF_MONTH))
        }.time
    }

    /**
     * The buttons move one month back and forth; each is disabled at its end of the range.
     */
    fun setupButtons(previous: ImageView, next: ImageView) {
        previousButton = previous
        nextButton = next
        // Each press moves one month from the first visible month.
        previous.setOnClickListener { showMonth(firstVisiblePosition - 1) }
        next.setOnClickListener { showMonth(firstVisiblePosition + 1) }
        updateButtons(firstVisiblePosition)
    }

    private fun showMonth(position: Int) {
        val count = adapter?.count ?: return
        // Moves past either end are ignored.
        if (position < 0 || position >= count) return
        setSelection(position)
        updateButtons(position)
    }

    private fun updateButtons(position: Int) {
        // With no adapter the count is 0, so both buttons end up disabled.
        val count = adapter?.count ?: 0
        previousButton?.apply {
            isEnabled = position > 0
            alpha = if (isEnabled) 1f else DISABLED_ALPHA
        }
        nextButton?.apply {
            isEnabled = position < count - 1
            alpha = if (isEnabled) 1f else DISABLED_ALPHA
        }
    }

    /**
     * Any caller of setSelection also updates the buttons.
     */
    override fun setSelection(position: Int) {
        super.setSelection(position)
        updateButtons(position)
    }

    /**
     * Makes the list exactly as tall as its tallest month, so one whole month shows at a time.
     */
    fun setDatePickerHeightToLargestPossibleChild() {
        val listAdapter = adapter ?: return
        val width = width - paddingLeft - paddingRight
        // Before the list is laid out its width is 0, so months are measured with an unspecified
        // width.
        val widthSpec = if (width > 0) MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        var tallest = 0
        for (i in 0 until listAdapter.count) {
            // With no convertView passed, each month gets a new view, so the rows on screen are
            // not touched.
            val child = listAdapter.getView(i, null, this)
            // Views without params get full width and wrap height, so they can be measured.
            child.layoutParams = child.layoutParams ?: LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            child.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            tallest = max(tallest, child.measuredHeight)
        }
        val height = tallest + paddingTop + paddingBottom
        val params = layoutParams ?: return
        // Only a non-zero measure that changes the height resets the params. For example, a
        // tallest month of 600px with 8px padding at top and bottom gives 616px.
        if (tallest > 0 && params.height != height) {
            params.height = height
            layoutParams = params
        }
    }

    private companion object {
        const val DISABLED_ALPHA = 0.3f
    }
}
