/*
 * A form field for booking one or more visits, each a date plus a time, with one slot per
 * placeholder in a selection header. Calendar date taps, time-grid taps and header slot changes
 * all end in updateSelectionHolderDate, which pushes the current date and time into the active
 * header slot. selectionTimeMap remembers each slot's time, so returning to a slot can restore the
 * grid. getFieldValue turns the header's calendars into UTC timestamps keyed by the model's name
 * values, and setFieldValue replays such a map slot by slot; loadCalendar must run before
 * calendarDataModel is read.
 */
package com.gardafen.members.sdk.views.calendar

import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.squareup.timessquare.CalendarPickerView
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.calendar.DatePickerCalendarModel
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.CalendarUtils
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.extensions.localized
import org.json.JSONObject
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.TimeZone

class FormCalendarPicker(activityBase: ActivityBase, field: Field, baseViewController: IFieldControllerActions) :
    CalendarPickerBase<DatePickerCalendarModel>(activityBase, field, baseViewController) {

    /**
     * Parses the time grid's option strings; init sets its zone to the model's timezone.
     */
    private val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
    // Time chosen for each selection slot, keyed by the slot index
    private val selectionTimeMap = HashMap<Int, String?>()
    private val selectionHolder: SelectionHeader

    private var errorStatus: Boolean = false
        private set

    companion object {
        var TYPE = "formCalendarPicker"

        /**
         * Builds the field and inserts it into root at position; field layout params are applied
         * only when root is a ConstraintLayout, and the result is always true.
         */
        fun create(context: ActivityBase, root: ViewGroup, field: Field, position: Int, controllerActions: IFieldControllerActions): Boolean {
            val fieldView = FormCalendarPicker(context, field, controllerActions)
            UIFactory.Helpers.run {
                addToRootView(fieldView, root, position)
                if (root is ConstraintLayout) {
                    applyFieldLayoutParams(context, field)
                }
            }
            return true
        }
    }

    init {
        loadCalendar(activityBase)
        // The data model is only available once the calendar has been loaded
        timeFormat.timeZone = calendarDataModel.timezone
        selectionHolder = findViewById(R.id.selection_holder)
        // With zero or one placeholder there is no slot to switch between, so the header is
        // hidden.
        selectionHolder.visibility = if (calendarDataModel.placeholders.size <= 1) View.GONE else View.VISIBLE
        selectionHolder.setSelections(calendarDataModel.placeholders)
        selectionHolder.setTimezone(calendarDataModel.timezone)
        selectionHolder.setOnItemSelectListener(object : SelectionHeader.OnItemSelectListener {
            // A slot with a date moves the calendar to it, rebuilds that day's times and restores
            // the slot's remembered time or clears the grid; a slot with no date re-initialises
            // the calendar over the model's range and hides the time slots.
            override fun onItemSelect(view: View?, calendar: Calendar?) {
                setErrorStatus(false)
                if (calendar != null) {
                    calendarPickerView?.selectDate(calendar.time, false)
                    updateTimeSlots(calendar)
                    val selectedTime = selectionTimeMap[selectionHolder.getSelectedDateIndex()]
                    if (selectedTime != null) {
                        timeSelectionGrid?.select(selectedTime)
                    } else {
                        timeSelectionGrid?.clearSelectedItem()
                    }
                    updateSelectionHolderDate()
                } else {
                    calendarPickerView?.init(
                        activityBase,
                        field,
                        calendarDataModel.startDate.time,
                        calendarDataModel.endDate.time,
                        targetTimeZone
                    )
                    hideTimePickerSlots()
                }
            }
        })
        calendarPickerView?.setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener {
            override fun onDateSelected(date: Date) {
                val selectedIndex = selectionHolder.getSelectedDateIndex()
                // A new day invalidates the slot's stored time, since that time may not be offered
                // on the new day.
                selectionTimeMap[selectedIndex] = null
                val workingCalendar = CalendarUtils.getCleanCalendar(targetTimeZone)
                workingCalendar.time = date
                timeSelectionGrid?.clearSelectedItem()
                setErrorStatus(false)
                updateTimeSlots(workingCalendar)
                updateSelectionHolderDate()
            }

            override fun onDateUnselected(date: Date) {}
        })
        // Storing the time and then advancing the header lets the user fill slots one after
        // another.
        timeSelectionGrid?.setOnTimeClickListener {
            val selectedIndex = selectionHolder.getSelectedDateIndex()
            selectionTimeMap[selectedIndex] = it
            setErrorStatus(false)
            updateSelectionHolderDate()
            selectionHolder.selectNextItem()
        }
        // Combines the calendar's selected day with the candidate's hour and minute and asks the
        // header whether that moment is allowed; for example, with a US-English locale the option
        // "9:30 AM" on the selected day is checked as 09:30 in the target zone. No selected day or
        // an unparseable option counts as valid.
        timeSelectionGrid?.setItemValidationListener {
            val workingCalendar = CalendarUtils.getCleanCalendar(targetTimeZone)
            val date = this.calendarPickerView?.selectedDate
            val timeCalendar = parseTime(it)
            if (date != null && timeCalendar != null) {
                workingCalendar.time = date
                workingCalendar.apply {
                    set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY))
                    set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE))
                }
                selectionHolder.isDateValid(workingCalendar)
            } else {
                true
            }
        }
    }

    override fun getLayout(): Int {
        return R.layout.gardafen_calendar_picker_dates
    }

    override fun initDataModel(fieldDataJ: JSONObject, timeZone: TimeZone): DatePickerCalendarModel {
        return DatePickerCalendarModel(fieldDataJ, timeZone)
    }

    override fun getErrorTitle(): String? {
        return if (calendarPickerView?.selectedDate == null) {
            super.getErrorTitle()
        } else {
            if (selectionHolder.getSelectionItems().size == 1) {
                "Visit time".localized()
            } else {
                // Prefers the active slot when it is invalid, otherwise the last invalid slot; a
                // placeholder "Second" yields "Second visit time", and an empty or missing
                // placeholder yields just "visit time".
                val itemToCheck = selectionHolder.getSelectedItem().takeIf { !it.isValid() } ?: selectionHolder.getLastInvalidItem()
                val placeHolder = itemToCheck?.placeholder?.takeIf { it.isNotEmpty() }
                StringBuilder().apply {
                    placeHolder?.let {
                        this.append(it)
                        this.append(" ")
                    }
                    append("visit time".localized())
                }.toString()
            }
        }
    }

    /**
     * The transition runs only when the grid is already visible, and the grid is shown only when
     * it was GONE; an INVISIBLE grid stays as it is.
     */
    private fun updateTimeSlots(calendar: Calendar) {
        timeSelectionGrid?.let { grid ->
            val selectedDateTime = calendar.time
            updateTimeTitle(selectedDateTime)
            if (grid.visibility == View.VISIBLE) {
                beginDelayedTransitionForParent()
            }
            val times = calendarDataModel.getTimeList(calendar)
            grid.setSelections(times)
            if (grid.visibility == View.GONE) {
                showTimePickerSlots()
            }
        }
    }

    private fun updateSelectionHolderDate() {
        // Does nothing without a selected day; if no time is chosen or it fails to parse, the
        // header gets the date with a null time.
        calendarPickerView?.selectedDate?.let {
            val time = timeSelectionGrid?.selectedOption()
            val workingCalendar = CalendarUtils.getCleanCalendar(targetTimeZone)
            workingCalendar.time = it
            val timeCalendar = time?.let { option -> parseTime(option) }
            selectionHolder.updateSelection(workingCalendar, timeCalendar)
        }
    }

    /**
     * Returns null on any parse failure; the validation listener reads only the hour and minute of
     * the result.
     */
    private fun parseTime(option: String): Calendar? {
        val timeDate = runCatching { timeFormat.parse(option) }.getOrNull() ?: return null
        val timeCalendar = CalendarUtils.getCleanCalendar(targetTimeZone).apply {
            time = timeDate
        }
        return timeCalendar
    }

    override fun isValid(): Boolean {
        // Distinct values must equal the slot count, so two slots at the same instant fail: three
        // slots with two equal timestamps give a set of size 2, not 3.
        return selectionHolder.isAllItemsSelected() && getTimesHashSet().size == selectionHolder.getSelectionItemsSize()
    }

    override fun getFieldErrorMessage(): String? {
        // Checked in order: no day picked, then no time in the grid, then any slot still missing a
        // time.
        return when {
            calendarPickerView?.selectedDate == null -> {
                "Please pick a date.".localized()
            }
            timeSelectionGrid?.isTimeSelected() == false -> {
                "You must select at least one time slot before you can continue.".localized()
            }
            selectionHolder.getSelectionItems().any { !it.isTimeSelected } -> {
                "calendar_error_select_all".localized()
            }
            else -> null
        }
    }

    override fun shouldShowTimeError(required: Boolean): Boolean {
        // When required, reports true if every slot is selected or if the grid has no time chosen;
        // when not required, it never reports.
        return if (required) {
            selectionHolder.isAllItemsSelected() ||
                timeSelectionGrid?.isTimeSelected() == false
        } else {
            false
        }
    }

    override fun getFieldValue(): Any {
        // The 'Z' is a literal and the zone is UTC, so 14:30 in a UTC+2 target zone is written as
        // T12:30:00Z.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        // The i-th header calendar is paired with the i-th name value; a slot without a calendar
        // maps to null.
        return selectionHolder.getCalendars()
            .mapIndexed { index, calendar ->
                val key = calendarDataModel.nameValues[index]
                val value = calendar?.let { sdf.format(it.time) }
                key to value
            }.toMap()
    }

    private fun getTimesHashSet(): Set<Any?> {
        return HashSet<Any?>((getFieldValue() as Map<*, *>).values)
    }

    override fun setFieldValue(value: Any) {
        // Anything other than a map is ignored.
        if (value !is Map<*, *>) return
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val fields = value as Map<String, Any?>
        val valueKeys = calendarDataModel.nameValues
        for ((valueIndex, valueKey) in valueKeys.withIndex()) {
            val fieldValue = fields[valueKey] as String?
            if (fieldValue == null || fieldValue == "null") {
                selectionHolder.selectNextItem()
                continue
            }
            val visitDate: Date = try {
                sdf.parse(fieldValue)
            } catch (e: ParseException) {
                Logger.TDLogE(this, "Failed to parse time: $fieldValue")
                selectionHolder.selectNextItem()
                continue
            }
            val calendar = Calendar.getInstance(targetTimeZone).apply {
                time = visitDate
            }
            // Replays what a user would do: pick the day, load its times, pick the time, then
            // update and advance the header.
            calendarPickerView?.selectDate(calendar.time)
            updateTimeSlots(calendar)
            timeSelectionGrid?.select(calendarDataModel.getTime(calendar))
            updateSelectionHolderDate()
            selectionHolder.selectNextItem()

            // Recorded so that reselecting this slot restores its time in the grid.
            selectionTimeMap[valueIndex] = calendarDataModel.getTime(calendar)
        }
        // After replay, the header focuses the first slot that is still invalid.
        selectionHolder.selectFirstInvalidItem()
    }

    override fun isErrorStatus() = errorStatus

    override fun setErrorStatus(isErrorStatus: Boolean) {
        // Keeps this field, the header and the base class in the same error state.
        errorStatus = isErrorStatus
        selectionHolder.setErrorStatus(errorStatus)
        super.setErrorStatus(errorStatus)
    }
}
