/*
 * Shows a date field as a text input plus a calendar icon inside a status container, building on
 * the shared text-container behaviour. Property initialisers create the views in declaration
 * order. The init block then adds them to the layout and applies the view-only state, the initial
 * async validation and the automation helpers. Status changes drive the focused, default and
 * disabled appearance. The selected date, when set, is formatted by basicFieldValue independently
 * of the raw text.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.FormTextFieldEditText
import com.gardafen.members.sdk.views.form.text.FormTextFieldContainerEditText
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.form.text.utils.setUpAutomationHelpers

import java.util.Date

import org.joda.time.format.DateTimeFormat

/**
 * A form field container view for date field
 */
class CalendarPickerFormContainerView

/**
 * Initialises a new instance.
 *
 * @param mainAct the parent activity for the container.
 * @param controller the controller for this container's view.
 * @param tdField the data source for this container.
 */
(

    mainAct: ActivityBase,
    private val host: FormTextFieldContainer,
    controller: BaseViewController?,
    tdField: Field,
) :
    BaseTextFormFieldFormContainer(tdField, mainAct, controller), CalendarPickerFormContainer {
    /*
    * Variables
    */

    override var editTextActionListener: EditableTextFormContainer.EditTextActionListener? = null
    //UI-Elements
    override val statusContainer: ViewGroup = FormContainerViewsFactory.createStatusContainer(
        mainAct,
        this.resources
    )
    // Created after statusContainer and before the calendar icon. createEditTextView can read host
    // because Kotlin assigns constructor properties before property initialisers run.
    override val textInputView: FormTextFieldEditText = createEditTextView()
    private val calenderIcon: ImageView = createCalendarView()

    override val leftIcon: ImageView = FormContainerViewsFactory.createLeftIcon(context)
    // With no close button, the base class's null-safe close-button visibility updates have no
    // effect on this view.
    override val closeButton: View? = null

    override var itemChangedListener: DropDownFormContainer.ItemChangedListener? = null
    override var onDeactivatedListener: EditableTextFormContainer.DeactivationListener? = null

    override var selectedDate: Date? = null

    // The calendar icon and the locked icon go into the status container, and the container is
    // added only after the validation icons are attached to it.
    init {

        //Adding the different field view-views
        addView(textInputView)
        addView(leftIcon)
        statusContainer.addView(calenderIcon)
        statusContainer.addView(this.lockedIcon)
        addValidationIconsToContainer(statusContainer)
        addView(statusContainer)

        checkAndSetViewOnlyState()
        makeInitialAsyncValidation()
        setUpAutomationHelpers(tdField)
    }

    /*
    Getter and Setter
     */

    override var text: String
        get() {
        return textInputView.text.toString()
    }

        set(value) {
        // Every assignment, including from applyFieldValue, notifies itemChangedListener after the
        // EditText is updated.
        textInputView.setText(value)
        this.itemChangedListener?.onItemChanged()
    }

    override fun applyFieldValue(value: String?) {
        // A null value leaves the current text as it is rather than clearing it.
        if (value != null) {
            text = value
        }
    }

    override fun basicFieldValue(): String? {
        // Returns the abbreviated weekday from the EEE pattern, a space, then Joda-Time's
        // locale-dependent medium date. In an English locale a Tuesday starts with "Tue ". Without
        // a selectedDate the result is null.
        selectedDate?.let {
            it.time.let { it1 ->
                return DateTimeFormat.forPattern("EEE")
                    .print(it1) +
                        " " + DateTimeFormat.mediumDate().print(
                    it1
                )
            }
        }
        return null
    }


    /*
    Implemented - Functions
     */

    override fun onFocusedState() {
        host.titleView?.setTextColor(0xFF565757.toInt())
        host.beginDelayedTransitionForParent()
        host.hideErrorView()
        val calendarPicker: Boolean = tdField?.params?.contains("TDFieldOptionCalendarPicker") ?: false
        val timePicker: Boolean = tdField?.params?.contains("TDFieldOptionTimePicker") ?: false
        // Plain text fields mark the keyboard as open. Calendar or time picker fields instead call
        // showCalendarIcon, which shows the icon only for the calendar option, and leave
        // keyboardOpen unchanged.
        if (!calendarPicker && !timePicker) {
            this.editTextActionListener?.onEditTextActivated()
            mainAct.keyboardOpen = true
            mainAct.hideError()
        } else {
            showCalendarIcon()
            this.editTextActionListener?.onEditTextActivated()
            mainAct.hideError()

        }
    }

    override fun onDefaultState() {
        //Simply clear the focus (refresh UI)
        textInputView.clearFocus()
    }

    // After the base disabled handling runs, the calendar icon is shown again for calendar picker
    // fields.
    override fun onDisabledState() {
        super.onDisabledState()
        showCalendarIcon()
    }

    override fun setContainerFocusableInTouchMode(focusable: Boolean) {
        textInputView.setFocusableInTouchMode(focusable)
    }

    override fun setContainerFocusable(focusable: Boolean) {
        textInputView.setFocusable(focusable)
    }

    // The container is enabled or disabled first, and the EditText then gets the same setting.
    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        textInputView.setEnabled(enabled)
    }

    /*
    Private Methods
     */

    private fun showCalendarIcon() {
        if (tdField?.params?.contains("TDFieldOptionCalendarPicker") == true) {
            calenderIcon.visibility = VISIBLE
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createCalendarView(): ImageView {


        val calendarView: ImageView = FormContainerViewsFactory.createCalendarView(context)
        // Touching the icon only sets FOCUSED; returning false leaves the event unconsumed for
        // other handlers.
        calendarView.setOnTouchListener { _, _ ->
            setStatus(FormContainer.Status.FOCUSED)
            false

        }

        labelFor = calendarView.id
        return calendarView

    }

    private fun createEditTextView(): FormTextFieldContainerEditText {
        // Here only the Locked option makes the input view-only. Such inputs get no touch, focus,
        // deactivation or click listeners, so none of those can change their status.
        val isViewOnly = tdField?.params?.contains("TDFieldOptionLocked") ?: false
        val text =
            FormTextFieldContainerEditText(mainAct, this.controller, host, isViewOnly, tdField)
        val textViewTitle: TextView? = host.titleView
        // Both the title and this container are marked not important for accessibility.
        textViewTitle?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

        if (!isViewOnly) {
            setUpTextInputListeners(text)
            // Deactivation does the same as losing focus: it sets DEFAULT status and runs async
            // validation when that option is set.
            text.onDeactivatedListener = (object : EditableTextFormContainer.DeactivationListener {
                override fun onDeactivate() {
                    setStatus(FormContainer.Status.DEFAULT)
                    if (tdField?.params?.contains("TDFieldOptionAsyncValidation") == true) {
                        validateFieldIfNeeded()
                    }
                }
            })
            this.setOnClickListener { setStatus(FormContainer.Status.FOCUSED) }
        }
        return text
    }

}
