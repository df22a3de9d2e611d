/*
 * Builds a form field that lets the user pick a visit date on a month calendar and then a time
 * slot, all drawn inside one FrameLayout. Nothing is built in the constructor. loadCalendar
 * inflates the subclass layout, builds the subclass data model from the field's "field_data" JSON
 * in the target time zone, and wires the calendar so only dates the model accepts can be picked.
 * Validity checks are delegated to DefaultFieldValidationHandler. setErrorStatus turns the
 * picker's own state into coloured titles, a pulsing calendar frame and a visible error row. The
 * time grid and its title stay hidden until a subclass calls showTimePickerSlots and
 * updateTimeTitle.
 */
package com.gardafen.members.sdk.views.calendar

import android.annotation.SuppressLint
import android.graphics.Color
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.squareup.timessquare.CalendarPickerView
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.calendar.CalendarDataModel
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.AnimationViewStateListDrawable
import com.gardafen.members.sdk.utils.CalendarUtils
import com.gardafen.members.sdk.utils.DefaultFieldValidationHandler
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.IFieldValidationHandler
import com.gardafen.members.sdk.utils.GardafenViewUtils
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.extensions.TextViewUtils
import com.gardafen.members.sdk.utils.extensions.ViewUtils
import com.gardafen.members.sdk.views.TDCalendarPicker
import com.gardafen.ui.NumberUtils
import org.json.JSONObject
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Subclasses supply the layout and the data model type, and they decide when the time slots are
 * shown. loadCalendar must run before any of the date logic, because the model is only created
 * there.
 */
