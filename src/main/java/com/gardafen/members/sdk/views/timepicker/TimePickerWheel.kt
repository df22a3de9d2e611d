package com.gardafen.members.sdk.views.timepicker

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.timepicker.TimePickerData
import com.gardafen.members.sdk.data.timepicker.TimePickerFormat
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.views.timepicker.adapters.DayTimeAdapter
import com.gardafen.members.sdk.views.timepicker.adapters.HoursAdapter
import com.gardafen.members.sdk.views.timepicker.adapters.MinutesAdapter
import com.gardafen.members.sdk.views.timepicker.base.BaseWheel
import com.gardafen.members.sdk.views.timepicker.base.BaseWheelAdapter
import com.gardafen.members.sdk.views.timepicker.base.OnValueChangeListener
import com.gardafen.ui.NumberUtils
import org.json.JSONObject

/**
 * A time wheel, consisting of an hours picker, minutes picker and day time picker (AM/PM)
 *
 * The day time picker sets min/max indexes of the hours picker according to the current
 * selected value.
 *
 * The hours picker limits the minutes picker according to the min/max time
 *
 * @property field The field edited by this wheel
 * @see DayTimeAdapter
 * @see MinutesAdapter
 * @see HoursAdapter
 */
@SuppressLint("ViewConstructor")
class TimePickerWheel(context: Context, private val field: Field) :
    LinearLayout(context), OnValueChangeListener, FieldValueHandler {
    override fun getField(): Field = field

    private val visibleItemsCount = 9

    private val dividerPaint = Paint(Color.BLACK)

    private val hoursAdapter = HoursAdapter()
    private val minutesAdapter = MinutesAdapter()
    private val amPmAdapter = DayTimeAdapter()

    private val textSize = 20

    /**
     * Time picker data of the field, passed through a registered JSON deserializer when available
     */
    private val timePickerData: TimePickerData? = run {
        // When the field data is not a JSONObject, timePickerData is null. No min, max or initial
        // time is applied, and the default time is shown.
        val data = Misc.fieldDataObject(field, TIME_PICKER_DATA)
        val json = if (data is JSONObject) {
            // If no deserializer is registered, the error is logged and the raw JSONObject is used
            // instead. The same fallback applies when deserialization returns null.
            val deserializer = runCatching {
                JsonDeserializableContainer.jsonDeserializableMap[JSONObject::class] as JsonDeserializable<*>?
                    ?: throw IllegalStateException(
                        "No [" + JsonDeserializable::class.simpleName + "] found for class " +
                            JSONObject::class + ". It should be added manually to " +
                            JsonDeserializableContainer::class.qualifiedName + ".jsonDeserializableMap"
                    )
            }.onFailure { Logger.TDLogE(JsonDeserializableContainer, it.message) }.getOrNull()
            (deserializer?.fromJsonOrNull(data) ?: data) as JSONObject
        } else {
            null
        }
        json?.let { TimePickerData.Factory.fromJson(it) }
    }

    private val maxTime: TimePickerFormat? = timePickerData?.maxTime
    private val minTime: TimePickerFormat? = timePickerData?.minTime
    private val initialValue: TimePickerFormat? = timePickerData?.initialValue
    /**
     * This one instance is reused. saveCurrentTime overwrites it from the wheels on every
     * getFieldValue call.
     */
    private val currentSelectedTime: TimePickerFormat = TimePickerFormat.defaultValue

    private val isThereMinTime = timePickerData?.isThereMinTime ?: false
    private val isThereMaxTime = timePickerData?.isThereMaxTime ?: false
    private val isSameDayTime = timePickerData?.isSameDayTime ?: false

    private var hourMinIndexAM = 0
    private var hourMinIndexPM = 0
    private var hourMaxIndexAM = 11
    private var hourMaxIndexPM = 11

    private val hoursPicker: BaseWheel
    private val minutesPicker: BaseWheel
    private val dayTimePicker: BaseWheel

    init {
        field.view = this

        gravity = Gravity.CENTER

        hoursPicker = BaseWheel(context)
        minutesPicker = BaseWheel(context)
        dayTimePicker = BaseWheel(context)

        // The order matters here. The wheels need their adapters and ranges before the hour limits
        // are computed, and the limits must exist before the initial value is applied and the
        // hours are narrowed to the selected day time.
        initializePickers()

        findHourAndDayTimeIndexes()

        setPickersToInitialValue(initialValue)

        adjustPickersByDayTime()

        // A LinearLayout skips onDraw by default, and this flag is needed for the divider lines to
        // be painted.
        setWillNotDraw(false)
    }

    /**
     * Initialize the pickers according to the defined parameters
     * @see setupPicker
     */
    private fun initializePickers() {
        // Each wheel is one third of the full screen height. For example, on a 1920 px tall screen
        // each wheel is 640 px tall.
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels
        val layoutHeight = screenHeight / 3

        // dpToPx is divided back by the density, so the margin amounts to about 25 in raw px.
        val hoursMinutesSeparationMargin = NumberUtils.dpToPx(25f) / Resources.getSystem().displayMetrics.density

        val params = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            layoutHeight
        ).apply {
            marginEnd = hoursMinutesSeparationMargin.toInt()
        }

        // Hours use indexes 0 to 11, which is twelve entries, and minutes use 0 to 59. Both of
        // these wheels wrap, while the AM/PM wheel holds only two entries and does not wrap.
        setupPicker(hoursPicker, hoursAdapter, params, visibleItemsCount, 0, 11, textSize, true)
        setupPicker(minutesPicker, minutesAdapter, params, visibleItemsCount, 0, 59, textSize, true)
        setupPicker(dayTimePicker, amPmAdapter, params, visibleItemsCount, 0, 1, textSize)
    }

    /**
     * Evaluate minimum or maximum time values and set pickers indexes to these values
     */
    private fun findHourAndDayTimeIndexes() {
        if (isThereMinTime && isThereMaxTime) {
            if (isSameDayTime) {
                // When min and max share a day time, only that half gets hour limits. The day time
                // wheel is pinned to it: AM sets maxIndex to 0, and PM sets minIndex to 1.
                when (minTime!!.dayTime) {
                    TimePickerFormat.DayTime.AM -> {
                        hourMinIndexAM = minTime.hourIndex
                        hourMaxIndexAM = maxTime!!.hourIndex
                        dayTimePicker.maxIndex = 0
                    }
                    TimePickerFormat.DayTime.PM -> {
                        hourMinIndexPM = minTime.hourIndex
                        hourMaxIndexPM = maxTime!!.hourIndex
                        dayTimePicker.minIndex = 1
                    }
                    else -> { }
                }
            } else {
                // When min and max fall in different halves of the day, the half holding minTime
                // runs from its hour index up to 10. The other half starts at -1 and ends at
                // maxTime's hour index.
                if (minTime!!.dayTime == TimePickerFormat.DayTime.AM) {
                    hourMinIndexAM = minTime.hourIndex
                    hourMaxIndexAM = 10
                    hourMinIndexPM = -1
                    hourMaxIndexPM = maxTime!!.hourIndex
                } else {
                    hourMinIndexPM = minTime.hourIndex
                    hourMaxIndexPM = 10
                    hourMinIndexAM = -1
                    hourMaxIndexAM = maxTime!!.hourIndex
                }
            }
        } else if (isThereMaxTime) {
            // With only a max time, the hours in its half start at index 0 and stop at its hour
            // index, and the day time wheel is pinned to that half.
            maxTime!!.run {
                if (dayTime == TimePickerFormat.DayTime.AM) {
                    hourMinIndexAM = 0
                    hourMaxIndexAM = hourIndex
                    dayTimePicker.maxIndex = 0
                } else if (dayTime == TimePickerFormat.DayTime.PM) {
                    hourMinIndexPM = 0
                    hourMaxIndexPM = hourIndex
                    dayTimePicker.minIndex = 1
                }
            }
        } else if (minTime?.dayTime == TimePickerFormat.DayTime.AM) {
            hourMinIndexAM = minTime!!.hourIndex
            hourMaxIndexAM = 10
            dayTimePicker.minIndex = 0
        } else if (minTime?.dayTime == TimePickerFormat.DayTime.PM) {
            hourMinIndexPM = minTime!!.hourIndex
            hourMaxIndexPM = 10
            dayTimePicker.minIndex = 1
        }
    }

    /**
     * Evaluates the current dayTime picker value, then adjust the pickers values
     */
    private fun onDayTimeValueChange (
        newVal: String
    ) {
        saveCurrentTime()
        when (newVal) {
            TimePickerFormat.DayTime.AM.name -> {
                setHoursIndexes(hourMinIndexAM, hourMaxIndexAM)
            }
            TimePickerFormat.DayTime.PM.name -> {
                setHoursIndexes(hourMinIndexPM, hourMaxIndexPM)
            }
        }

        wrapSelectorWheel(hoursPicker)

        setPickerToCurrentTime()
        adjustBetweenMinMaxByHour(hoursPicker.currentValue)
    }

    /**
     * Blocks the wheel from being wrapped when its range is small compared to the
     * visible items count
     */
    private fun wrapSelectorWheel(wheel: BaseWheel) {
        // With nine visible items the threshold is 9/3 = 3, so a range spanning three steps or
        // fewer is not wrapped. For example, indexes 8 to 11 stay unwrapped.
        if (wheel.maxIndex - wheel.minIndex <= visibleItemsCount/3) {
            if (wheel.isSelectorWheelWrapped)
                wheel.wrapSelectorWheel = false
        } else if (!wheel.isSelectorWheelWrapped) {
            wheel.wrapSelectorWheel = true
        }
    }

    /**
     * Refresh the timeFormat current time according to the current selected values
     * @see TimePickerFormat.setCurrentTimeValues
     */
    private fun saveCurrentTime() {
        currentSelectedTime.setCurrentTimeValues(
            hoursPicker.currentValue,
            minutesPicker.currentValue,
            dayTimePicker.currentValue
        )
    }

    /**
     * Get selected time and set it as current value of the hours picker
     * @see TimePickerFormat.hourIndex
     */
    private fun setPickerToCurrentTime() {
        if (hoursPicker.maxIndex - hoursPicker.minIndex <= (visibleItemsCount/3)) {
            when(currentSelectedTime.hourIndex) {
                9, 10, 11 -> {
                    // When the hour range is narrow, hour indexes 9 to 11 are shifted down by two
                    // before being passed as the value.
                    val invalidValue = currentSelectedTime.hourIndex - 2
                    hoursPicker.setValue(invalidValue.toString())
                }
                else -> hoursPicker.setValue(currentSelectedTime.hours)
            }

        }
        // Current values appear to be one-based while indexes are zero-based, so a value minus one
        // equals minIndex when the hour sits on the lowest allowed row; only then are the minutes
        // left limited.
        if (hoursPicker.currentValue.toInt() - 1 != hoursPicker.minIndex)
            setMinutesIndexes(0, 59)
    }

    /**
     * Receives the current selected value of dayTime picker and set the start of hours according to
     * this value (if %AM the picker will start with AM values, if %PM will start with PM values)
     */
    private fun adjustPickersByDayTime() {
        val dayTimeVal = dayTimePicker.currentValue

        if (dayTimeVal == TimePickerFormat.DayTime.AM.name) {
            setHoursIndexes(hourMinIndexAM, hourMaxIndexAM)
        } else if (dayTimeVal == TimePickerFormat.DayTime.PM.name) {
            setHoursIndexes(hourMinIndexPM, hourMaxIndexPM)
        }

        wrapSelectorWheel(hoursPicker)

        hoursPicker.notifyAdapterDataChanged()

        // The initial value is applied again here, because narrowing the hour range may have moved
        // the hour selection away from it.
        setPickersToInitialValue(initialValue)

        adjustMinutesPicker()
    }

    /**
     * Draw the divider lines above and below the selected row
     */
    override fun onDraw(canvas: Canvas?) {
        dividerPaint.strokeWidth = 1f
        // The lines bracket the middle row. With nine items, halfVisibleCount is 4, so the lines
        // sit at 4 and 5 item heights, with the top line raised by 5 px.
        var halfVisibleCount = visibleItemsCount / 2
        canvas?.drawLine(0f,
            hoursPicker.itemHeight*halfVisibleCount - 5f,
            width.toFloat(),
            hoursPicker.itemHeight*halfVisibleCount - 5f,
            dividerPaint)
        halfVisibleCount += 1
        canvas?.drawLine(0f,
            hoursPicker.itemHeight*halfVisibleCount.toFloat(),
            width.toFloat(),
            hoursPicker.itemHeight*halfVisibleCount.toFloat(),
            dividerPaint)
    }

    /**
     * Set the pickers values according to the given time
     *
     * @param format A TimePickerFormat object defining the desired time values
     */
    private fun setPickersToSelectedValue(format: TimePickerFormat) {

        hoursPicker.setValue(format.hours)
        minutesPicker.setValue(format.minutes)
        dayTimePicker.setValue(format.dayTime.name)

        // If the initial hour equals the min hour, the minutes start at the min minutes. The day
        // time is not checked at this point; adjustMinutesPicker checks it afterwards.
        if (hoursPicker.currentValue == minTime?.hours) {
            setMinutesIndexes(minTime!!.minutes.toInt(), 59)
        }
    }

    /**
     * Fired once a new value is selected on any of the pickers
     * @see hoursPicker
     * @see dayTimePicker
     *
     */
    override fun onValueChange(
        picker: BaseWheel,
        oldVal: String,
        newVal: String
    ) {
        when (picker) {
            hoursPicker -> {
                adjustBetweenMinMaxByHour(newVal)
            }
            minutesPicker -> { }
            dayTimePicker -> {
                onDayTimeValueChange(newVal)
            }
        }
    }

    /**
     * Limit the minutes picker when the selected hour matches the min or max time
     */
    private fun adjustBetweenMinMaxByHour(newVal: String) {
        if (minTime != null) {
            if (dayTimePicker.currentValue == minTime.dayTime.name) {
                if ((newVal.toInt()) == minTime.hours.toInt()) {
                    // This toggles the limit. If the minutes are already limited to the min
                    // minutes, selecting the same hour again resets them to 0 to 59.
                    if (minutesPicker.minIndex != minTime.minutes.toInt()) {
                        setMinutesIndexes(minTime.minutes.toInt(), 59)
                    } else {
                        setMinutesIndexes(0, 59)
                    }
                } else {
                    setMinutesIndexes(0, 59)
                }
            }
        }

        if (maxTime != null) {
            if (dayTimePicker.currentValue == maxTime.dayTime.name) {
                if ((newVal.toInt()) == maxTime.hours.toInt()) {
                    if (minutesPicker.maxIndex != maxTime.minutes.toInt()) {
                        setMinutesIndexes(0, maxTime.minutes.toInt())
                    } else if (newVal != minTime?.hours) {
                        setMinutesIndexes(0, 59)
                    }
                } else if (newVal != minTime?.hours){
                    setMinutesIndexes(0, 59)
                }
            }
        }

        adjustMinutesPicker()
    }

    /**
     * Set minimum and maximum index of the hours picker
     */
    private fun setHoursIndexes (min: Int, max: Int) {
        hoursPicker.minIndex = min
        hoursPicker.maxIndex = max
        // Current values appear to be one-based while indexes are zero-based, so subtracting one
        // turns the value into an index before the range check. For example, value "3" is index 2.
        val currentVal = hoursPicker.currentValue.toInt()-1

        // The previous value is kept only if it still falls inside the new range. Otherwise the
        // wheel keeps whatever position the adapter refresh leaves it on.
        val previousValue =
            if (min <= currentVal && currentVal <= max) hoursPicker.currentValue else null

        hoursPicker.notifyAdapterDataChanged()
        // The value is restored after notifyAdapterDataChanged, because the refresh comes first
        // and the selection would otherwise be set on stale data.
        previousValue?.apply { hoursPicker.setValue(this) }
    }

    /**
     * Set the minimum and maximum index of the minutes picker
     */
    private fun setMinutesIndexes (min: Int, max: Int) {
        minutesPicker.minIndex = min
        minutesPicker.maxIndex = max
        val currentVal = minutesPicker.currentValue.toInt()-1

        val previousValue =
            if (min <= currentVal && currentVal <= max) minutesPicker.currentValue else null

        wrapSelectorWheel(minutesPicker)
        minutesPicker.notifyAdapterDataChanged()
        previousValue?.apply { minutesPicker.setValue(this) }
    }

    /**
     * This adjust the current value of the minutes picker in case it was reached the limit
     * by scrolling - making it return to the minimum min/max index available for a current hour
     */
    private fun adjustMinutesPicker() {
        if (hoursPicker.currentValue == minTime?.hours && dayTimePicker.currentValue == minTime.dayTime.name) {
            setMinutesIndexes(minTime.minutes.toInt(), 59)
        } else if (hoursPicker.currentValue == maxTime?.hours && dayTimePicker.currentValue == maxTime.dayTime.name) {
            setMinutesIndexes(0, maxTime.minutes.toInt())
        } else if (minutesPicker.minIndex != 0 ||
            minutesPicker.maxIndex != 59) {
            val minutesCurrentValue = minutesPicker.currentValue
            setMinutesIndexes(0, 59)
            minutesPicker.setValue(minutesCurrentValue)
        }
    }

    /**
     * If empty field, set current time to default or given minimum or min time value to the
     * pickers. If there is an earlier selected time, set the pickers to this value
     */
    private fun setPickersToInitialValue(timeInitialValue: TimePickerFormat?) {
        if (timeInitialValue != null) {
            setPickersToSelectedValue(timeInitialValue)
        } else if (isThereMinTime) {
            setPickersToSelectedValue(minTime!!)
        } else {
            setPickersToSelectedValue(TimePickerFormat.defaultValue)
        }
    }

    /**
     * Configures the pickers, setting parameters and adding views
     * @see BaseWheel
     *
     */
    private fun setupPicker(
        wheelPicker: BaseWheel,
        adapter: BaseWheelAdapter,
        layoutParams: LayoutParams,
        wheelItemCount: Int,
        wheelMinIndex: Int = 0,
        wheelMaxIndex: Int = 1,
        itemTextSize: Int,
        isWrapped: Boolean = false
    ) {
        wheelPicker.run {
            setAdapter(adapter)
            this.layoutParams = layoutParams
            setWheelItemCount(wheelItemCount)
            minIndex = wheelMinIndex
            maxIndex = wheelMaxIndex
            setTextSize(itemTextSize)
            wrapSelectorWheel = isWrapped
            adapter.notifyDataSetChanged()
            setOnValueChangedListener(this@TimePickerWheel)
            this@TimePickerWheel.addView(this)
        }
    }

    /**
     * This returns the time currently shown on the wheels, formatted by getUTCFormat.
     * setFieldValue ignores any value written to it.
     */
    override fun getFieldValue(): String {
        saveCurrentTime()
        return currentSelectedTime.getUTCFormat()

    }

    override fun setFieldValue(value: Any?) {}

    override fun conditionalFieldAction() {}

    override fun getBottomMargin(): Int {
        return 0
    }

    override fun onConfigurationChanged() {}

    companion object {
        const val TIME_PICKER_DATA = "time_picker"
        const val TYPE = "timePicker"

        fun create(context: ActivityBase, root: ViewGroup, field: Field, position: Int): Boolean {
            val timePickerWheel = TimePickerWheel(context, field)

            val success = UIFactory.Helpers.addFieldWithParams(context, root, position, timePickerWheel, field)

            // Apply the field layout params if view is in a ConstraintLayout
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }

            return success
        }
    }

}
