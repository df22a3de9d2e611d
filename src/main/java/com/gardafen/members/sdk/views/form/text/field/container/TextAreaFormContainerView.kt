/*
 * Builds a multi-line text area form field as a vertical container with the edit text on top and a
 * status row beneath it, holding an optional character counter, the locked icon and validation
 * icons. The init block sizes the container, then builds the status row and the edit text and adds
 * the views. It then applies view-only state, starts the initial async validation and copies the
 * field's non-blank text in. Setting text writes the edit text, refreshes the counter and notifies
 * the item-changed listener, while typing refreshes the counter through a text watcher. Strings in
 * the field params switch the locked, view-only, counter and async-validation behaviour on.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.text.Editable
import android.text.InputFilter
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.views.CharacterCounter
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.form.text.FormTextFieldContainerEditText
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.form.text.utils.setUpAutomationHelpers
import com.gardafen.ui.NumberUtils

class TextAreaFormContainerView(
    mainAct: ActivityBase,
    controller: BaseViewController?,
    tdField: Field,
    private val host: FormTextFieldContainer,
) : BaseTextFormFieldFormContainer(tdField, mainAct, controller),
    TextAreaFormContainer {

    companion object {
        /**
         * Both sizes are shared: the height is applied to the container and to the edit text, and
         * the margin to the status row and the edit text.
         */
        val DEFAULT_HEIGHT = NumberUtils.dpToPx(100)
        val DEFAULT_STATUS_CONTAINER_MARGIN = NumberUtils.dpToPx(8)
    }

    override val closeButton: View? = null
    override val leftIcon: View? = null

    override var editTextActionListener: EditableTextFormContainer.EditTextActionListener? = null
    override var itemChangedListener: DropDownFormContainer.ItemChangedListener? = null

    /**
     * Reads and writes the edit text's listener directly, so assigning here replaces the
     * deactivation listener that createEditText installs on unlocked fields.
     */
    override var onDeactivatedListener: EditableTextFormContainer.DeactivationListener?
        get() = textInputView.onDeactivatedListener // delegate
        set(value) {
            textInputView.onDeactivatedListener = value
        }

    /**
     * The edit text's length filter applies on setText too, so a value longer than maxLen is
     * stored truncated.
     */
    override var text: String
        get() = textInputView.text.toString() // delegate
        set(value) {
            textInputView.setText(value)
            updateCharacterCount()
            itemChangedListener?.onItemChanged()
        }

    override val statusContainer: ViewGroup
    /**
     * These initializers run before the init block, which is declared later in the class, so
     * createEditText and createCharacterCounter already see the lengths.
     */
    override val minLen: Int? = FieldUtils.getMinLength(tdField)
    override val maxLen: Int? = FieldUtils.getMaxLength(tdField)
    override val textInputView: FormTextFieldContainerEditText

    // Views
    private val characterCounter: CharacterCounter?

    init {
        // The container layout is adjusted first, before any child views are created or added.
        updateContainerLayout()
        updateLockedIconLayout() // todo: do we need that?

        statusContainer = createStatusContainer()
        // The counter is created after the edit text, but the text watcher reaches it only through
        // a null-safe call, so this order is harmless.
        textInputView = createEditText(minLen, maxLen)
        characterCounter = if (tdField.params?.contains("TDFieldOptionShowCharacterCounter") == true) {
            createCharacterCounter(minLen, maxLen)
        } else {
            null
        }

        // Add textInputView to the container view
        addView(textInputView)
        if (characterCounter != null) statusContainer.addView(characterCounter) // TODO: extract it to interface?

        statusContainer.addView(lockedIcon)
        addValidationIconsToContainer(statusContainer)
        addView(statusContainer)

        checkAndSetViewOnlyState()
        makeInitialAsyncValidation()

        setUpAutomationHelpers(tdField)

        // The text is set last, once the counter exists, so the counter shows the initial length.
        // Null or blank field text leaves the edit text empty.
        tdField.text
            ?.takeIf { !it.isBlank() }
            ?.let {
                text = it
            }
    }

    override fun onDisabledState() {
        super.onDisabledState()
        // The counter stays visible even when the field is disabled.
        characterCounter?.visibility = View.VISIBLE
    }

    override fun applyFieldValue(fieldValue: String?) {
        // A null value returns early and leaves the current text untouched.
        text = fieldValue ?: return
    }

    override fun setContainerFocusableInTouchMode(state: Boolean) {
        textInputView.isFocusableInTouchMode = state
    }

    override fun setContainerFocusable(focusable: Boolean) {
        textInputView.isFocusable = focusable
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        textInputView.isEnabled = enabled
    }

    private fun createCharacterCounter(
        min: Int?,
        max: Int?,
    ) = CharacterCounter(mainAct, min, max).apply {
        layoutParams = LinearLayout.LayoutParams(
            MATCH_PARENT,
            WRAP_CONTENT,
        )

        setTextColor(0xFF565757.toInt()) // TODO: take it from open sourcing UI component
    }

    private fun createStatusContainer(): ViewGroup {
        return FormContainerViewsFactory.createStatusContainer(mainAct, resources).also {
            val lp = LinearLayout.LayoutParams(
                WRAP_CONTENT,
                WRAP_CONTENT,
            )

            // The status row is anchored to the bottom end of the container, with the shared
            // margin on its bottom, right and left sides.
            lp.gravity = Gravity.BOTTOM or Gravity.END
            lp.bottomMargin = DEFAULT_STATUS_CONTAINER_MARGIN
            lp.rightMargin = DEFAULT_STATUS_CONTAINER_MARGIN
            lp.leftMargin = DEFAULT_STATUS_CONTAINER_MARGIN

            it.layoutParams = lp
        }
    }

    /**
     * make it WRAP_CONTENT instead of MATCH_PARENT
     */
    private fun updateLockedIconLayout() {
        lockedIcon.layoutParams = LinearLayout.LayoutParams(
            WRAP_CONTENT,
            MATCH_PARENT,
        )
    }

    private fun updateContainerLayout() {
        orientation = VERTICAL

        // The params are reassigned after being changed so that the new height is applied to the
        // view.
        layoutParams.apply {
            height = DEFAULT_HEIGHT
        }.also {
            layoutParams = it
        }
    }

    private fun updateCharacterCount() {
        // The counter receives the current character count; for example, "hello" passes 5.
        characterCounter?.updateCount(text.length)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createEditText(
        min: Int?,
        max: Int?,
    ) = FormTextFieldContainerEditText(
        mainAct,
        controller,
        host,
        tdField?.params?.contains("TDFieldOptionLocked") == true,
        tdField,
    ).apply {
        // Set layout params
        layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply {
            width = MATCH_PARENT // todo: do we need it?
            height = DEFAULT_HEIGHT
            marginStart = DEFAULT_STATUS_CONTAINER_MARGIN
            marginEnd = DEFAULT_STATUS_CONTAINER_MARGIN
            topMargin = DEFAULT_STATUS_CONTAINER_MARGIN
        }

        // Both the title and this container are excluded from accessibility, which leaves the edit
        // text as the element that gets announced.
        host.titleView?.let {
            it.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        this@TextAreaFormContainerView.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO

        // The area shows four lines and accepts multi-line text, with content aligned to the top
        // start.
        maxLines = 4
        setLines(4)
        inputType = TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_MULTI_LINE
        gravity = Gravity.START or Gravity.TOP
        isCursorVisible = true

        overScrollMode = OVER_SCROLL_ALWAYS
        scrollBarStyle = SCROLLBARS_INSIDE_INSET

        isScrollbarFadingEnabled = true
        isVerticalScrollBarEnabled = true
        // When maxLen is present, input is capped; with maxLen 200, typed or pasted text past 200
        // characters is dropped.
        max?.let { filters = arrayOf(InputFilter.LengthFilter(it)) }

        // Locked fields get no input listeners, no deactivation handling and no touch listener.
        if (tdField?.params?.contains("TDFieldOptionLocked") != true) {
            setUpTextInputListeners(this)

            onDeactivatedListener = object : EditableTextFormContainer.DeactivationListener {
                override fun onDeactivate() {
                    // On deactivation the status resets to DEFAULT, and the field is revalidated
                    // only when it has the async-validation option.
                    setStatus(FormContainer.Status.DEFAULT)
                    // notify only when async validation field
                    if (tdField?.params?.contains("TDFieldOptionAsyncValidation") == true) {
                        validateFieldIfNeeded()
                    }
                }
            }

            setOnTouchListener { view, event ->
                // Is field locked ?
                if (tdField?.params?.contains("TDFieldOptionLocked") == true) {
                    return@setOnTouchListener false
                }
                // Is field view only ?
                if (tdField?.params?.contains("TDFieldOptionViewOnly") == true) {
                    return@setOnTouchListener false
                }

                // While focused, keep the parent from intercepting touches so the text can scroll
                if (this.hasFocus()) {
                    if (event.action == MotionEvent.ACTION_UP && this@TextAreaFormContainerView.hasFocus()) {
                        setStatus(FormContainer.Status.FOCUSED)
                    }
                    view?.parent?.requestDisallowInterceptTouchEvent(true)
                    val actionId = event.action and MotionEvent.ACTION_MASK
                    // For a scroll action the parent may intercept again, and the event is
                    // consumed.
                    if (actionId == MotionEvent.ACTION_SCROLL) {
                        view?.parent?.requestDisallowInterceptTouchEvent(false)
                        return@setOnTouchListener true
                    }
                }

                // Returning false lets the edit text handle the touch itself, for example to place
                // the cursor.
                false
            }
        }

        addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // The watcher runs after every change, both typed and programmatic, so the
                    // counter follows the text.
                    updateCharacterCount()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            },
        )
    }
}