abstract class CalendarPickerBase<T : CalendarDataModel>(
    private val activityBase: ActivityBase,
    private val field: Field,
    baseViewController: IFieldControllerActions
) : FrameLayout(activityBase),
    FieldValueHandler,
    IFieldValidationHandler {

    /**
     * Called once from loadCalendar with the field's "field_data" object, and before the calendar
     * is set up, since the calendar's start and end dates and its date filter come from the
     * result.
     */
    protected abstract fun initDataModel(json: JSONObject, targetTimeZone: TimeZone): T
    protected abstract fun getLayout(): Int

    /**
     * Assigned only in loadCalendar; reading it earlier throws, and the calendar's date filter
     * reads it on every check.
     */
    protected lateinit var calendarDataModel: T

    protected var calendarPickerView: TDCalendarPicker? = null
    private var txtMonthTitle: TextView? = null
    private var txtTimeTitle: TextView? = null
    private var flCalendarView: FrameLayout? = null
    protected var timeSelectionGrid: SelectionGrid? = null
    private var llErrorContainer: LinearLayout? = null
    private var txtError: TextView? = null

    private var errorStatus: Boolean = false
    override fun isErrorStatus(): Boolean = errorStatus
    /**
     * The activity-level error is hidden only when clearing, never set here. A transition starts
     * only when errors are switched on, so the error row's appearance is animated but its removal
     * happens at once.
     */
    override fun setErrorStatus(isErrorStatus: Boolean) {
        errorStatus = isErrorStatus

        if (!errorStatus) activityBase.hideError()
        val monthError = shouldShowMonthError(errorStatus)
        txtMonthTitle?.run {
            setTextColor(if (monthError) 0xFFC9311A.toInt() else 0xFF565757.toInt())
        }
        flCalendarView?.run {
            ViewUtils.setPulseErrorState(this, monthError)
        }
        val timeError = shouldShowTimeError(errorStatus)
        txtTimeTitle?.run {
            setTextColor(if (timeError) 0xFFC9311A.toInt() else 0xFF565757.toInt())
        }
        timeSelectionGrid?.setErrorStatus(timeError)

        if (isErrorStatus) {
            beginDelayedTransitionForParent()
        }
        llErrorContainer?.visibility = if (errorStatus) View.VISIBLE else View.GONE
    }

    /**
     * The month is flagged when errors are shown and no date is picked; subclasses can widen or
     * narrow this.
     */
    protected open fun shouldShowMonthError(showErrors: Boolean): Boolean =
        showErrors && calendarPickerView?.selectedDate == null

    /**
     * The comparison with false means a missing grid never counts as a time error, while a grid
     * without a selection does.
     */
    protected open fun shouldShowTimeError(showErrors: Boolean): Boolean =
        showErrors && timeSelectionGrid?.isTimeSelected() == false

    override fun onConfigurationChanged() {}

    /**
     * Created during construction from the same field, so isValid and getFieldErrorMessage work
     * even before loadCalendar.
     */
    private val validationHandler: IFieldValidationHandler = DefaultFieldValidationHandler(field)

    @SuppressLint("SetTextI18n")
    fun loadCalendar(activityBase: ActivityBase) {
        field.view = this
        LayoutInflater.from(activityBase)
            .inflate(getLayout(), this)
        // The cast requires "field_data" to hold a JSONObject, and targetTimeZone is already set
        // by the property initializer at this point.
        calendarDataModel = initDataModel(field.data["field_data"] as JSONObject, targetTimeZone)

        txtMonthTitle = findViewById<TextView>(R.id.txt_month_title)?.apply {
            text = StringUtils.localized("Visit date*")
            setTextColor(0xFF565757.toInt())
            TextViewUtils.setTypography(this, Typography.Input.STRONG)
        }

        flCalendarView = findViewById<FrameLayout>(R.id.fl_calendar_view).apply {
            val paddingValue = NumberUtils.dpToPx(16)
            setPadding(paddingValue, paddingValue, paddingValue, paddingValue)
            background = createBackground()
        }

        val previousButton = findViewById<ImageView>(R.id.calendar_previous_button)
        val nextButton = findViewById<ImageView>(R.id.calendar_next_button)
        calendarPickerView = findViewById<TDCalendarPicker>(R.id.calendar_view)?.apply {
            setBackgroundColor(Color.TRANSPARENT)
            // Routes each date the calendar asks about to the data model, so selectability rules
            // live in the model only.
            setDateSelectableFilter(object : CalendarPickerView.DateSelectableFilter {
                override fun isDateSelectable(it: Date): Boolean =
                    calendarDataModel.isDateSelectable(it)
            })
            // The visible range runs from the model's start date to its end date, expressed in the
            // target time zone.
            init(
                activityBase, field, calendarDataModel.startDate.time, calendarDataModel.endDate.time,
                targetTimeZone
            )
            // Month navigation is wired only when both arrow views exist in the layout.
            if (previousButton != null && nextButton != null) {
                setupButtons(previousButton, nextButton)
            }

            val dividerHeightPx = NumberUtils.dpToPx(125)
            dividerHeight = dividerHeightPx
            // Scrolls the calendar list back to its first month.
            setSelection(0)
        }

        txtTimeTitle = findViewById<TextView>(R.id.txt_time_title)?.apply {
            visibility = View.GONE
            setTextColor(0xFF565757.toInt())
            TextViewUtils.setTypography(this, Typography.Input.STRONG)
        }
        // The grid starts hidden and becomes visible only through showTimePickerSlots.
        timeSelectionGrid = findViewById<SelectionGrid>(R.id.time_slot_grid)?.apply {
            visibility = View.GONE
            val horizontalMargin = NumberUtils.dpToPx(16)
            setMargins(horizontalMargin, NumberUtils.dpToPx(12))
        }

        llErrorContainer = findViewById(R.id.ll_error)
        findViewById<ImageView>(R.id.iv_error)?.run {
            setColorFilter(0xFFC9311A.toInt())
        }
        txtError = findViewById<TextView>(R.id.txt_error)?.apply {
            setTextColor(0xFF181918.toInt())
            TextViewUtils.setTypography(this, Typography.Input.DEFAULT)
        }
    }

    /**
     * The calendar height is recomputed only when this view's bounds change, not on every layout
     * pass.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (changed) {
            findViewById<TDCalendarPicker>(R.id.calendar_view)
                .setDatePickerHeightToLargestPossibleChild()
        }
    }

    override fun conditionalFieldAction() {
        // Not used/implemented at the moment
    }

    override fun getField(): Field = field

    override fun getBottomMargin() = 0

    override fun setErrorMessage(message: String?) {
        txtError?.text = message
    }

    override fun getFieldErrorMessage(): String? {
        return validationHandler.getFieldErrorMessage()
    }

    override fun isValid(): Boolean {
        return validationHandler.isValid()
    }

    protected open fun getErrorTitle(): String? {
        return StringUtils.localized("Visit date")
    }

    fun showTimePickerSlots() {
        // This does not show the time title, which becomes visible in updateTimeTitle once a date
        // is known.
        beginDelayedTransitionForParent()
        timeSelectionGrid?.visibility = View.VISIBLE
    }

    fun hideTimePickerSlots() {
        beginDelayedTransitionForParent()
        // Clearing the selection means a time chosen for an earlier date cannot survive after the
        // slots are hidden.
        timeSelectionGrid?.clearSelectedItem()
        txtTimeTitle?.visibility = View.GONE
        timeSelectionGrid?.visibility = View.GONE
    }

    @SuppressLint("SetTextI18n")
    fun updateTimeTitle(date: Date) {
        txtTimeTitle?.run {
            visibility = View.VISIBLE
            text = StringUtils.localized(
                "Visit times for %s*",
                dayFormat.format(date)
            )
        }
    }

    /**
     * When no scene root can be found, the view changes still happen but without animation.
     */
    protected open fun beginDelayedTransitionForParent() {
        sceneRootForTransition?.run {
            TransitionManager.beginDelayedTransition(this)
        }
    }

    /**
     * The default and error states differ only in their stroke colour, so switching between them
     * changes just the frame's outline.
     */
    private fun createBackground(): AnimationViewStateListDrawable {
        val normalState = AnimationViewStateListDrawable.ViewState(
            backgroundColor = Color.WHITE, strokeColor = 0xFF919393.toInt(),
            strokeWidth = NumberUtils.dpToPx(1f), cornerRadius = NumberUtils.dpToPx(8f)
        )
        return AnimationViewStateListDrawable().apply {
            addColorState(AnimationViewStateListDrawable.State.DEFAULT, normalState)
            addColorState(
                AnimationViewStateListDrawable.State.ERROR,
                normalState.copy(strokeColor = 0xFFC9311A.toInt())
            )
        }
    }

    // Prefers the screen's items container, falling back to the direct parent.
    protected val sceneRootForTransition: ViewGroup? by lazy {
        val found = GardafenViewUtils.findParentViewGroupWithId(
            this,
            R.id.gardafen_screen_items_container
        )
        // The result is cached on first access, so a lookup made before this view has a parent
        // stays null for good.
        return@lazy if (found == null) parent as? ViewGroup else found
    }

    /**
     * Read through the controller passed to the constructor; it sets the zone for the data model,
     * the calendar and the day format.
     */
    protected val targetTimeZone: TimeZone =
        CalendarUtils.getTimeZone(baseViewController)
    /**
     * Must stay declared after targetTimeZone, because initializers run in order; above it, the
     * zone would still be null when assigned here.
     */
    private val dayFormat: DateFormat =
        DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).apply {
            timeZone = targetTimeZone
        }
}
