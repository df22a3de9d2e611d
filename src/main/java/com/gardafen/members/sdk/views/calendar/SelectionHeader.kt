package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.core.graphics.ColorUtils

import com.gardafen.members.sdk.utils.AnimationViewStateListDrawable
import com.gardafen.members.sdk.utils.extensions.setPulseErrorState
import com.gardafen.ui.NumberUtils

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class SelectionHeader(context: Context?, attrs: AttributeSet? = null) : LinearLayout(context,
        attrs) {

    private val dateFormat = SimpleDateFormat("EE, MMM d", Locale.getDefault())
    private val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())

    private var selectedIndex = -1
    private val selectionTextViews = mutableListOf<SelectionHeaderTextView>()
    private var onItemSelectListener: OnItemSelectListener? = null

    init {
        orientation = HORIZONTAL
        minimumHeight = NumberUtils.dpToPx(62)
    }

    /**
     * Update the formatters to the new timezone
     *
     * @param timezone New timezone
     */
    fun setTimezone(timezone: TimeZone) {
        dateFormat.timeZone = timezone
        timeFormat.timeZone = timezone
    }

    /**
     * Set the items to render in the header
     *
     * @param  placeholders Placeholder texts of the items in order from left to right
     */
    fun setSelections(placeholders: Array<String>) {
        val size = placeholders.size
        placeholders.forEachIndexed { i, option ->
            val selectionHeaderTextView = SelectionHeaderTextView(context)
            selectionHeaderTextView.placeholder = option
            selectionHeaderTextView.layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT,
                    1f).apply {
                // The margin is applied only between neighbours, 6dp on each inner side, so the
                // outer items sit flush with the header edges.
                setMargins(if (i > 0) NumberUtils.dpToPx(6) else 0, 0,
                        if (i < size - 1) NumberUtils.dpToPx(6) else 0, 0)
            }
            selectionHeaderTextView.setOnClickListener {
                selectItemView(selectionHeaderTextView)
            }
            selectionTextViews.add(selectionHeaderTextView)
            addView(selectionHeaderTextView)
        }
        // This throws on an empty array. New items are appended to any existing ones rather than
        // replacing them, and index 0 is always the one selected.
        selectItemView(selectionTextViews[0])
    }

    /**
     * Set the error status on all the items
     *
     * @param status The error status to set
     */
    fun setErrorStatus(status: Boolean) {
        // Once every item has a date and time, the error state marks only duplicate dates. Until
        // then it marks items that are missing a date or time.
        if (isAllItemsSelected()) {
            // Calendars are grouped by equality, so two items clash only when their Calendar
            // values are equal in every compared field, including the time.
            val dateCounts = selectionTextViews.groupingBy {
                it.calendar
            }.eachCount().filter { it.value > 1 }
            setItemsErrorStatus {
                status && dateCounts.keys.any { item -> item == it.calendar }
            }
        } else {
            setItemsErrorStatus {
                status && !it.isValid()
            }
        }
    }

    private fun setItemsErrorStatus(invalidDateCheck: (item: SelectionHeaderTextView) -> Boolean) {
        selectionTextViews.forEach {
            it.setPulseErrorState(invalidDateCheck(it))
        }
    }

    /**
     * Add listener that gets notified when an item is selected
     *
     * @param onSelectListener The listener
     */
    fun setOnItemSelectListener(onSelectListener: OnItemSelectListener) {
        onItemSelectListener = onSelectListener
    }

    /**
     * Updates the selected item in the header
     *
     * @param dateCalendar The date
     * @param timeCalendar The time or null if time isn't selected
     */
    fun updateSelection(dateCalendar: Calendar, timeCalendar: Calendar?) {
        // The guard allows selectedIndex equal to size and lets -1 through. Both of those make the
        // lookup below throw.
        if (selectedIndex > selectionTextViews.size) return
        val selectionHeaderTextView = selectionTextViews[selectedIndex]
        timeCalendar?.let {
            // Only the hour and minute are copied from the time. The date's seconds and other
            // fields are kept, and the passed dateCalendar is changed in place.
            dateCalendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY))
            dateCalendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE))
            selectionHeaderTextView.isTimeSelected = true
        } ?: run {
            selectionHeaderTextView.isTimeSelected = false
        }
        // The same Calendar instance is stored, so later changes by the caller show in this item.
        selectionHeaderTextView.calendar = dateCalendar
        selectionHeaderTextView.text = getItemFormattedDateText(
                dateCalendar.time,
                timeCalendar?.time
        )
    }

    /**
     * Selects the next item that isn't selected
     */
    fun selectNextItem() {
        // The selection moves forward only when the next item exists and has no date yet.
        // Otherwise it stays where it is.
        if (selectedIndex < selectionTextViews.size - 1 && selectionTextViews[selectedIndex + 1].calendar == null) {
            selectItemView(selectionTextViews[selectedIndex + 1])
        }
    }

    /**
     * Selects the first invalid item
     */
    fun selectFirstInvalidItem() {
        getFirstInvalidItem()?.let {
            selectItemView(it)
        }
    }

    /**
     * Checks if all the items are selected
     *
     * @return True the items have all been selected
     */
    fun isAllItemsSelected(): Boolean {
        selectionTextViews.forEach {
            if (it.calendar == null || !it.isTimeSelected) return false
        }
        return true
    }

    /**
     * Check if a date is valid based on a set date
     *
     * @param date The date to confirm
     * @return True if no other card are set to this date
     */
    fun isDateValid(date: Calendar): Boolean {
        selectionTextViews.forEach {
            // Calendar equality compares the full time and settings, not only the day. An item
            // already holding this exact value also counts.
            if (it.calendar == date) return false
        }
        return true
    }

    /**
     *
     * @return List of calendars in the header
     */
    fun getCalendars(): List<Calendar?> {
        return selectionTextViews.map {
            it.calendar
        }
    }

    /**
     *
     * @return The selected date index
     */
    fun getSelectedDateIndex(): Int {
        return selectedIndex
    }

    /**
     *
     * @return The selected item
     */
    fun getSelectedItem(): SelectionHeaderTextView {
        return selectionTextViews[selectedIndex]
    }

    /**
     *
     * @return The items in the header
     */
    fun getSelectionItems(): List<SelectionHeaderTextView> {
        return selectionTextViews
    }

    /**
     *
     * @return The number of items in the header
     */
    fun getSelectionItemsSize(): Int {
        return getSelectionItems().size
    }

    private fun getFirstInvalidItem(): SelectionHeaderTextView? {
        selectionTextViews.forEach {
            if (!it.isValid()) return it
        }
        return null
    }

    /**
     *
     * @return The last invalid date selection item
     */
    fun getLastInvalidItem(): SelectionHeaderTextView? {
        selectionTextViews.asReversed().forEach {
            if (!it.isValid()) return it
        }
        return null
    }

    private fun selectItemView(selectionItemTextView: SelectionHeaderTextView) {
        // The selection change runs when nothing is selected, when the stored index is out of
        // range, or when a different view is chosen.
        if (selectedIndex == -1 || selectionTextViews.size <= selectedIndex || selectionItemTextView != selectionTextViews[selectedIndex]) {
            // The selected view is made non-focusable and the previously selected one focusable
            // again.
            selectionItemTextView.isFocusable = false
            selectionItemTextView.isSelected = true
            if (selectedIndex >= 0) {
                selectionTextViews[selectedIndex].isFocusable = true
                selectionTextViews[selectedIndex].isSelected = false
            }
            // The index is looked up from the list. A view not in this header would give -1 here,
            // and the lookup that follows would throw.
            selectedIndex = selectionTextViews.indexOf(selectionItemTextView)
            onItemSelectListener?.onItemSelect(selectionItemTextView,
                    selectionTextViews[selectedIndex].calendar)
        }
    }

    private fun getItemFormattedDateText(date: Date, time: Date?): String {
        var text = dateFormat.format(date)
        if (time != null) {
            text += "\n" + timeFormat.format(time)
        }
        return text
    }

    /**
     * Callback when an item is selected
     */
    fun interface OnItemSelectListener {
        /**
         * Item is selected in the header
         *
         * @param selectedView The selected header item view
         * @param date The date of the selected item
         */
        fun onItemSelect(selectedView: View?, date: Calendar?)
    }

    /**
     * Custom TextView used for items in the header
     */
    class SelectionHeaderTextView(context: Context) : SelectionItemTextView(context) {

        var calendar: Calendar? = null
        var isTimeSelected = false

        var placeholder: String? = null
            set(value) {
                field = value
                // A placeholder is shown only while no text is set, so it never overwrites a
                // formatted date.
                if (text.isNullOrEmpty()) {
                    setText(value)
                }
            }

        override fun updateTextColorToState(state: AnimationViewStateListDrawable.State, progress: Float) {
            val fromColor = currentTextColor
            var toColor = 0xFF565757.toInt()

            if (state == AnimationViewStateListDrawable.State.SELECTED || state == AnimationViewStateListDrawable.State.PRESSED) {
                toColor = 0xFF0060FC.toInt()
            } else if (state == AnimationViewStateListDrawable.State.ERROR && isSelected) {
                toColor = 0xFFC9311A.toInt()
            }

            // The colour is blended toward the target by progress, from 0 to 1, starting at the
            // current colour. It is skipped when the two colours already match.
            if (fromColor != toColor) {
                setTextColor(
                        ColorUtils.blendARGB(fromColor, toColor, progress)
                )
            }
        }

        /**
         * Used to check whether the date and time are set correctly in the selection header
         * Date and time need to be valid to be considered valid (true)
         */
        fun isValid(): Boolean {
            return calendar != null && isTimeSelected
        }
    }
}
