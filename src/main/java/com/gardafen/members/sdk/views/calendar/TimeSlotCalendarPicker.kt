/*
 * A form field where the user picks a day on a calendar and then one time slot from a grid of
 * times the data model offers for that day. The pick is reported as one ISO 8601 string. Picking a
 * date fills and shows the grid and clears the error. getFieldValue combines the calendar date
 * with the grid's time in the target time zone. A value passed to setFieldValue is held until the
 * grid's first layout, then parsed as UTC and replayed as a date pick plus a time pick.
 */
package com.gardafen.members.sdk.views.calendar

import android.view.View
import android.view.ViewGroup

import androidx.compose.runtime.internal.StabilityInferred
import androidx.constraintlayout.widget.ConstraintLayout

import com.squareup.timessquare.CalendarPickerView
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.calendar.TimeSlotCalendarModel
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.CalendarUtils
import com.gardafen.members.sdk.utils.extensions.localized

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import org.joda.time.DateTime
import org.json.JSONObject

@StabilityInferred(parameters = 0)
class TimeSlotCalendarPicker(
    activityBase: ActivityBase,
    field: Field,
    baseViewController: IFieldControllerActions
) : CalendarPickerBase<TimeSlotCalendarModel>(activityBase, field, baseViewController) {

    // Value to apply once the time grid has been laid out
    private var setValue: String? = null

    companion object {

        var TYPE = "formCalendarPickerSlots"

        /**
         * Adds the view at the given position. Layout params are applied only when the root is a
         * ConstraintLayout, and the method returns true in every case.
         */
        fun create(context: ActivityBase, root: ViewGroup, field: Field, position: Int, controllerActions: IFieldControllerActions): Boolean {
            val input = TimeSlotCalendarPicker(context, field, controllerActions)
            val helpers = UIFactory.Helpers
            helpers.addToRootView(input, root, position)

            if (root is ConstraintLayout) {
                helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }

    /**
     * Called both by user date taps and by setValue replay. If the model has no times for the day,
     * the grid keeps its earlier options but is still shown. Tapping a time only clears the error
     * state.
     */
    private fun dateSelected(date: Date) {
        updateTimeTitle(date)
        setErrorStatus(false)
        beginDelayedTransitionForParent()
        val times = calendarDataModel.getTimesForDay(date)
        times?.let {
            timeSelectionGrid?.setSelections(it)
        }
        timeSelectionGrid?.visibility = View.VISIBLE
        timeSelectionGrid?.setOnTimeClickListener(object : SelectionGrid.OnTimeClickListener {
            override fun onTimeClick(it: String) {
                setErrorStatus(false)
            }
        })
    }

    /**
     * Listeners are attached after loadCalendar. Both views are reached with ?., so a null view
     * simply gets no listener.
     */
    init {
        loadCalendar(activityBase)
        calendarPickerView?.setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener {
            override fun onDateSelected(date: Date) {
                dateSelected(date)
            }


            override fun onDateUnselected(date: Date) {
            }
        })
        timeSelectionGrid?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // Removes itself on its first call, so this listener applies a pending value at
                // most once.
                timeSelectionGrid?.removeOnLayoutChangeListener(this)
                setValue?.let {
                    setValue(it)
                    setValue = null
                }
            }
        })
    }

    override fun initDataModel(fieldDataJ: JSONObject, timeZone: TimeZone): TimeSlotCalendarModel {
        return TimeSlotCalendarModel(fieldDataJ, timeZone)
    }

    override fun getErrorTitle(): String? {
        return if (calendarPickerView?.selectedDate == null) {
            super.getErrorTitle()
        } else {
            "Visit time".localized()
        }
    }

    override fun getFieldErrorMessage(): String? {
        return if (calendarPickerView?.selectedDate == null) {
            "Please pick a date.".localized()
        } else {
            "You must select at least one time slot before you can continue.".localized()
        }
    }

    /**
     * Delegates to getFieldValue, so a missing date, no selected slot or an unparseable time all
     * make the field invalid.
     */
    override fun isValid(): Boolean {
        return fieldValue != null
    }

    override fun getLayout(): Int {
        return R.layout.gardafen_calendar_picker_slots
    }

    override fun getFieldValue(): Any? {
        val selectedDate = calendarPickerView?.selectedDate ?: return null
        val gridView = timeSelectionGrid ?: return null
        if (!gridView.isTimeSelected()) return null
        val time = gridView.selectedOption() ?: return null

        // Joda's DateTime(Object) uses the default zone, so the day, month and year read below
        // come from that zone.
        val date = DateTime(selectedDate)


        // This calendar is used only to read the hour and minute that timeFormat parses from the
        // slot text.
        val calendar = Calendar.getInstance(targetTimeZone)


        calendar.time = calendarDataModel.timeFormat.parse(time) ?: return null


        val currentDateTimeCalendar = CalendarUtils.getCleanCalendar(targetTimeZone)
        // Joda months are 1-based while Calendar.MONTH is 0-based. For example, a March date gives
        // monthOfYear 3, which is stored as 2.
        currentDateTimeCalendar.set(Calendar.MONTH, date.monthOfYear - 1)
        currentDateTimeCalendar.set(Calendar.DAY_OF_MONTH, date.dayOfMonth)
        currentDateTimeCalendar.set(Calendar.YEAR, date.year)
        currentDateTimeCalendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY))
        currentDateTimeCalendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE))


        return calendarDataModel.iso8601Format.format(currentDateTimeCalendar.time)
    }

    private fun setValue(value: String) {
        // Cloned so that forcing UTC here does not change the model's shared formatter, which
        // getFieldValue also uses.
        val format = (calendarDataModel.iso8601Format.clone() as SimpleDateFormat).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val parsed = format.parse(value)
        val time = calendarDataModel.timeFormat.format(parsed)
        calendarPickerView?.selectDate(parsed)
        // The grid is filled for the parsed day first, so the select call below can find the
        // matching time option.
        dateSelected(parsed)

        timeSelectionGrid?.select(time)
    }

    /**
     * Only non-empty strings are stored. Null, empty or non-string values leave any earlier
     * pending value unchanged.
     */
    override fun setFieldValue(value: Any?) {
        if (value is String && value.isNotEmpty()) {
            setValue = value
        }
    }

}
