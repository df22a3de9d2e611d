/*
 * Shows one form field as a date text field and a time text field side by side; tapping either one
 * opens a calendar dialog or a time-slot spinner dialog. The flags in field.params decide which
 * halves exist, and the init block builds them, lays them out, then replays field.text through
 * setFieldValue. A date pick flows through dateSelectionChanged and setSelectedDate into
 * updateTimeViewOptions. That either filters time slots computed locally, or posts the date to the
 * field's action URL and opens the spinner with the slots returned. calendarPickerView,
 * selectedDate, selectedTimeString, selectedTime, timeSpinner and timesDisplayed are shared state
 * that getFieldValue and isValid read back.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.AsyncTask
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.constraintlayout.widget.ConstraintLayout
import com.squareup.timessquare.CalendarPickerView
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.CalendarUtils
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.DefaultFieldValidationHandler
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.IFieldValidationHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.field.IFieldPropertyAware
import com.gardafen.members.sdk.views.form.text.field.container.CalendarPickerFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.EditableTextFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer
import com.gardafen.ui.NumberUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.json.JSONArray

/**
 * Composite field container: a horizontal LinearLayout holding up to two FormTextFieldContainer
 * children, with validation delegated to DefaultFieldValidationHandler except where overridden
 * below.
 */
@SuppressLint("ViewConstructor")
@StabilityInferred(parameters = 0)
class FormDateTimePickerContainer(
    private val activity: ActivityBase, private val controller: BaseViewController, private val field: Field
) : LinearLayout(activity), FieldValueHandler, IFieldPropertyAware,
    IFieldValidationHandler by DefaultFieldValidationHandler(field) {

    companion object {
        var TYPE: String = "formDateTimePicker"
        private const val TIME_FORMAT = "hh:mm aa"
        /**
         * The 'Z' is a quoted literal, so the text carries no offset; the formatter's own time
         * zone decides which instant a string means.
         */
        private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"
        /**
         * Output and input pattern for date-only fields, e.g. a weekday, month, day and year such
         * as "Mon Mar 04, 2019" style text in English.
         */
        private const val DATE_ONLY_FORMAT = "EEE MMM dd, yyyy"
        private const val DATE_NUMBERS_ONLY_FORMAT = "yyyy-MM-dd"
        /**
         * Builds the container, inserts it into root at position, and for a ConstraintLayout root
         * also applies the field's layout params; it returns true in every case.
         */
        fun create(
            activity: ActivityBase,
            root: ViewGroup,
            field: Field,
            position: Int,
            controller: BaseViewController
        ): Boolean {
            FormDateTimePickerContainer(activity, controller, field).run {
                UIFactory.Helpers.addToRootView(this, root, position)
                if (root is ConstraintLayout) UIFactory.Helpers.applyFieldLayoutParams(
                    activity,
                    field
                )
            }
            return true
        }
    }

    private val hMargin: Int = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
    /**
     * Half the horizontal margin, rounded half up, e.g. 15 px gives 7.5 and then 8; each half gets
     * this on its inner side so the gap between them is about one hMargin.
     */
    private val hMarginHalf: Int = (hMargin / 2f).roundToInt()
    private var selectedDate: GregorianCalendar? = null
    /**
     * With neither picker flag both halves are shown; with only the calendar flag only the date
     * half; with only the time flag only the time half; with both flags both halves.
     */
    private val useDate: Boolean = field.params.contains("TDFieldOptionCalendarPicker") || !field.params.contains("TDFieldOptionTimePicker")
    private val useTime: Boolean = field.params.contains("TDFieldOptionTimePicker") || !field.params.contains("TDFieldOptionCalendarPicker")
    private val density: Float = resources.displayMetrics.density
    /**
     * Height of the calendar divider in pixels, e.g. 250 px at density 2.
     */
    private val dividerHeight: Int = (125 * density).roundToInt()
    private val screen: Screen = controller.screen
    @SuppressLint("UseSparseArrays")
    private val calendarUtils = CalendarUtils(activity, controller, field)
    private var calendarPickerView: TDCalendarPicker? = null
    private var bypassIsValid: Boolean = field.params.contains("TDFieldOptionIsOptional")
    /**
     * Text of the last confirmed time slot; getFieldValue builds the time of day from it, and
     * dismissing the spinner without OK clears it.
     */
    private var selectedTimeString: String? = null
    private var dateView: FormTextFieldContainer? = null
    private var timeView: FormTextFieldContainer? = null
    /**
     * Time of day of the last confirmed slot; it is passed to calendarUtils.minDate and
     * isValidDate so the dates offered depend on the chosen time.
     */
    private var selectedTime: GregorianCalendar? = null
    private var timePickerDialog: Dialog? = null
    private var timeSpinner: ObservableNumberPicker? = null
    /**
     * Slot strings currently offered; the spinner's value is an index into this array, so both
     * must be replaced together.
     */
    private var timesDisplayed: Array<String>? = null
    private var errorStatus: Boolean = false

    override fun isErrorStatus(): Boolean = this.errorStatus

    /**
     * Only empty halves are flagged, so a half that already has a value does not show the error
     * state.
     */
    override fun setErrorStatus(error: Boolean) {
            this.errorStatus = error
            dateView?.let {
                if (it.getFieldValue().isNullOrEmpty()) it.setErrorStatus(isErrorStatus())
            }
            timeView?.let {
                if (it.getFieldValue().isNullOrEmpty()) it.setErrorStatus(isErrorStatus())
            }
        }

    /**
     * Order matters: the views must exist before setUpLayout casts their layout params, and
     * updateTimeViewOptions must run before setInitialValues so that timesDisplayed is non-null
     * when setFieldValue dereferences it.
     */
    init {
        field.view = this
        if (useDate) {
            dateView = initDateView()
            addView(dateView)
        }
        if (useTime) {
            timeView = initTimeView()
            addView(timeView)
            // No calendar view exists yet, so in remote mode this only sets timesDisplayed to an
            // empty array; in local mode it fills the array with the slots that pass filtering.
            updateTimeViewOptions()
        }

        setUpLayout(useDate && useTime)
        setInitialValues()

    }

    /**
     * Set by the OK button just before dismissing, so the dismiss listener keeps the chosen time;
     * otherwise a dismissal clears it.
     */
    private var didDismissTimePickerWithButton = false

    /**
     * Wraps each string from calendarUtils.timesStringArray for the current date, or for null when
     * none is set, into a FieldOption whose name, value and text are all that string.
     */
    private fun getTimeOptions(): ArrayList<FieldOption> {
        return ArrayList<FieldOption>().also { list ->
            calendarUtils.timesStringArray(selectedDate?.time).forEach {
                FieldOption().also { option ->
                    option.name = it
                    option.value = it
                    option.text = it
                    list.add(option)
                }
            }
        }
    }

    /**
     * Combines the calendar's selected day with the hour and minute of the slot under the spinner.
     * It returns null when there is no selected day, no spinner, an empty time text, or a slot
     * that does not parse.
     */
    private fun getDateTimeFromFields(): GregorianCalendar? {
        val dateTime: GregorianCalendar = GregorianCalendar()

        calendarPickerView?.let {
            it.selectedDate?.let {
                if (timeSpinner != null && !timeView?.getFieldValue().isNullOrEmpty()) {
                    dateTime.timeInMillis = it.time

                    val timeString = timesDisplayed!![timeSpinner!!.value]
                    val timeFormat = CalendarUtils.dateFormatWithLocale(timeString, TIME_FORMAT)
                    try {
                        val time = timeFormat.parse(timeString)
                        val timeCalendar = GregorianCalendar().apply { timeInMillis = time.time }
                        // Only hour and minute are copied; the day comes from the calendar, and
                        // seconds are zeroed so that later comparisons against the min and max
                        // dates use whole minutes.
                        dateTime[Calendar.HOUR_OF_DAY] = timeCalendar[Calendar.HOUR_OF_DAY]
                        dateTime[Calendar.MINUTE] = timeCalendar[Calendar.MINUTE]
                        dateTime[Calendar.SECOND] = 0
                    } catch (e: ParseException) {
                        return null
                    }

                    return dateTime
                }
            }
        }
        return null
    }

    /**
     * Builds the submitted string from the calendar's selected day and selectedTimeString. It
     * returns null only when there is no day and also no usable time or no spinner; with a time
     * but no day, the current date is used.
     */
    override fun getFieldValue(): Any? {

        val workingValue = GregorianCalendar()
        val selectedDate = calendarPickerView?.selectedDate
        if (selectedDate == null && (calendarUtils.getTimeFromString(selectedTimeString) == null || timeSpinner == null)) {
            return null
        }

        if (useDate && selectedDate != null) {
            workingValue.timeInMillis = selectedDate.time
        }

        // A missing time is written back into selectedTimeString, so it persists as "00:00" after
        // this call; isValid calls this method and can leave that value behind as well.
        if (null == selectedTimeString) {
            selectedTimeString = "00:00"
        }
        if (calendarUtils.getTimeFromString(selectedTimeString) != null && useTime) {
            // Shifts the hour by minus the configured zone's raw offset in whole hours: +2 h gives
            // -7,200,000 ms → -2, so 10:00 becomes 08:00. Integer division truncates, so +5:30
            // gives -5. The lenient calendar rolls past midnight, so 01:00 with +2 becomes 23:00
            // of the previous day.
            workingValue.set(
                Calendar.HOUR_OF_DAY,
                calendarUtils.getTimeFromString(selectedTimeString)[Calendar.HOUR_OF_DAY] + TimeZone.getTimeZone(
                    calendarUtils.getTimeZone()
                ).rawOffset * -1 / 1000 / 60 / 60
            )
            workingValue[Calendar.MINUTE] =
                calendarUtils.getTimeFromString(selectedTimeString)[Calendar.MINUTE]
            // check if its during daylight savings time or not
             if (TimeZone.getTimeZone(calendarUtils.getTimeZone()).useDaylightTime() &&
                TimeZone.getTimeZone(calendarUtils.getTimeZone()).inDaylightTime(workingValue.time)) {
                // Inside daylight time one more hour is removed, e.g. with a +1 zone in summer
                // 10:00 goes to 09:00 from the raw offset and then to 08:00.
                workingValue.timeInMillis = workingValue.timeInMillis - 1 * 60 * 60 * 1000
            }
        }


        // SimpleDateFormat formats in the device's default zone, so the literal 'Z' is printed
        // whatever that zone is.
        var dateFormat: SimpleDateFormat = SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH)
        if (useDate && !useTime) {
            dateFormat = SimpleDateFormat(DATE_ONLY_FORMAT, Locale.ENGLISH)
        }

        if (field.params.contains("TDFieldOptionCustomFormat")) {
            try {
                val format = field.action.data.getString("output_format")
                // Any failure, whether a missing output_format or an invalid pattern that
                // SimpleDateFormat rejects, falls back to the date-only pattern below.
                dateFormat = SimpleDateFormat(format, Locale.ENGLISH)
            } catch (e: Exception) {
                dateFormat = SimpleDateFormat(DATE_ONLY_FORMAT, Locale.ENGLISH)
            }
        }

        return dateFormat.format(workingValue.time)
    }

    /**
     * Accepts only strings in DATE_FORMAT; other types are ignored. A string that does not parse
     * leaves date null and skips everything after the time-options refresh.
     */
    override fun setFieldValue(value: Any) {
        if (value !is String) return

        if (useTime) {
            updateTimeViewOptions()
            // If filtering removed every slot, the list is rebuilt with force set to true, a flag
            // passed straight to calendarUtils.isValidDate.
            if (timesDisplayed!!.isEmpty()) {
                updateTimeViewOptions(true)
            }
        }
        var date: Date? = null
        try {
            date = CalendarUtils.dateFormatWithLocale(value, DATE_FORMAT).parse(value)
            selectedDate = GregorianCalendar().apply { timeInMillis = date!!.time }
        } catch (e: ParseException) {
        }

        date?.let {
            // The dialog is never shown here; it only hosts the spinner and calendar views, and it
            // is recorded as the activity's options dialog.
            val d = Dialog(activity, R.style.Theme_AppCompat_Light_Dialog).also {
                activity.optionsDialog = it
            }
            if (useTime) {
                d.setContentView(R.layout.gardafen_bh_time_picker_small)

                // The spinner is taken from the first layout; setContentView below swaps the
                // dialog's content, and timeSpinner keeps this view.
                timeSpinner = d.findViewById(R.id.datepicker_hour)

                if (timesDisplayed!!.isNotEmpty()) {
                    timeSpinner!!.displayedValues = timesDisplayed
                    timeSpinner!!.minValue = 0
                    timeSpinner!!.maxValue = timesDisplayed!!.size - 1
                } else {
                    timeSpinner!!.displayedValues = arrayOf(" ") // Unable to load times
                }
            }

            d.setContentView(R.layout.gardafen_calendar_dialog)
            // The calendar is bounded by calendarUtils.minDate for the current selectedTime and by
            // maxDate, the same bounds that showCalendarPicker uses.
            calendarPickerView = d.findViewById<TDCalendarPicker>(R.id.dialog_calendar_view).also {
                it.init(
                    activity,
                    field,
                    calendarUtils.minDate(selectedTime),
                    calendarUtils.maxDate()
                )
            }

            // Inverse of the shift in getFieldValue: with a +2 h zone, -(-2) adds two hours, so a
            // stored 08:00 shows as 10:00. The daylight hour below is likewise added back.
            selectedDate!![Calendar.HOUR_OF_DAY] =
                selectedDate!![Calendar.HOUR_OF_DAY] - TimeZone.getTimeZone(calendarUtils.getTimeZone()).rawOffset * -1 / 1000 / 60 / 60
            if (TimeZone.getTimeZone(calendarUtils.getTimeZone())
                    .useDaylightTime() && TimeZone.getTimeZone(calendarUtils.getTimeZone())
                    .inDaylightTime(selectedDate!!.time)
            ) {
                selectedDate!!.timeInMillis = selectedDate!!.timeInMillis + 1 * 60 * 60 * 1000
            }

            if (useTime) {
                // Formats the restored time of day, e.g. 14:30 becomes "2:30 PM". Text, spinner
                // position and selectedTimeString are set only when a slot with exactly that text
                // is offered.
                val timeOfDayFormat = SimpleDateFormat("h:mm aa", Locale.ENGLISH)
                val timeOfDayString = timeOfDayFormat.format(selectedDate!!.time)
                val timeIndex = timesDisplayed?.indexOfFirst { it == timeOfDayString }
                    .takeIf { it != -1 }
                if (timeIndex != null) {
                    timeView?.setTextValue(timeOfDayString)
                    timeSpinner?.setPosition(timeIndex!!)
                    selectedTimeString = timeOfDayString
                }
            }

            // Selecting in the calendar makes calendarPickerView the source of the date;
            // dateSelectionChanged then copies it into the date text and refreshes the slots.
            calendarPickerView!!.selectDate(selectedDate!!.time)
            dateSelectionChanged()
        }
    }

    override fun getField(): Field {
        return field
    }

    // region public methods

    override fun conditionalFieldAction() {
        // Acts only in remote-times mode. With timezone adjustment and a chosen day, the day may
        // first be cleared; dateSelectionChanged then re-requests slots, or returns early if the
        // calendar reference was dropped.
        if (field.params.contains("TDFieldOptionGetTimeAfterDateSelection")) {
            if (field.params.contains("TDFieldOptionAdjustForTimezone") && calendarPickerView?.selectedDate != null) {
                checkAllowedMinDateForTimezone()
            }
            dateSelectionChanged()
        }
    }

    override fun onConfigurationChanged() {
        dateView?.onConfigurationChanged()
        timeView?.onConfigurationChanged()
    }

    override fun setErrorMessage(errorMessage: String?) {
        dateView?.let {
            if (it.getFieldValue().isNullOrEmpty()) it.setErrorMessage(errorMessage)
        }
        timeView?.let {
            if (it.getFieldValue().isNullOrEmpty()) it.setErrorMessage(errorMessage)
        }
    }

    /**
     * Each half present must be valid. The composed value must also be non-null when both inputs
     * are enabled; isInputEnabled(null) is false, so a single-half field skips that last check.
     */
    override fun isValid() =
        (!useTime || isViewValid(timeView)) &&
                (!useDate || isViewValid(dateView)) &&
                (!isInputEnabled(dateView) || !isInputEnabled(timeView) || this.getFieldValue() != null)

    /**
     * Names the first half that is invalid, date before time, with any trailing asterisk trimmed;
     * when neither half is invalid the title is empty.
     */
    override fun getFieldErrorMessage(): String? {
        val errorTitle = Misc.trimAsteriskFromStringEnd(getFieldErrorTitle())
        return StringUtils.localized("%s field is missing", errorTitle)
    }

    private fun getFieldErrorTitle() =
        if (dateView?.isValid() == false) dateView?.field?.title.orEmpty()
        else if (timeView?.isValid() == false) timeView?.field?.title.orEmpty()
        else ""

    override fun getBottomMargin(): Int = 0

    // endregion

    // region private methods

    /*
     * Gets the time options using the TDCalendar Util Class
     */

    @JvmOverloads
    fun updateTimeViewOptions(force: Boolean = false) {
        // Slot candidates for the selected day; only the local branch below uses them.
        val options = getTimeOptions()
        val selectedDate = getSelectedDate()

        // if getting time based on date, pass the date back to the api
        if (field.params.contains("TDFieldOptionGetTimeAfterDateSelection")) {
            // Remote mode needs a day; without one the spinner list is emptied and no request is
            // made.
            selectedDate ?: run {
                timesDisplayed = arrayOf()
                return
            }

            val dt = DateTime(selectedDate)
            val format = DateTimeFormat.forPattern(DATE_FORMAT)
            val utcZone = DateTimeZone.UTC
            // The day is printed in UTC so that the literal 'Z' in DATE_FORMAT matches the instant
            // sent.
            val formatted = dt.toString(format.withZone(utcZone))
            Logger.TDLogI(this, "formattedDateString: $formatted")
            field.params.contains("TDFieldOptionInternationalFormat")
            formatted ?: run {
                timesDisplayed = arrayOf()
                return
            }

            // "date" goes in first, so a "date" key in the controller's field values or URL params
            // overwrites it; "patient_files" is removed after all maps are merged.
            val params = HashMap<String, Any>().also {
                it["date"] = formatted!!
                it.putAll(controller.fieldValues)
                it.putAll(controller.urlRequest.params)
                it.remove("patient_files")
            }
            // Runs asynchronously; timesDisplayed is replaced, and the spinner opened, only in
            // onPostExecute.
            GardafenAPIRequest(params).execute(field.action.value)
        } else {
            // if a stored value exists, mark it as selected, otherwise clear the time text
            if (selectedTimeString?.isNotEmpty() == true) {
                // A stored time that is no longer offered clears the time text, but
                // selectedTimeString itself is left as it was.
                val storedOption = options.firstOrNull { it.value == selectedTimeString }
                if (storedOption != null) {
                    storedOption.selected = true
                } else {
                    timeView?.setTextValue("")
                }
            }

            timeView!!.field.options = options
            // With a chosen day, each slot is placed on that day and dropped when isValidDate
            // rejects it for selectedTime; slots that fail to parse are kept. Without a day, every
            // slot is kept.
            timesDisplayed = options.mapNotNull { option ->
                val removeInvalidTimes =
                    selectedDate?.let {
                        it[Calendar.SECOND] = 0
                        // getSelectedDate returns a fresh copy on every call, so setting one
                        // slot's hour and minute does not affect the next slot.
                        getSelectedDate()?.let { calendarOfSelectedTime ->
                            val timeFormat =
                                CalendarUtils.dateFormatWithLocale(option.value, TIME_FORMAT)
                            try {
                                val time = timeFormat.parse(option.value)
                                val timeCalendar =
                                    GregorianCalendar().apply { timeInMillis = time.time }
                                calendarOfSelectedTime[Calendar.HOUR_OF_DAY] =
                                    timeCalendar[Calendar.HOUR_OF_DAY]
                                calendarOfSelectedTime[Calendar.MINUTE] =
                                    timeCalendar[Calendar.MINUTE]
                                calendarOfSelectedTime[Calendar.SECOND] = 0
                                !calendarUtils.isValidDate(
                                    selectedTime, calendarOfSelectedTime, force
                                )
                            } catch (e: ParseException) {
                                e.printStackTrace()
                                false
                            }
                        } ?: false
                    } ?: false
                if (removeInvalidTimes) {
                    null
                } else {
                    option.value
                }
            }.toTypedArray()
        }
    }


    /**
     * Runs after OK in the spinner dialog. It stores the slot under the spinner as text and as
     * selectedTimeString, checks the range, then parses it into selectedTime.
     */
    fun timeSelectionChanged() {
        if (timesDisplayed!!.isEmpty()) {
            return
        }

        // Reads the spinner's index into timesDisplayed, so the two must still describe the same
        // list.
        timeView!!.setTextValue(timesDisplayed!![timeSpinner!!.value])

        selectedTimeString = timesDisplayed!![timeSpinner!!.value]

        // check if the time is within the allowed range
        if (getDateTimeFromFields()?.time?.after(calendarUtils.minDate(selectedTime)) != true ||
            getDateTimeFromFields()?.time?.before(calendarUtils.maxDate()) != true
        ) {
            // The range check above still sees the previous selectedTime, which is updated only at
            // the end. In local mode a time earlier than the unconditioned minimum clears the
            // chosen day.
            if (!field.params.contains("TDFieldOptionGetTimeAfterDateSelection") &&
                getDateTimeFromFields()?.time?.after(calendarUtils.minDate(null)) != true
            ) {
                if (this.dateView != null) {
                    this.setSelectedDate(null)
                }
            }
        }

        try {
            val timeFormat =
                CalendarUtils.dateFormatWithLocale(selectedTimeString, TIME_FORMAT)
            // Only the time of day of this parse is used later; the day part is the formatter's
            // default.
            val time = timeFormat.parse(selectedTimeString!!)

            val timeCalendar = GregorianCalendar().apply {
                timeInMillis = time.time
                this[Calendar.SECOND] = 0
            }

            selectedTime = timeCalendar

        } catch (ex: ParseException) {
            Logger.TDLogE(this, "timeSelectionChanged exception: ${ex.message}")
        }
    }

    /**
     * Does nothing without a calendar view. In remote mode the old time text is cleared first,
     * because the slots depend on the day.
     */
    private fun dateSelectionChanged() {
        calendarPickerView ?: return

        if (field.params.contains("TDFieldOptionGetTimeAfterDateSelection")) {
            timeView!!.setTextValue("")
        }
        calendarPickerView?.selectedDate?.let {
            setSelectedDate(it)

            // In remote mode this fires a request for the new day's slots; locally it refilters
            // the slots.
            if (useTime) {
                updateTimeViewOptions()
            }
        }
    }

    /**
     * Writes the day into the date half using the field's own pattern in the default locale. Null
     * gives empty text and null selectedDate. Without a date half nothing changes, including
     * selectedDate.
     */
    private fun setSelectedDate(date: Date?) {
        dateView?.let {
            val workingDate = date?.let { selected ->
                val format = SimpleDateFormat(FieldUtils.getDatePattern(it.field), Locale.getDefault())
                format.format(selected)
            } ?: ""

            it.setTextValue(workingDate)
            (it.formContainer as? CalendarPickerFormContainer)?.selectedDate = date

            selectedDate = date?.let { GregorianCalendar().apply { time = it } }
        }
    }

    /**
     * Clears the day when the timezone-adjusted minimum day is later than the selected day, e.g.
     * selected the day before the minimum gives daysBetween 1 and a reset of calendar, date text
     * and time text.
     */
    private fun checkAllowedMinDateForTimezone() {

        val allowedDate = calendarUtils.allowedMinDateForTimezone.first
        val date = LocalDate(calendarPickerView?.selectedDate)

        Logger.TDLogI(this, "date range check, allowed: $allowedDate, selected: $date")

        // A null calendar reference is also dropped, so later getFieldValue and
        // dateSelectionChanged calls see no day until the picker is opened again.
        if (Days.daysBetween(date, allowedDate).days > 0) {
            calendarPickerView = null
            selectedDate = null
            setSelectedDate(null)
            timeView!!.setTextValue("")
        }
    }

    /**
     * Replays field.text through setFieldValue. Date-only text uses the human pattern;
     * date-and-time text goes through calendarUtils.parseInitialValue. Any exception leaves the
     * field empty, and time-only fields get no initial value here.
     */
    private fun setInitialValues() {
        val text = field.text

        if (!text.isNullOrEmpty()) {
            try {
                if (useDate) {
                    val dateInFormat = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
                    var date: Date? = null

                    if (useTime) {
                        // Date-and-time values are re-serialised in UTC; date-only values use the
                        // device zone, because this zone is set only in this branch.
                        dateInFormat.timeZone = DateTimeZone.UTC.toTimeZone()
                        date = calendarUtils.parseInitialValue(text)
                    } else {
                        val dateInFormat1 = SimpleDateFormat(DATE_ONLY_FORMAT, Locale.ENGLISH)
                        date = dateInFormat1.parse(text)
                        // Date-only text carries no time, so the hour is set to 12 before the
                        // value is re-serialised.
                        date!!.hours = 12
                    }

                    date?.let {
                        setFieldValue(dateInFormat.format(it))
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    //region Container related methods

    private fun showCalendarPicker() {
        // Each opening creates a new calendar view and stores it in calendarPickerView, which
        // getFieldValue then reads; the show listener reselects the previous day in it.
        val datePickerDialog = Dialog(activity, R.style.Theme_AppCompat_Light_Dialog).apply {
            setContentView(R.layout.gardafen_calendar_dialog)
        }
        datePickerDialog.window?.let { window ->
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            window.setBackgroundDrawable(createDialogPickerBackground())
        }
        activity.optionsDialog = datePickerDialog
        calendarPickerView = datePickerDialog.findViewById(R.id.dialog_calendar_view)
        val buttonNext: ImageView = datePickerDialog.findViewById(R.id.calendar_next_button)
        val buttonPrevious: ImageView = datePickerDialog.findViewById(R.id.calendar_previous_button)
        calendarPickerView?.let {
            it.setDateSelectableFilter(object : CalendarPickerView.DateSelectableFilter {
                // Days are offered only when isValidDate accepts them for the currently chosen
                // time, with force off.
                override fun isDateSelectable(date: Date?): Boolean {
                    // only dates valid for the selected time can be picked
                    return GregorianCalendar().let {
                        it.time = date
                        calendarUtils.isValidDate(selectedTime, it, false)
                    }
                }
            })

            it.init(
                activity,
                field,
                calendarUtils.minDate(selectedTime),
                calendarUtils.maxDate()
            )
            it.setupButtons(buttonPrevious, buttonNext)
            it.setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener {
                override fun onDateSelected(selectedCalendarDate: Date) {
                    // A pick closes the dialog and rebuilds selectedDate from the calendar's
                    // selection before dateSelectionChanged propagates it.
                    datePickerDialog.dismiss()
                    selectedDate = GregorianCalendar()
                    calendarPickerView?.selectedDate?.let {
                        selectedDate?.timeInMillis = it.time
                        dateSelectionChanged()
                    }
                }

                override fun onDateUnselected(date: Date) {}
            })
        }
        datePickerDialog.setOnDismissListener {
            // Closing without a day clears the date text, and in remote mode the time text too,
            // since those slots belonged to a day.
            if (calendarPickerView?.selectedDate == null) {
                setSelectedDate(null)
                if (field.params.contains("TDFieldOptionGetTimeAfterDateSelection")) {
                    timeView?.setTextValue("")
                }
            }

            dateView?.stopEditing()
            // Keyboard and D-pad users get the date half reactivated so that focus returns to it.
            if (!isInTouchMode) {
                dateView?.activateCalendarTimeView()
            }
            if (ApiInstance.isTalkbackEnabled()) {
                // The focus announcement is delayed 500 ms, after the dialog has gone.
                handler.postDelayed({ dateView?.sendAccessibilityEvent(TYPE_VIEW_FOCUSED) }, 500)
            }
        }
        datePickerDialog.setOnShowListener {
            calendarPickerView?.let {
                // Sizing runs on show, once the calendar has been laid out in the dialog window.
                it.setDatePickerHeightToLargestPossibleChild()
                it.setDividerHeight(dividerHeight)
                selectedDate?.time?.let(it::selectDate)
            }
        }
        datePickerDialog.show()
    }

    /**
     * White rounded rectangle with 8 dp corners and a 1 dp grey border, inset 18 dp on every side
     * so that the full-width dialog keeps a margin.
     */
    private fun createDialogPickerBackground(): Drawable {
        val rectangularBackground = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = NumberUtils.dpToPx(8f)
            setStroke(NumberUtils.dpToPx(1), 0xFF919393.toInt())
        }
        return InsetDrawable(rectangularBackground, NumberUtils.dpToPx(18))
    }

    private fun showTimePicker() {
        // A second activation while the spinner dialog is open is ignored.
        if (timePickerDialog != null && timePickerDialog!!.isShowing) {
            return
        }
        timePickerDialog = Dialog(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
        timePickerDialog!!.setContentView(R.layout.gardafen_bh_time_picker_small)
        activity.optionsDialog = timePickerDialog
        timePickerDialog!!.setOnDismissListener {
            // Dismissing by back or an outside tap discards the time: text, selectedTime and
            // selectedTimeString are all cleared.
            if (!didDismissTimePickerWithButton) {
                timeView!!.setTextValue("")
                selectedTime = null
                selectedTimeString = null
            } else {
                didDismissTimePickerWithButton = false
            }

            timeView!!.stopEditing()
            if (!isInTouchMode) {
                timeView!!.activateCalendarTimeView()
            }
            handler.postDelayed({ timeView!!.sendAccessibilityEvent(TYPE_VIEW_FOCUSED) }, 500)
        }
        timePickerDialog!!.show()

        val pickerTitle: TextView = timePickerDialog!!.findViewById(R.id.datepicker_title)
        val dialogButton: TextView = timePickerDialog!!.findViewById(R.id.dialog_ok)

        dialogButton.setOnClickListener {
            didDismissTimePickerWithButton = true
            // The flag is set before dismiss so that the dismiss listener keeps the value;
            // timeSelectionChanged then reads the spinner, which is still referenced after the
            // dialog closes.
            timePickerDialog!!.dismiss()
            this.timeSelectionChanged()
        }

        timePickerDialog!!.setOnShowListener {
            didDismissTimePickerWithButton = false
            pickerTitle.sendAccessibilityEvent(TYPE_VIEW_FOCUSED)
        }
        pickerTitle.text = timeView!!.field.placeholder
        pickerTitle.setTextColor(ColorUtils.colorForColorString(activity, field.screen.barColor))
        TDFont.setFont(pickerTitle, TDFonts.fieldBodyFont())

        timeSpinner = timePickerDialog!!.findViewById(R.id.datepicker_hour)
        timeSpinner?.let {
            Misc.setNumberPickerDividerColor(it, -0x1A1A1B)
        }

        // Local mode rebuilds the slots now, with a forced retry when none pass; remote mode keeps
        // the list delivered by the request.
        if (!field.params.contains("TDFieldOptionGetTimeAfterDateSelection")) {
            updateTimeViewOptions()
            if (timesDisplayed!!.isEmpty()) {
                updateTimeViewOptions(true)
            }
        }

        // minValue and maxValue are set before the list, so the spinner index stays within
        // timesDisplayed; an empty list shows one blank entry instead.
        if (timesDisplayed!!.isNotEmpty()) {
            timeSpinner!!.displayedValues = timesDisplayed
            timeSpinner!!.minValue = 0
            timeSpinner!!.maxValue = timesDisplayed!!.size - 1
        } else {
            timeSpinner!!.displayedValues = arrayOf(" ") // Unable to load times
        }
        timeSpinner!!.wrapSelectorWheel = false
        timeSpinner!!.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        // Scrolling updates only the visible text; selectedTimeString changes only on OK.
        timeSpinner!!.setOnNumberPickerActionListener {
            timeView!!.setTextValue(timesDisplayed!![timeSpinner!!.value])
        }

        // if there is an existing value, set the value in the numberpicker
        if (null != timeView!!.getFieldValue() && timeView!!.getFieldValue()!!.isNotEmpty() && timesDisplayed != null) {

            // Puts the spinner on the slot whose text matches the current value; if several match,
            // the last one wins.
            for (i in 0 until timesDisplayed!!.size) {
                if (timesDisplayed!![i] == timeView!!.getFieldValue()) {
                    timeSpinner!!.setPosition(i)
                }
            }
        }
    }

    /**
     * Replaces the offered slots with the request's array, reading each entry through optString.
     */
    private fun setTimeViewOptions(options: JSONArray) {
        timeView!!.getFieldValue()
        timesDisplayed = Array(options.length()) {
            options.optString(it)
        }
    }

    /**
     * Returns a new calendar set to the calendar view's selected day, or null, so callers may
     * change it freely.
     */
    private fun getSelectedDate(): GregorianCalendar? {
        val dateTime: GregorianCalendar = GregorianCalendar()
        calendarPickerView?.let {
            it.selectedDate?.let {
                dateTime.timeInMillis = it.time
                return dateTime
            }
        }
        return null
    }

    /**
     * Zeroes the field's left, right and bottom padding, so the horizontal margin is exactly
     * hMargin. The top margin is top padding in px plus field.topMargin, e.g. 4 dp at density 2
     * plus 10 gives 18.
     */
    private fun setUpLayout(useMargin: Boolean) {
        orientation = HORIZONTAL
        field.padding.apply {
            left = 0f
            right = 0f
            bottom = 0f
        }
        val paramsForContainer = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(
                (field.padding.left * density).roundToInt() + hMargin,
                (field.padding.top * density).roundToInt() + field.topMargin,
                (field.padding.right * density).roundToInt() + hMargin,
                (field.padding.bottom * density).roundToInt()
            )
        }
        layoutParams = paramsForContainer

        // Both casts assume both halves exist, which is what useMargin means at the only call
        // site.
        if (useMargin) {
            (dateView?.layoutParams as LayoutParams).rightMargin = hMarginHalf
            (timeView?.layoutParams as LayoutParams).leftMargin = hMarginHalf
        }
    }

    /**
     * Adds the calendar flag to the parent field and creates a sub-field named "date" without the
     * time flag. After init, the parent holds the flag of each half built, so rebuilding from the
     * same field yields the same halves.
     */
    private fun initDateView(): FormTextFieldContainer {

        if (!field.params.contains("TDFieldOptionCalendarPicker")) {
            field.params.add("TDFieldOptionCalendarPicker")
        }
        val subField = field.deepCopy(null, screen, null, null, null).apply {
            name = "date"
            type = "formTextField"
            padding.bottom = 0f
            params.remove("TDFieldOptionTimePicker")


            if (this.placeholder?.isNotEmpty() == true) {
                // The first "%@" in the placeholder becomes the localised word, and the result is
                // used as both placeholder and title.
                val workingPlaceholder = this.placeholder.replace("%@", StringUtils.localizedOrDefault("Date"), false)
                this.placeholder = workingPlaceholder
                this.title = workingPlaceholder
            }
        }

        // A locked field creates a disabled date half, so the calendar cannot be opened from it.
        val initialValue = field.params.contains("TDFieldOptionLocked")

        val listener: EditableTextFormContainer.EditTextActionListener =
            object : EditableTextFormContainer.EditTextActionListener {
                // Touch input is blocked for 500 ms so that the activating tap does not also land
                // in the new dialog.
                override fun onEditTextActivated() {
                    ApiInstance.userInteractionEnabled = false
                    activity.handler.postDelayed({
                        ApiInstance.userInteractionEnabled = true
                    }, 500)
                    showCalendarPicker()
                }
            }

        val formTextFieldContainer =
            FormTextFieldContainer.newInstance(activity, subField, controller).also {
                setComponentLayout(it)
                it.setEnabled(!initialValue)
                it.setEditTextActionListener(listener)
                it.setOnDeactivatedListener(object: EditableTextFormContainer.DeactivationListener {
                    override fun onDeactivate() {
                        it.stopEditing()
                        it.isFocusableInTouchMode = true
                    }
                })
            }

        val existingListener = formTextFieldContainer.editText?.onFocusChangeListener
        formTextFieldContainer.editText?.onFocusChangeListener =
            View.OnFocusChangeListener { view, hasFocus ->
                if (hasFocus && !view.isInTouchMode) {
                    formTextFieldContainer.activateCalendarTimeView()
                } else {
                    existingListener?.onFocusChange(view, hasFocus)
                }
            }
        formTextFieldContainer.editText?.setOnKeyListener { v, keyCode, event ->
            if (event.hasNoModifiers() && (KeyEvent.KEYCODE_SPACE == keyCode || KeyEvent.KEYCODE_ENTER == keyCode)) {
                if (event.action == KeyEvent.ACTION_UP) {
                    listener.onEditTextActivated()
                }
                true
            } else {
                false
            }
        }

        return formTextFieldContainer
    }

    /**
     * Mirrors initDateView for a sub-field named "time" without the calendar flag; it has no lock
     * check and no key handling.
     */
    private fun initTimeView(): FormTextFieldContainer {
        if (!field.params.contains("TDFieldOptionTimePicker")) {
            field.params.add("TDFieldOptionTimePicker")
        }
        val subField = field.deepCopy(null, screen, null, null, null).apply {
            name = "time"
            type = "formTextField"
            padding.bottom = 0f
            params.remove("TDFieldOptionCalendarPicker")

            if (this.placeholder?.isNotEmpty() == true) {
                val workingPlaceholder = this.placeholder.replace("%@", StringUtils.localizedOrDefault("Time"), false)
                this.placeholder = workingPlaceholder
                this.title = workingPlaceholder
            }
        }

        val container =
            FormTextFieldContainer.newInstance(activity, subField, controller).also {
                setComponentLayout(it)
                it.setEditTextActionListener(object : EditableTextFormContainer.EditTextActionListener {
                    override fun onEditTextActivated() {
                        ApiInstance.userInteractionEnabled = false
                        activity.handler.postDelayed({
                            ApiInstance.userInteractionEnabled = true
                        }, 500)
                        showTimePicker()
                    }
                })
                it.setOnDeactivatedListener(object: EditableTextFormContainer.DeactivationListener {
                    override fun onDeactivate() {
                        it.stopEditing()
                        it.isFocusableInTouchMode = true
                    }
                })
            }

        return container
    }

    /**
     * Equal weights split the row evenly; this relies on the container already having LinearLayout
     * params.
     */
    private fun setComponentLayout(formTextFieldContainer: FormTextFieldContainer) {
        (formTextFieldContainer.layoutParams as LayoutParams).apply {
            weight = .5f
            leftMargin = 0
            rightMargin = 0
            topMargin = 0
        }
    }

    /**
     * Only CLEAR_INPUT is handled. It goes to the date half when present, otherwise to the time
     * half, and returns that half's result; every other property type returns false.
     */
    override fun applyProperty(property: FieldProperty): Boolean {
        var result = true
        when (property.type) {
            FieldProperty.Type.CLEAR_INPUT -> {
                (dateView ?: timeView)?.let {
                    result = it.applyProperty(property)
                }
            }

            else -> result = false
        }
        return result
    }

    private fun isViewValid(view: FormTextFieldContainer?): Boolean {
        // A half counts as valid when its value or its edit text is non-empty, or when it takes no
        // input; a missing half is invalid.
        return view?.let { formTextFieldContainer ->
            !formTextFieldContainer.getFieldValue().isNullOrEmpty()
                    || !formTextFieldContainer.editText?.text.isNullOrEmpty()
                    || !isInputEnabled(formTextFieldContainer)
        } ?: false
    }

    private fun isInputEnabled(view: FormTextFieldContainer?): Boolean {
        // Input counts as enabled for any status except DISABLED and VIEW_ONLY; a missing view or
        // status counts as disabled.
        return view?.let { formTextFieldContainer ->
            formTextFieldContainer.formContainer?.getStatus()?.let { status ->
                status != FormContainer.Status.DISABLED && status != FormContainer.Status.VIEW_ONLY
            }
        } ?: false
    }

    // endregion

    // region inner classes
    @SuppressLint("StaticFieldLeak")
    private inner class GardafenAPIRequest(var requestParams: HashMap<String, Any>) :
        AsyncTask<String, Void, JSONArray?>() {

        /**
         * Blocks user interaction and shows loading on the time half until onPostExecute undoes
         * both.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            ApiInstance.userInteractionEnabled = false
            timeView!!.startLoading()
        }

        /**
         * POSTs requestParams to the URL passed to execute, the field's action value. Only a
         * successful call whose body is a JSONArray yields slots; any other result gives null.
         */
        override fun doInBackground(vararg params: String): JSONArray? {
            val url = params[0]
            val result = ApiInstance.gardafenAPI.makeApiCall(
                GardafenAPI.HTTPMethod.POST,
                url,
                requestParams,
                false
            )

            if (result.first) { // Success
                (result.second as? JSONArray)?.let {
                    return it
                }
            }
            return null
        }

        /**
         * A non-empty slot list opens the spinner dialog directly; a null or empty result shows
         * the localised "no times available" error instead.
         */
        override fun onPostExecute(result: JSONArray?) {
            super.onPostExecute(result)
            ApiInstance.userInteractionEnabled = true
            timeView!!.stopLoading()

            val errorMsg =
                ApiInstance.activityHelper.getLocalizedString("There are no times available for this day. Please select another day.")
            result?.let {
                setTimeViewOptions(it)
                if (timesDisplayed!!.isEmpty()) {
                    activity.showError(errorMsg)
                } else {
                    showTimePicker()
                }
            } ?: run {
                activity.showError(errorMsg)
            }
        }
    }
}
