/*
 * Builds a date or time picker form field row: the edit text, a left icon, and a status container
 * with the time-picker icon, spinner, locked icon and validation icons; it has no clear button.
 * Focus comes from `setStatus(FOCUSED)`, triggered by touching the time icon or clicking the
 * container, and `onFocusedState` then branches on the CalendarPicker and TimePicker params. The
 * loading state toggles the spinner and the time icon in opposite directions. Text set in code
 * goes straight to the edit text and then runs the async check.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.form.text.FormTextFieldContainerEditText
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.form.text.utils.setUpAutomationHelpers
import com.gardafen.members.sdk.views.spinner.ProgressSpinner

/**
 * Form container for time picker
 */
class TimePickerFormContainerView constructor(
    mainAct: ActivityBase,
    private val host: FormTextFieldContainer,
    controller: BaseViewController?,
    tdField: Field
) : BaseTextFormFieldFormContainer(tdField, mainAct, controller), TimePickerFormContainer {
    override val statusContainer: ViewGroup =
        FormContainerViewsFactory.createStatusContainer(
            context,
            resources
        )
    override val spinner: ProgressSpinner = FormContainerViewsFactory.createSpinner(context)
    override val textInputView: FormTextFieldContainerEditText = createEditTextView()
    /**
     * The field has no clear button, so this is always null.
     */
    override val closeButton: View? = null
    override var editTextActionListener: EditableTextFormContainer.EditTextActionListener? = null
    override var itemChangedListener: DropDownFormContainer.ItemChangedListener? = null
    private val timePickerIcon: ImageView = createTimePickerIcon()
    override val leftIcon: ImageView = FormContainerViewsFactory.createLeftIcon(context)

    /**
     * The setter also notifies `itemChangedListener` when the deactivation listener is replaced.
     */
    override var onDeactivatedListener: EditableTextFormContainer.DeactivationListener?
        get() = textInputView.onDeactivatedListener
        set(value) {
            textInputView.onDeactivatedListener = value
            itemChangedListener?.onItemChanged()
        }

    /**
     * The setter calls `setText` with `textWatcher` still attached, then runs the async check.
     */
    override var text: String
        get() = textInputView.text.toString()
        set(value) {
            textInputView.setText(value)
            handleAsyncCheck()
        }

    /**
     * `startLoading` hides the time icon while the spinner runs, and `stopLoading` shows it again
     * without the TimePicker param check that `showTimeIcon` uses.
     */
    override var isLoading: Boolean
        get() = spinner.visibility == VISIBLE
        set(value) {
            spinner.visibility = if (value) VISIBLE else GONE
            spinner.handleAnimation(value)
            if (value) {
                startLoading()
            } else {
                stopLoading()
            }
        }

    /**
     * Unlike the text input container, the edit text is added before the left icon, and
     * `tdField.text` is not applied here.
     */
    init {
        addView(textInputView)
        addView(leftIcon)
        statusContainer.addView(timePickerIcon)
        statusContainer.addView(spinner)
        statusContainer.addView(lockedIcon)
        addValidationIconsToContainer(statusContainer)
        addView(statusContainer)
        checkAndSetViewOnlyState()
        makeInitialAsyncValidation()
        setUpAutomationHelpers(this, tdField)
    }

    /**
     * A null value leaves the text unchanged.
     */
    override fun applyFieldValue(value: String?) {
        value?.let {
            text = it
        }
    }

    override fun onFocusedState() {
        host.titleView?.setTextColor(-11118761)
        host.beginDelayedTransitionForParent()
        host.hideErrorView()

        // Picker fields only reveal the icon; all other fields also set `keyboardOpen` to true.
        if (tdField?.params?.contains("TDFieldOptionCalendarPicker") == true ||
            tdField?.params?.contains("TDFieldOptionTimePicker") == true
        ) {
            showTimeIcon()
            editTextActionListener?.onEditTextActivated()
            mainAct.hideError()
        } else {
            editTextActionListener?.onEditTextActivated()
            mainAct.keyboardOpen = true
            mainAct.hideError()
        }
    }

    override fun setContainerFocusableInTouchMode(bool: Boolean) {
        textInputView.isFocusableInTouchMode = bool
    }

    override fun setContainerFocusable(bool: Boolean) {
        textInputView.isFocusable = bool
    }

    override fun setContainerEnabled(bool: Boolean) {
        super.setContainerEnabled(bool)
        textInputView.isEnabled = bool
    }

    /**
     * A field with only the CalendarPicker param keeps the icon hidden.
     */
    override fun showTimeIcon() {
        if (tdField?.params?.contains("TDFieldOptionTimePicker") == true) {
            timePickerIcon.visibility = VISIBLE
        }
    }

    private fun createTimePickerIcon(): ImageView {
        return FormContainerViewsFactory.createTimePickerIcon(context).also {
            // Returning false leaves the touch unconsumed, so the icon still handles it normally
            // after the status switches to FOCUSED.
            it.setOnTouchListener { _, _ ->
                setStatus(FormContainer.Status.FOCUSED)
                return@setOnTouchListener false
            }
        }
    }

    private fun createEditTextView(): FormTextFieldContainerEditText {
        val locked = tdField?.params?.contains("TDFieldOptionLocked") == true
        return FormTextFieldContainerEditText(mainAct, controller, host, locked, tdField).also { et ->
            host.titleView?.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO

            importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // For unlocked fields, input listeners and deactivation validation are attached, and a
        // click on the container switches the status to FOCUSED.
        if (!locked) {
            setUpTextInputListeners(et)
            et.onDeactivatedListener = object : EditableTextFormContainer.DeactivationListener {
                override fun onDeactivate() {
                    setStatus(FormContainer.Status.DEFAULT)
                    if (tdField?.params?.contains("TDFieldOptionAsyncValidation") == true) {
                        validateFieldIfNeeded()
                    }
                }
            }
                setOnClickListener {
                    setStatus(FormContainer.Status.FOCUSED)
                }
            }
        }
    }

    private fun startLoading() {
        timePickerIcon.visibility = GONE
    }

    private fun stopLoading() {
        timePickerIcon.visibility = VISIBLE
    }
}
