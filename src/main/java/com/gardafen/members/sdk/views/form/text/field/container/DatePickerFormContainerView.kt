/*
 * Shows a form field as a tappable label holding a day and time, and opens a dialog of four
 * spinners (day, hour, minute, AM/PM) for choosing it. The init block reads the field's flags and
 * action data, builds the choice arrays and the time-slot helper, and then creates the label.
 * setInitialValue turns a stored raw date, or the current time plus the schedule delay, into
 * spinner indices. The selected-index fields are the shared state: refreshDateDisplayText reads
 * the live spinners once a dialog has been shown, and these indices otherwise, and it writes both
 * an unlocalized raw text and a localized label. Each spinner is handed dateWasSelected as its
 * callback, which snaps the choice to the closest slot the helper allows.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.compose.runtime.internal.StabilityInferred

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.timeslot.Day
import com.gardafen.members.sdk.utils.timeslot.Time
import com.gardafen.members.sdk.utils.timeslot.TimeConverter
import com.gardafen.members.sdk.utils.timeslot.TimeSlot
import com.gardafen.members.sdk.utils.timeslot.TimeSlotHelper
import com.gardafen.members.sdk.utils.timeslot.TimeSuffix
import com.gardafen.members.sdk.utils.timeslot.with
import com.gardafen.members.sdk.views.ObservableNumberPicker
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import com.gardafen.members.sdk.views.form.text.utils.DateTimeSpinnerUtils
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.form.text.utils.setUpAutomationHelpers
import com.gardafen.ui.NumberUtils

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * Built only from code, with a Field and an activity. controller may be null, but basicFieldValue,
 * the raw-date branch of setInitialValue and dialog dismissal all dereference it with !!, so those
 * paths need one.
 */
