/*
 * Gives text-input form containers shared behaviour driven by the field's params list: a close
 * button that either toggles password visibility or clears the input, touch and focus listeners
 * that set the container status, and a text watcher that reformats input. Subclasses supply the
 * views used here, such as textInputView, closeButton and statusContainer, and call
 * createCloseButton and setUpTextInputListeners for their EditText. Formatted input is written
 * back through the text property.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.form.text.utils.FormFieldUtils

abstract class BaseTextFormFieldFormContainer(

    tdField: Field,
    mainAct: ActivityBase,
    controller: BaseViewController?
) : BaseFormFieldContainerView(tdField, mainAct, controller), EditableTextFormContainer {

    /*
     * TextWatcher
     */
    protected val textWatcher: TextWatcher = createTextWatcher()

    /*
     * Show close button only if the field is not for async validation.
     */
    protected fun setCloseButtonVisible() {
        // A missing params list counts as not async, so the button is shown; for async-validation
        // fields its visibility is left as it was.
        if (tdField?.params?.contains("TDFieldOptionAsyncValidation") != true) {
            this.closeButton?.visibility = VISIBLE
        }
    }

    /**
     * Creates closeButton
     */
    protected fun createCloseButton(): ImageView {
        val closeButton: ImageView =
            FormContainerViewsFactory.createCloseButton(context, tdField)

        // Each button created here keeps its own showingPass flag, which starts false, so the
        // first click calls hidePassword, the next calls showPassword, and clicks keep
        // alternating.
        closeButton.setOnClickListener(object : OnClickListener {
            private var showingPass = false

            override fun onClick(v: View?) {
                if (tdField?.params?.contains("TDFieldOptionShowHidePassword") == true || tdField?.params?.contains(
                        "TDFieldOptionShowPasswordButton"
                    ) == true) {
                    if (showingPass) {
                        FormFieldUtils.showPassword(
                            textInputView,
                            closeButton
                        )
                        showingPass = false
                    } else {
                        FormFieldUtils.hidePassword(
                            textInputView,
                            closeButton
                        )
                        showingPass = true
                    }
                } else {
                    // Fields without either password option use the button to clear the input,
                    // going through the text setter rather than the EditText.
                    text = ""
                }
            }

        })


        // labelFor is only set when a status container exists at the moment this runs.
        if (statusContainer != null) {
            labelFor = statusContainer!!.id
        }
        return closeButton
    }

    /**
     * Sets the textInput listener
     * @param editTextView the EditText for the field
     */
    protected fun setUpTextInputListeners(editTextView: EditText) {
        // Locked or view-only fields return false, so the touch is not consumed and the status
        // stays unchanged; otherwise the container's inherited onTouchEvent handles it, and only a
        // release while the container has focus sets FOCUSED.
        editTextView.setOnTouchListener { v, event ->
            if (tdField?.params?.contains("TDFieldOptionLocked") == true || tdField?.params?.contains(
                    "TDFieldOptionViewOnly"
                ) == true)
                false else {
                val result = super@BaseTextFormFieldFormContainer.onTouchEvent(event)

                if (event.action == MotionEvent.ACTION_UP && hasFocus()) {
                    setStatus(FormContainer.Status.FOCUSED)
                }

                result

            }
        }

        // Losing focus resets to DEFAULT and runs validateFieldIfNeeded for async-validation
        // fields; gaining focus sets FOCUSED.
        editTextView.setOnFocusChangeListener() { view: View, b: Boolean ->
            if (!b) {
                setStatus(FormContainer.Status.DEFAULT)
                if (tdField?.params?.contains("TDFieldOptionAsyncValidation") == true) {
                    validateFieldIfNeeded()
                }

            } else {
                setStatus(FormContainer.Status.FOCUSED)
            }
        }

    }

    private fun createTextWatcher(): TextWatcher {
        return object : TextWatcher {
            /**
             * Holds the full text from before each change so that a rejected edit can be rolled
             * back.
             */
            var temp = ""
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                temp = s.toString()
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // While user interaction is disabled, an edit is not formatted and does not change
                // the close button or async state.
                if (!ApiInstance.userInteractionEnabled) {
                    return
                }
                val value = s.toString()

                // Only the first matching option in this chain is applied. For example, a field
                // with both the phone and zip code options is formatted as a phone number, and if
                // phoneTextField returns null, text is set back to temp, the value before the
                // keystroke.
                if (tdField?.params?.contains("TDFieldOptionDateOfBirth") == true) {
                    text = StringUtils.dobTextField(value, start, count, tdField) ?: temp
                } else if (tdField?.params?.contains("TDFieldOptionPhoneNumber") == true) {
                    text = StringUtils.phoneTextField(value, tdField) ?: temp
                } else if (tdField?.params?.contains("TDFieldOptionZipCode") == true) {
                    text = StringUtils.zipCodeTextField(value) ?: temp
                } else if (tdField?.params?.contains("TDFieldOptionMonth") == true) {
                    text = StringUtils.monthTextField(value) ?: temp
                } else if (tdField?.params?.contains("TDFieldOptionYear") == true) {
                    text = StringUtils.yearTextField(value) ?: temp
                } else if (tdField?.params?.contains("TDFieldOptionCreditCardExpDate") == true) {
                    text = StringUtils.creditCardExpDate(value) ?: temp
                }

                // Runs after formatting, so visibility follows the final text: empty text hides
                // the close button, and any other text defers to setCloseButtonVisible.
                if (text.length == 0) {
                    closeButton?.visibility = GONE
                } else {
                    setCloseButtonVisible()
                }

                handleAsyncCheck()

                // An edit on an async-validation field clears the success and error icons left by
                // an earlier check and tells the listener that the input changed.
                if (tdField?.params?.contains("TDFieldOptionAsyncValidation") == true) {
                    iconDone?.visibility = GONE
                    iconAsyncValidationError?.visibility = GONE
                    asyncValidationListener?.onInputChanged()
                }
            }

            override fun afterTextChanged(s: Editable) {
                //Required override
            }
        }
    }
}
