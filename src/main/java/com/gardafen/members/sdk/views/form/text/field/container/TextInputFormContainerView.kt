/*
 * Builds an editable text form field row: a left icon, the edit text, an optional character
 * counter, and a status container holding an optional clear button, the spinner, the locked icon
 * and the validation icons. The field's params strings decide which parts exist and which
 * listeners are attached (clear button, counter, lock, async validation, search cleanup). Text set
 * in code goes through the `text` setter, which writes without firing the shared `textWatcher` and
 * then updates the counter, the clear button, `itemChangedListener` and the async check. Property
 * initializers run before `init`, so every child view exists when `init` adds it.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.views.CharacterCounter
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.FormTextFieldEditText
import com.gardafen.members.sdk.views.form.text.FormTextFieldContainerEditText
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.form.text.utils.setUpAutomationHelpers
import com.gardafen.members.sdk.views.spinner.ProgressSpinner

open class TextInputFormContainerView constructor(
    mainAct: ActivityBase,
    private val host: FormTextFieldContainer,
    controller: BaseViewController?,
    tdField: Field
) : BaseTextFormFieldFormContainer(tdField, mainAct, controller), TextInputFormContainer {
    override val statusContainer: ViewGroup =
        FormContainerViewsFactory.createStatusContainer(
            mainAct,
            resources
        )
    override val spinner: ProgressSpinner = FormContainerViewsFactory.createSpinner(context)
    /**
     * Created only when one of the three params is present; otherwise null, and every later use
     * goes through `?.`.
     */
    override val closeButton: ImageView? =
        if (tdField.params?.contains("TDFieldOptionIconClearInput") == true ||
            tdField.params?.contains("TDFieldOptionShowHidePassword") == true ||
            tdField.params?.contains("TDFieldOptionShowPasswordButton") == true
        ) {
            createCloseButton()
        } else {
            null
        }
    override val leftIcon: ImageView = FormContainerViewsFactory.createLeftIcon(context)
    /**
     * A null max length means no `LengthFilter` is installed (see `createEditText`).
     */
    override val textInputView: FormTextFieldEditText =
        createEditText(FieldUtils.getMaxLength(tdField))
    override var editTextActionListener: EditableTextFormContainer.EditTextActionListener? = null
    override var itemChangedListener: DropDownFormContainer.ItemChangedListener? = null
    /**
     * Exists only with the ShowCharacterCounter param and gets the field's min and max lengths.
     */
    private val characterCounter: CharacterCounter? =
        if (tdField.params?.contains("TDFieldOptionShowCharacterCounter") == true) CharacterCounter(
            mainAct,
            FieldUtils.getMinLength(tdField),
            FieldUtils.getMaxLength(tdField)
        )
        else null


    override var onDeactivatedListener: EditableTextFormContainer.DeactivationListener?
        get() = textInputView.onDeactivatedListener
        set(value) {
            textInputView.onDeactivatedListener = value
        }

    /**
     * For search fields the getter strips every occurrence of a space plus the localized
     * "current_location" label, so "Oslo <label>" reads back as "Oslo".
     */
    override var text: String
        get() = textInputView.text?.toString().orEmpty().let { string ->
            if (tdField?.params?.contains("TDFieldOptionSearch") == true && string.isNotEmpty()) {
                val cl = " " + StringUtils.localized("current_location")
                string.replace(cl, "")
            } else {
                string
            }
        }
        set(value) {
            // Writing with the watcher detached keeps `textWatcher` from reacting to text set in
            // code; an empty value also hides the clear button.
            setEditTextWithoutTextWatcher(value)
            updateCharacterCounter(value)
            if (value.isEmpty()) {
                closeButton?.visibility = GONE
            }
            itemChangedListener?.onItemChanged()
            handleAsyncCheck()
        }

    override var isLoading: Boolean
        get() = spinner.visibility == VISIBLE
        set(value) {
            spinner.visibility = if (value) VISIBLE else GONE
            spinner.handleAnimation(value)
        }

    /**
     * Children are appended in order: left icon, edit text, counter, then the status container.
     */
    init {
        addView(leftIcon)
        addView(textInputView)
        characterCounter?.let { addView(it) }
        closeButton?.let { statusContainer.addView(closeButton) }
        statusContainer.addView(spinner)
        statusContainer.addView(lockedIcon)
        addValidationIconsToContainer(statusContainer)
        addView(statusContainer)
        checkAndSetViewOnlyState()
        makeInitialAsyncValidation()
        setUpAutomationHelpers(this, tdField)
        // Runs after all setup, so the setter's async check and counter update apply;
        // `itemChangedListener` is still null at this point.
        if (!tdField.text.isNullOrBlank()) {
            text = tdField.text
        }
    }

    /**
     * A null value keeps the current text, while an empty string clears it.
     */
    override fun applyFieldValue(value: String?) {
        if (value == null) {
            return
        }
        text = value
    }

    /**
     * Puts the cursor at the end of the text and shows the clear button only for non-empty text on
     * fields without async validation.
     */
    override fun onFocusedState() {
        textInputView.requestFocus()
        textInputView.setSelection(text.length)
        textInputView.isCursorVisible = true

        if (text.isNotEmpty() && tdField?.params?.contains("TDFieldOptionAsyncValidation") != true) {
            closeButton?.visibility = VISIBLE
        }

        editTextActionListener?.onEditTextActivated()
        mainAct.keyboardOpen = true

        mainAct.hideError()
    }

    override fun onDefaultState() {
        closeButton?.visibility = GONE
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

    private fun updateCharacterCounter(value: String) {
        characterCounter?.updateCount(value.length)
    }

    /**
     * Locked fields get no input listeners, no deactivation listener and no `textWatcher`; the
     * counter watcher and the length filter are still attached.
     */
    private fun createEditText(maxLength: Int?): FormTextFieldEditText {
        val locked = tdField?.params?.contains("TDFieldOptionLocked") == true
        return FormTextFieldContainerEditText(mainAct, controller, host, locked, tdField).also {
            host.titleView?.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO

            importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO

            if (!locked) {
                setUpTextInputListeners(it)
                // On deactivation the status returns to DEFAULT, and async-validated fields are
                // validated at that moment.
                it.onDeactivatedListener = object : EditableTextFormContainer.DeactivationListener {
                    override fun onDeactivate() {
                        setStatus(FormContainer.Status.DEFAULT)
                        if (tdField?.params?.contains("TDFieldOptionAsyncValidation") == true) {
                            validateFieldIfNeeded()
                        }
                    }
                }
                it.addTextChangedListener(textWatcher)
            }

            // This watcher is separate from `textWatcher`, so `setEditTextWithoutTextWatcher` does
            // not detach it and the counter follows every change, including text set in code.
            if (tdField?.params?.contains("TDFieldOptionShowCharacterCounter") == true) {
                it.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        s?.let { updateCharacterCounter(s.toString()) }
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                    }

                })
            }

            // Replaces the filter array with a single length filter, so typed or pasted input is
            // cut at `maxLength`.
            if (maxLength != null) {
                it.filters = arrayOf(
                    InputFilter.LengthFilter(maxLength)
                )
            }
        }
    }

    /**
     * `textWatcher` is detached only for the `setText` call; the cursor moves to the end before it
     * is attached again.
     */
    private fun setEditTextWithoutTextWatcher(value: String) {
        textInputView.removeTextChangedListener(textWatcher)
        textInputView.setText(value)
        textInputView.setSelection(textInputView.text!!.length)
        textInputView.addTextChangedListener(textWatcher)
    }
}