@SuppressLint("ViewConstructor")
@StabilityInferred(parameters = 0)
class DatePickerFormContainerView(
    tdField: Field,
    mainAct: ActivityBase,
    controller: BaseViewController?
) : BaseFormFieldContainerView(
    tdField, mainAct, controller
), DatePickerFormContainer {
    // Opens the picker dialog for date picker fields that are not view-only
    private val fieldClicker: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            Logger.TDLogD(this, "Field clicked " + tdField.name)
            // The picker opens only when params carry the date picker flag and lack the view-only
            // flag; locked fields are handled by disabling the label in setDatePicker.
            val isDatePicker = tdField?.params?.contains("TDFieldOptionDatePicker") == true
            val isViewOnly = tdField?.params?.contains("TDFieldOptionViewOnly") == true
            if (isDatePicker && !isViewOnly) {
                showDatePicker()
            }
        }
    }

    /**
     * Created in setDatePicker and added as this container's first child; it shows the localized
     * form of the value.
     */
    var datePickerTextView: FormTextLabelTextView? = null
        private set
    /**
     * Raw value to restore, taken from tdField.text at setup or from applyFieldValue. A blank
     * value means a default is derived, and the exact phrase "As soon as possible" keeps the ASAP
     * entry.
     */
    private var initialValue: String? = null
    /**
     * Unlocalized display text, such as "Tomorrow, 3:15 PM"; basicFieldValue converts this text,
     * not the label, back to raw format.
     */
    private var rawText = ""
    /**
     * Bounds of the schedulable hours in 24-hour terms, taken from action data or defaulting to 7
     * and 21.
     */
    private var minHour = 0
    private var maxHour = 0
    /**
     * Seconds between now and the earliest schedulable time; setTimeInterval keeps it in step with
     * timeSlotHelper.
     */
    private var timeInterval = 0f
    private var timeSlotHelper: TimeSlotHelper? = null
    private var hasNextAvailable = false
    var has24HoursFormat = false
        private set
    /**
     * Largest minute entry (45, or 40 in 24-hour mode); a rounded minute at or past it rolls over
     * to the next hour in setInitialValue.
     */
    private var maxMinutes = 0
    private var instructionString: String? = null

    /**
     * Offset for day indices: 1 when an ASAP entry sits before the Day values, 0 otherwise.
     */
    private val nextAvailableIndex: Int
        get() = if (hasNextAvailable) 1 else 0

    /**
     * Pickers of the most recently opened dialog. They are null until showDatePicker runs and stay
     * held after it closes, so later refreshes read their values.
     */
    private var daySpinner: ObservableNumberPicker? = null
    private var hourSpinner: ObservableNumberPicker? = null
    private var minuteSpinner: ObservableNumberPicker? = null
    private var amPmSpinner: ObservableNumberPicker? = null

    private var datePickerOkButton: TextView? = null
    private var datePickerTitle: TextView? = null

    /**
     * -1 means nothing is chosen yet, and refreshDateDisplayText then falls back to the first
     * entry of each choice array.
     */
    private var daySpinnerSelectedIndex = -1
    private var hourSpinnerSelectedIndex = -1
    private var minuteSpinnerSelectedIndex = -1
    private var amPmSpinnerSelectedIndex = -1

    /**
     * Returns the controller's zone ID, or null when there is no controller or the ID is blank.
     */
    val timeZone: String?
        get() {
            val timeZone = controller?.timeZone
            val isNotEmpty = !timeZone.isNullOrBlank()
            return if (isNotEmpty) timeZone else null
        }

    /**
     * Filled by setDatePickerOptions; index 0 of the hour, minute and AM/PM arrays is a blank
     * entry, and the label arrays are localized copies used by the spinners.
     */
    private var dayChoices = arrayOf<String>()
    private var hourChoices = arrayOf<String>()
    private var minuteChoices = arrayOf<String>()
    private var amPmChoices = arrayOf<String>()
    private var dayChoicesLabels = arrayOf<String>()
    private var amPmChoicesLabels = arrayOf<String>()

    val isPicker: Boolean
        get() = tdField.options.size > 0

    /**
     * Holds 12 or 24, set together with the hour choices; setInitialValue compares it against a
     * local of the same name that holds an hour.
     */
    private var hourFormat = 0

    override val statusContainer: ViewGroup
    override val leftIcon: ImageView
    /**
     * The text setter notifies this on every change, including the changes made by
     * refreshDateDisplayText.
     */
    override var itemChangedListener: DropDownFormContainer.ItemChangedListener? = null

    /**
     * setDatePicker runs before the icon and status container are added, so the label becomes the
     * first child.
     */
    init {
        statusContainer = FormContainerViewsFactory.createStatusContainer(context, resources)
        leftIcon = FormContainerViewsFactory.createLeftIcon(context)
        setDatePicker()

        addView(leftIcon)
        statusContainer.addView(lockedIcon)
        addValidationIconsToContainer(statusContainer)
        addView(statusContainer)

        checkAndSetViewOnlyState()
        makeInitialAsyncValidation()
        setUpAutomationHelpers(tdField)
    }

    override var text: String
        get() = rawText
        set(value) {
            // Raw text and label are updated together. refreshDateDisplayText then overwrites the
            // label with a localized version.
            rawText = value
            datePickerTextView?.text = value
            itemChangedListener?.onItemChanged()
        }

    override fun applyFieldValue(initialValue: String?) {
        this.initialValue = initialValue
        setInitialValue()
    }

    /**
     * Converts the unlocalized display text back to raw form in the controller's zone, which
     * requires a non-null controller.
     */
    override fun basicFieldValue(): String? =
        Misc.rawFormatFromReadableFormat(text, controller!!.timeZone, has24HoursFormat)

    override fun setTextSize() {
        // The dialog views are null until showDatePicker has run, so each call is guarded.
        datePickerOkButton?.let { TDFont.setFont(it, TDFonts.mediumFont()) }
        datePickerTitle?.let { TDFont.setFont(it, TDFonts.lightFont()) }
        daySpinner?.onConfigurationChanged()
        hourSpinner?.onConfigurationChanged()
        minuteSpinner?.onConfigurationChanged()
        amPmSpinner?.onConfigurationChanged()
    }

    override fun setContainerFocusableInTouchMode(focusableInTouchMode: Boolean) {
        datePickerTextView?.isFocusableInTouchMode = focusableInTouchMode
    }

    override fun setContainerFocusable(focusable: Boolean) {
        datePickerTextView?.isFocusable = focusable
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        datePickerTextView?.isEnabled = enabled
    }

    /**
     * Handles three cases. A blank value picks the earliest allowed time, or ASAP when that entry
     * exists. A raw date is mapped to indices. "As soon as possible" only refreshes with the
     * current indices.
     */
    override fun setInitialValue() {
        if (initialValue.isNullOrBlank()) {
            if (hasNextAvailable) {
                refreshDateDisplayText()
            } else {
                val currentDT = DateTime(System.currentTimeMillis())
                // Now plus the delay, in the controller's zone; for example, 20:30 with 3600 s
                // gives 21:30.
                val allowedDT = getAllowedDateTime(currentDT)
                // A delay that crosses midnight puts the allowed time on tomorrow.
                if (allowedDT.dayOfYear != allowedDT.minusSeconds(timeInterval.toInt()).dayOfYear) {
                    dayChoices.indexOf("Tomorrow").also { daySpinnerSelectedIndex = it }
                }
                // An hour before minHour is clamped to minHour:00, so 05:40 with minHour 7 becomes
                // 7:00; late hours pass through to the max-hour check.
                val time = getTime(allowedDT.hourOfDay, allowedDT.minuteOfHour)
                val hour = time[0]
                var minutes = time[1]
                val ampmString = getAMPMString(hour)
                // This local hourFormat is the display hour (1–12, or 0–23 in 24-hour mode) and
                // shadows the 12/24 field used below.
                val hourFormat = setHourFormat(hour)
                var hourIndex = hourChoices.indexOf(hourFormat)
                val ampmIndex = getAMPMindex(ampmString)
                // Index 0 is the blank entry, so 0 minutes gives index 1 ("00"), and up to one
                // step of minutes gives index 2. The step is 20 in 24-hour mode and 15 otherwise,
                // matching the minute choices.
                var minIndex = Math.ceil(minutes / (if (has24HoursFormat) 20.0 else 15.0)).toInt() + 1     // round up to the nearest interval
                var ampmSelIndex = ampmIndex

                // Finds maxHour's place on the spinners; the default 21 in 12-hour mode is "9" at
                // index 9, with PM.
                val maxAmPmString = getAMPMString(maxHour)
                val maxHourFortmat = setHourFormat(maxHour)
                val maxHourIndex = hourChoices.indexOf(maxHourFortmat)
                val maxAmPmIndex = getAMPMindex(maxAmPmString)

                // Moves to tomorrow's first hour when the time is past the available schedule hours
                if (maxAmPmIndex == ampmIndex && hourFormat != this.hourFormat && (hourIndex == maxHourIndex && minutes != 0 || maxHourIndex < hourIndex)) {
                        // Example in 12-hour mode with the defaults: 22:10 is PM at hour index 10,
                        // past 9, so the choice becomes Tomorrow, 7, AM, "00". In 12-hour mode a
                        // display hour of 12 never takes this path.
                        val minAmPmString = getAMPMString(minHour)
                        val minHourFormat = setHourFormat(minHour)
                        dayChoices.indexOf("Tomorrow").also { daySpinnerSelectedIndex = it }
                        hourIndex = hourChoices.indexOf(minHourFormat)
                        ampmSelIndex = getAMPMindex(minAmPmString)
                        minutes = resetMinutes()
                        minIndex = resetMinutes()
                }

                // Minutes past the last slot move to the next hour. For example, 10:50 in 12-hour
                // mode rounds up past the last entry, so it becomes 11:00.
                if (minutes >= maxMinutes) {
                    hourIndex += 1
                    minIndex = resetMinutes()
                    // Stepping past the last hour entry wraps to "1"; this happens from "12" in
                    // 12-hour mode and from "00" in 24-hour mode.
                    if(hourIndex == hourChoices.count()){
                        hourIndex = hourChoices.indexOf(1.toString())
                    }
                    // Applies from the hour just before 12 or 24. For example, in 24-hour mode
                    // 23:50 moves to index 24 ("00"), and because the suffix is blank the day
                    // becomes Tomorrow with AM/PM index 0, the only entry.
                    if (hourFormat == this.hourFormat - 1) {
                        if (ampmString == "AM") {
                            ampmSelIndex = 1
                        } else {
                            dayChoices.indexOf("Tomorrow").also { daySpinnerSelectedIndex = it }
                            ampmSelIndex = 0
                        }
                    }
                }

                hourSpinnerSelectedIndex = hourIndex
                minuteSpinnerSelectedIndex = minIndex
                amPmSpinnerSelectedIndex = ampmSelIndex
                refreshDateDisplayText()
            }
        } else if (initialValue != "As soon as possible") {
            // Initial values are in raw format
            try {
                // Parse or lookup failures are swallowed below and leave earlier indices in place;
                // an unknown zone ID falls back to the device default.
                val date = Misc.dateFromRawFormat(this.initialValue)
                val zoneId: String = controller!!.timeZone
                val tz = try { DateTimeZone.forID(zoneId) } catch(e: Exception) { DateTimeZone.getDefault() }
                val initialDate = date.withZone(tz)
                val currentDate = DateTime(System.currentTimeMillis())
                // Day offset from today plus the ASAP shift; for example, tomorrow with ASAP
                // enabled gives 1 + 1 = 2.
                daySpinnerSelectedIndex = initialDate.dayOfYear - currentDate.dayOfYear + nextAvailableIndex
                minuteSpinnerSelectedIndex = minuteChoices.indexOfFirst { it == "00" }
                if (initialDate.minuteOfHour != 0) {
                    // Matches by number, so a minute missing from the choices, such as 10, yields
                    // -1, and the display then falls back to the first entry.
                    minuteSpinnerSelectedIndex = minuteChoices.indexOf(initialDate.minuteOfHour)
                }
                // The hour goes from its 24-hour value to a display hour and then to an index; for
                // example, 15 in 12-hour mode becomes 3, at index 3, with PM.
                hourSpinnerSelectedIndex = initialDate.hourOfDay
                val ampmString = getAMPMString(hourSpinnerSelectedIndex)
                hourSpinnerSelectedIndex = setHourFormat(hourSpinnerSelectedIndex)
                hourSpinnerSelectedIndex = hourChoices.indexOf(hourSpinnerSelectedIndex)
                amPmSpinnerSelectedIndex = amPmChoices.indexOfFirst { ampmString == it }
            } catch (e: Exception) {}

            refreshDateDisplayText()
        }
        else {
            refreshDateDisplayText()
        }
    }

    override fun setTimeInterval(timeInterval: Float) {
        this.timeInterval = timeInterval
        timeSlotHelper?.delayFromNowInSec = timeInterval
    }

    /**
     * Builds a new dialog on each call and rebinds the four spinner fields to its pickers,
     * starting from the stored indices. The OK button only dismisses; the label is updated through
     * the dateWasSelected callback given to each spinner.
     */
    fun showDatePicker() {
        val handler = Handler(Looper.getMainLooper())
        val dialog = Dialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
        dialog.setContentView(R.layout.gardafen_time_picker)

        dialog.setOnShowListener {
            // The delay lets the title take accessibility focus after the dialog has appeared.
            handler.postDelayed({
                val title = dialog.findViewById<View>(R.id.datepicker_title)
                title.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }, 500)
        }

        dialog.setOnDismissListener {
            handler.postDelayed({
                // Returns accessibility focus to the form; this requires a non-null controller.
                controller!!.focusBestAccessibilityView()
            }, 500)

        }

        dialog.show()

        datePickerOkButton = dialog.findViewById<TextView>(R.id.dialog_ok)?.apply {
            setOnClickListener {
                dialog.dismiss()
            }

            // Nested in the OK button's apply block, so the title text is set only when that
            // button is found.
            datePickerTitle = dialog.findViewById<TextView>(R.id.datepicker_title)?.apply {
                this.text = instructionString
            }
        }

        daySpinner = DateTimeSpinnerUtils.setUpDaySpinner(dialog.findViewById<ObservableNumberPicker>(R.id.datepicker_day), dayChoices, dayChoicesLabels, daySpinnerSelectedIndex, -1710619, ::dateWasSelected)
        hourSpinner = DateTimeSpinnerUtils.setUpHourSpinner(dialog.findViewById<ObservableNumberPicker>(R.id.datepicker_hour), hourChoices, hourSpinnerSelectedIndex, -1710619, ::dateWasSelected)
        minuteSpinner = DateTimeSpinnerUtils.setUpMinuteSpinner(dialog.findViewById<ObservableNumberPicker>(R.id.datepicker_minute), minuteChoices, minuteSpinnerSelectedIndex, -1710619, ::dateWasSelected)
        amPmSpinner = DateTimeSpinnerUtils.setUpAmPmSpinner(dialog.findViewById<ObservableNumberPicker>(R.id.datepicker_amPm), amPmChoices, amPmChoicesLabels, amPmSpinnerSelectedIndex, -1710619, ::dateWasSelected)
    }

    /**
     * Reads flags and schedule settings, builds the choice arrays and slot helper, then creates
     * and adds the label. It must run before any refresh, because refreshDateDisplayText calls
     * first() on the choice arrays.
     */
    private fun setDatePicker() {
        hasNextAvailable = tdField?.params?.contains("TDFieldOptionNextAvailable") == true
        has24HoursFormat = tdField?.params?.contains("TDFieldOption24HoursFormat") == true

        if (tdField.action != null && tdField.action.data != null) {
            minHour = tdField.action.data.optInt("minHour")
            maxHour = tdField.action.data.optInt("maxHour")
            // Used as seconds by plusSeconds, like the 3600 default.
            timeInterval = tdField.action.data.optInt("schedule_delay").toFloat()
            this.instructionString = tdField.action.data.optString("instruction_text")
        } else {
            minHour = 7
            maxHour = 21
            timeInterval = 3600f
            instructionString = if (hasNextAvailable) StringUtils.localizedOrEmpty("ASAP visits are 24/7.") + " " else ""
            instructionString += StringUtils.localizedOrEmpty("Scheduled visits are available between 7AM and 9PM, today or tomorrow, but no earlier than 1 hour from now.")
        }

        // The slot step matches the minute choices: 20 in 24-hour mode, 15 otherwise.
        timeSlotHelper = TimeSlotHelper(minHour, maxHour, controller?.timeZone,
            if (has24HoursFormat) 20 else 15, timeInterval)

        Logger.TDLogI(this, "FormDatePicker, minHour: $minHour, maxHour: $maxHour, timeInterval: $timeInterval")

        // A non-empty stored value becomes the initial value; applyFieldValue can replace it
        // later.
        if (tdField.text.isNotEmpty()) {
            this.initialValue = tdField.text
        }

        datePickerTextView = FormTextLabelTextView(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Locked and view-only fields get a disabled label.
            val disabled = tdField?.params?.contains("TDFieldOptionLocked") == true || tdField?.params?.contains(
                "TDFieldOptionViewOnly"
            ) == true
            isEnabled = !disabled

            setDatePickerOptions()
            // The choices must exist first. With all indices at -1 this shows ASAP, or the first
            // day with a blank time.
            refreshDateDisplayText()

            setPadding(NumberUtils.dpToPx(12), 0, 0, 0)
            setOnClickListener(fieldClicker)
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            addView(this)
            // addView resolves to the container, since a TextView has none; the container is then
            // marked as labeling the new view's id.
            this@DatePickerFormContainerView.labelFor = id
        }
    }

    @SuppressLint("SetTextI18n")
    private fun refreshDateDisplayText() {
        // Live spinner values take priority and are copied back into the stored indices, so the
        // next dialog opens at the same place.
        val currentDay = (daySpinner?.value ?: daySpinnerSelectedIndex).also { daySpinnerSelectedIndex = it }
        val currentHour = (hourSpinner?.value ?: hourSpinnerSelectedIndex).also { hourSpinnerSelectedIndex = it }
        val currentMinute = (minuteSpinner?.value ?: minuteSpinnerSelectedIndex).also { minuteSpinnerSelectedIndex = it }
        val currentAmPm = (amPmSpinner?.value ?: amPmSpinnerSelectedIndex).also { amPmSpinnerSelectedIndex = it }
        // Out-of-range indices, including -1, fall back to the first entry.
        val selectedDay = if (currentDay in dayChoices.indices) dayChoices[currentDay] else dayChoices.first()
        val selectedHour = if (currentHour in hourChoices.indices) hourChoices[currentHour] else hourChoices.first()
        val selectedMinute = if (currentMinute in minuteChoices.indices) minuteChoices[currentMinute] else minuteChoices.first()
        val selectedAmPm = if (currentAmPm in amPmChoices.indices) amPmChoices[currentAmPm] else amPmChoices.first()

        // Index 0 is ASAP only when hasNextAvailable is set; the raw text then becomes the fixed
        // phrase setInitialValue recognizes.
        if (hasNextAvailable && selectedDay == dayChoices[0]) {
            text = "As soon as possible"
            datePickerTextView?.text = StringUtils.localizedOrEmpty("As soon as possible")
        } else {
            // Raw text stays unlocalized for basicFieldValue, while the label shows the localized
            // day and suffix.
            text = "$selectedDay, $selectedHour:$selectedMinute $selectedAmPm"
            datePickerTextView?.text = "${StringUtils.localizedOrEmpty(selectedDay)}, $selectedHour:$selectedMinute ${StringUtils.localizedOrEmpty(selectedAmPm)}"
        }
    }

    private fun setDayChoices() {
        // One entry for each Day value, with "ASAP" prepended when enabled.
        dayChoices = Day.values().map { it.string }.toTypedArray()
        if (hasNextAvailable) dayChoices = arrayOf("ASAP") + dayChoices
        dayChoicesLabels = dayChoices.map { StringUtils.localizedOrEmpty(it) }.toTypedArray()
    }

    private fun setDatePickerOptions() {
        setDayChoices()
        setTimePickerOptions()
    }

    private fun setTimePickerOptions() {
        if (has24HoursFormat) {
            // In 24-hour mode the hours end with "00" for midnight, so each index equals the hour
            // for 1–23, and hour 0 is index 24.
            hourChoices = arrayOf(
                " ", "1", "2", "3", "4", "5", "6", "7", "8", "9",
                "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "00"
            )
            minuteChoices = arrayOf(" ", "00", "20", "40")
            amPmChoices = arrayOf(" ")
            amPmChoicesLabels = arrayOf(" ")
            hourFormat = 24
            maxMinutes = 40
        } else {
            hourChoices = arrayOf(" ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12")
            minuteChoices = arrayOf(" ", "00", "15", "30", "45")
            // The suffixes follow the blank entry; getAMPMindex places "AM" at 1 and anything else
            // at 2.
            amPmChoices = arrayOf<String>(" ") + TimeSuffix.values().map { it.string }.toTypedArray()
            amPmChoicesLabels = amPmChoices.map { StringUtils.localizedOrEmpty(it) }.toTypedArray()
            hourFormat = 12
            maxMinutes = 45
        }
    }

    private fun getAMPMString(hour: Int) = when {
        // Blank in 24-hour mode; otherwise PM from hour 12 on.
        has24HoursFormat -> " "
        hour >= 12 -> "PM"
        else -> "AM"
    }

    private fun getAMPMindex(str: String) = when {
        // Index into amPmChoices; 0 is the lone blank entry in 24-hour mode.
        has24HoursFormat -> 0
        str == "AM" -> 1
        else -> 2
    }

    private fun setHourFormat(hour: Int) = if (!has24HoursFormat) {
        setHour12HoursFormat(hour)
    } else hour

    /**
     * Index of "00", which is 1 in both modes.
     */
    private fun resetMinutes() = minuteChoices.indexOfFirst { it == "00" }

    private fun setHour12HoursFormat(hour: Int): Int {
        // Maps 0 to 12, 13 to 1 and 12 to 12.
        val h = hour % 12
        return if (h != 0) h else 12
    }

    private fun getTime(hour: Int, minute: Int): IntArray {
        var outHour = hour
        var outMinute = minute

        val isTooEarly = outHour < minHour
        if (isTooEarly) {
            outHour = minHour
            outMinute = 0
        }

        return intArrayOf(outHour, outMinute)
    }

    private fun getAllowedDateTime(currentDT: DateTime): DateTime {
        // An invalid zone ID is ignored, and the time stays in its original zone.
        return with(controller?.timeZone) {
            var dt = currentDT
            if (this != null) {
                try {
                    val tz = DateTimeZone.forID(this)
                    if (tz != null) {
                        dt = dt.withZone(tz)
                    }
                }
                catch (e: Exception) {}
            }

            dt.plusSeconds(timeInterval.toInt())
        }
    }

    /**
     * Snaps the current spinner choice to the closest slot the helper allows and moves the
     * spinners there. Does nothing until all four spinners exist.
     */
    internal fun dateWasSelected() {
        val daySpinner = daySpinner ?: return
        val hourSpinner = hourSpinner ?: return
        val minuteSpinner = minuteSpinner ?: return
        val amPmSpinner = amPmSpinner ?: return

        val newTimeSlot = findClosesToSelectedSlot()

        val newDayIndex: Int
        val newMinuteIndex: Int
        val newHourIndex: Int
        val newAmPmIndex: Int

        if (newTimeSlot != null) {
            val (day, time) = newTimeSlot
            newDayIndex = dayChoices.indexOf(day.string)
            newMinuteIndex = minuteChoices.indexOf(time.minute)
            newHourIndex = hourChoices.indexOf(setHourFormat(time.hour))
            newAmPmIndex = amPmChoices.indexOf(getAMPMString(time.hour))
        }
        else {
            // When no slot is found, every spinner goes to index 0: the ASAP entry for days when
            // enabled, and blank entries elsewhere.
            newDayIndex = 0
            newMinuteIndex = 0
            newHourIndex = 0
            newAmPmIndex = 0
        }

        setValueIfNeeded(daySpinner, newDayIndex)
        setValueIfNeeded(hourSpinner, newHourIndex)
        setValueIfNeeded(minuteSpinner, newMinuteIndex)
        setValueIfNeeded(amPmSpinner, newAmPmIndex)

        refreshDateDisplayText()
    }

    /**
     * Converts spinner positions into a TimeSlot; returns null when a spinner is missing or the
     * day or time can't be built.
     */
    private fun getCurrentlySelectedSlot(): TimeSlot? {
        val daySpinner = daySpinner ?: return null
        val hourSpinner = hourSpinner ?: return null
        val minuteSpinner = minuteSpinner ?: return null
        val amPmSpinner = amPmSpinner ?: return null

        val currentDayIndex = daySpinner.value
        // A blank index 0 counts as the first real entry, so a blank minute reads as "00". The day
        // is not coerced, so an ASAP entry reaches Day.fromStringOrNull.
        val currentHourIndex = hourSpinner.value.coerceAtLeast(1)
        val currentMinuteIndex = minuteSpinner.value.coerceAtLeast(1)
        val currentAmPmIndex = amPmSpinner.value.coerceAtLeast(1)
        
        val day = dayChoices[currentDayIndex].let { Day.fromStringOrNull(it) } ?: return null
        // "00" parses to 0, so midnight in 24-hour mode becomes Time(0, minute).
        val rawHour = hourChoices[currentHourIndex].toInt()
        val minute: Int = minuteChoices[currentMinuteIndex].toInt()
        val time = if (has24HoursFormat) {
            Time(rawHour, minute)
        }
        else {
            val amPmStr = amPmChoices[currentAmPmIndex]
            val amPm: TimeSuffix = TimeSuffix.fromString(amPmStr)
            TimeConverter.convert12toTime(rawHour, minute, amPm)
        } ?: return null

        return day with time
    }

    private fun findClosesToSelectedSlot(): TimeSlot? = getCurrentlySelectedSlot()?.let { timeSlotHelper?.findClosestAvailableSlot(it) }

    /**
     * Moves a spinner only when its position differs, which avoids redundant setPosition calls
     * while dateWasSelected runs.
     */
    private fun setValueIfNeeded(spinner: ObservableNumberPicker, newValue: Int) {
        if (spinner.value != newValue) {
            spinner.setPosition(newValue)
        }
    }

    /**
     * Matches entries by integer value, so "00" equals 0 and blank entries never match; returns -1
     * when none matches. This overload is chosen over the standard indexOf because its argument is
     * an Int.
     */
    private fun Array<String>.indexOf(value: Int): Int = indexOfFirst { it.toIntOrNull() == value }
}
