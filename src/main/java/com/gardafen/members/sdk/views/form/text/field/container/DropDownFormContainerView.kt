/*
 * Builds a form row that shows a field's options in a PulseFullWidthSpinner, with a left icon in
 * front and a status container behind it that holds a loading spinner, a down arrow, a lock icon
 * and validation icons. Construction fills dropDownItems from the field's options, picks the
 * initial selection, wires the click, focus, selection and open/close listeners, and then lays out
 * the children. selectedOption is the shared index into tdField.options: the item-selected
 * callback, applyFieldValue and setDropdownSelection write it, and basicFieldValue reads it to
 * return the option's value instead of its display text. Opening the dropdown moves the row to
 * FOCUSED status, closing it returns the row to DEFAULT, and both make accessibility
 * announcements.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.view.ViewCompat

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.PulseComponentStyle
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.accessibility.DropDownFieldAccessibilityDelegate
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.views.DropDownSelectedListener
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.PulseFullWidthSpinner
import com.gardafen.members.sdk.views.SpinnerValueProvider
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.members.sdk.views.form.text.utils.setUpAutomationHelpers

/**
 * Form field container with a dropdown field.
 */
@StabilityInferred(parameters = 0)
class DropDownFormContainerView(
    mainAct: ActivityBase,
    private val host: FormTextFieldContainer,
    controller: BaseViewController?,
    tdField: Field,
    componentStyle: PulseComponentStyle,
    selectedValueProvider: SpinnerValueProvider,
) : BaseFormFieldContainerView(tdField, mainAct, controller, componentStyle), DropDownFormContainer {
    /**
     * The status container (through createDownArrow) and the host row (through
     * setDropdownSelector) both use this listener, so a tap on either one opens the dropdown just
     * as a tap on the spinner does.
     */
    private val fieldClicker = object : OnClickListener {
        override fun onClick(v: View) {
            Logger.TDLogD(this, "Field clicked ${tdField.name}")
            dropDown.performClick()
        }
    }

    /**
     * Index into tdField.options, or -1 when nothing is chosen; dropDownItems holds each option's
     * display text in the same order, so one index addresses both lists.
     */
    var selectedOption = -1
    var dropDownItems = arrayListOf<String>()

    /**
     * Container for the spinner and the arrow down icon.
     */
    override val statusContainer: ViewGroup = FormContainerViewsFactory.createStatusContainer(
        mainAct = mainAct,
        resources = resources
    )

    override val leftIcon = FormContainerViewsFactory.createLeftIcon(context)
    override val spinner = FormContainerViewsFactory.createSpinner(context)
    /**
     * This is initialised after statusContainer because createDownArrow attaches the click
     * listener to statusContainer.
     */
    override val downArrow = createDownArrow()
    /**
     * The spinner receives the dropDownItems list; updateDropDown passes it the new texts through
     * updateOptions and also refills the list.
     */
    override val dropDown: PulseFullWidthSpinner =
        PulseFullWidthSpinner(mainAct, tdField, dropDownItems, selectedValueProvider)

    /**
     * setDropdownSelector runs first, so dropDownItems and selectedOption are already filled when
     * the later calls in this block run.
     */
    init {
        setDropdownSelector(createSpinnerListener())
        setRemoveButtonAccessibility()
        host.titleView?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // FOCUS_AFTER_DESCENDANTS lets the dropdown take focus before the host row.
        host.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        with(statusContainer) {
            addView(spinner)
            addView(downArrow)
            addView(lockedIcon)
            addValidationIconsToContainer(this)
        }

        // Fixed indexes keep the order icon, dropdown, status container, whatever the base class
        // added before.
        addView(leftIcon, 0)
        addView(dropDown, 1)
        addView(statusContainer, 2)

        // Check if we should change state to disabled
        checkAndSetViewOnlyState()
        makeInitialAsyncValidation()
        setUpAutomationHelpers(tdField)
    }

    /**
     * The getter returns "" when the spinner's position lies outside dropDownItems. The setter
     * notifies itemChangedListener first and then selects the first item with equal text; an
     * unmatched value leaves the selection as it was, but the listener has still fired.
     */
    override var text: String
        get() = this.dropDownItems.getOrElse(dropDown.selectedItemPosition) { "" }
        set(value) {
            itemChangedListener?.onItemChanged()
            this.dropDownItems.indexOfFirst { it == value }
                .takeIf { it != -1 }
                ?.let {
                    this.dropDown.setSelection(it)
                }
        }

    /**
     * For example, option values ["", "US"] with selectedOption 0 give false, so basicFieldValue
     * falls back to the display text.
     */
    private val shouldReturnDropDownFieldValue: Boolean
        get() = (selectedOption != -1 && // selectedOption is updated internally, pay attention to this.dropDown.setSelection(int) calls,
                // (that can happen from BaseOnboarding#applyFieldValues)
                this.tdField.options.size > 0 &&
                this.tdField.options.size > this.selectedOption &&
                this.tdField.options[this.selectedOption].value.isNotEmpty())

    override fun basicFieldValue(): String? {
        return if (shouldReturnDropDownFieldValue) {
            this.tdField.options[this.selectedOption].value
        } else {
            text
        }
    }

    /**
     * Each option is compared by value and then by text, and the loop does not stop at a match, so
     * the last matching option wins. When nothing matches, selectedOption keeps its earlier index
     * and no selection call is made.
     */
    override fun applyFieldValue(fieldValue: String?) {
        for (option in 0 until this.tdField.options.size) {
            val opt = tdField.options[option]
            if (opt.value != null && opt.value.isNotEmpty() && opt.value == fieldValue) {
                selectedOption = option
            } else if (opt.text != null && opt.text.isNotEmpty() && opt.text == fieldValue) {
                selectedOption = option
            }
        }
        if (selectedOption != -1) {
            setDropdownSelection(selectedOption)
        }
    }

    override var itemChangedListener: DropDownFormContainer.ItemChangedListener? = null

    override var spinnerEventListener: PulseFullWidthSpinner.OnSpinnerEventsListener? = null

    override var dropDownSelectedListener: DropDownSelectedListener? = null

    override var isLoading: Boolean = false
        get() = spinner.visibility == VISIBLE
        set(isLoading) {
            field = isLoading
            spinner.visibility = if (isLoading) {
                VISIBLE
            } else {
                GONE
            }
            spinner.handleAnimation(isLoading)
        }

    override fun onFocusedState() {
        dropDown.requestFocus()
    }

    /**
     * Only a dropdown that has been opened loses focus and is forced closed.
     */
    override fun onDefaultState() {
        if (dropDown.hasBeenOpened()) {
            dropDown.clearFocus()
            dropDown.forceCloseDropdown()
        }
    }

    override fun onDisabledState() {
        super.onDisabledState()
        // After the base class handling runs, the down arrow is kept visible.
        downArrow.visibility = VISIBLE
    }

    override fun setContainerFocusableInTouchMode(isFocusable: Boolean) {
        dropDown.isFocusable = isFocusable
    }

    override fun setContainerFocusable(isFocusable: Boolean) {
        dropDown.isFocusable = isFocusable
    }

    override fun setContainerEnabled(isEnabled: Boolean) {
        super.setContainerEnabled(isEnabled)
        dropDown.isEnabled = isEnabled
    }

    override fun closeDropDown() {
        if (dropDown.hasBeenOpened()) {
            dropDown.performClosedEvent()
        }
    }

    /**
     * Indexes at or past options.size are ignored. Otherwise the chosen option's selected flag is
     * set and every other option's flag is cleared. The text assignment also moves the spinner and
     * fires itemChangedListener before the direct setSelection call.
     */
    override fun setDropdownSelection(selectedOption: Int) {
        if (selectedOption < this.tdField.options.size) {
            val opt = this.tdField.options[selectedOption]
            if (opt != null) {
                for (option in 0 until tdField.options.size) {
                    val fieldOpt = tdField.options[option]
                    if (option == selectedOption) {
                        fieldOpt.selected = true
                        this.selectedOption = selectedOption
                        text = opt.text
                    } else {
                        fieldOpt.selected = false
                    }
                }
                this.dropDown.setSelection(selectedOption)
            }
        }
    }

    /**
     * When the property has no data, nothing changes. Otherwise the options are rebuilt from the
     * "options" JSON array, the spinner and dropDownItems get the new texts, and the first option
     * is selected. When the new list is empty, setDropdownSelection(0) does nothing because 0 is
     * not below size 0.
     */
    override fun updateDropDown(property: FieldProperty) {
        val bodyJson = property.data ?: return
        this.tdField.options.clear()
        ScreenParser.parseOptions(tdField, bodyJson.optJSONArray(OPTIONS_KEY))

        val options = tdField.options.map { it.text }
        dropDown.updateOptions(options)

        dropDownItems.apply {
            clear()
            addAll(options)
        }

        text = ""
        setDropdownSelection(0)
    }

    /**
     * Unlike the text setter, this does not notify itemChangedListener; a string that matches no
     * item is ignored.
     */
    fun setTextValue(selection: String) {
        if (dropDownItems.contains(selection)) {
            dropDown.setSelection(dropDownItems.indexOf(selection))
        }
    }

    private fun createDownArrow(): ImageView {
        val arrowDown = FormContainerViewsFactory.createDownArrow(context).apply {
            // For locked or view-only fields the arrow is hidden and the status container gets no
            // click listener, so taps on it do not open the dropdown.
            val isLockedOrViewOnly = tdField?.params?.contains("TDFieldOptionLocked") ?: false ||
                    tdField?.params?.contains("TDFieldOptionViewOnly") ?: false
            if (isLockedOrViewOnly) {
                visibility = GONE
            } else {
                statusContainer.setOnClickListener(fieldClicker)
            }
        }
        setLabelFor(arrowDown.id)

        return arrowDown
    }

    /**
     * Options are walked in order and each text is appended; when several options are flagged
     * selected, the last one wins.
     */
    private fun setDropdownSelector(listener: PulseFullWidthSpinner.OnSpinnerEventsListener) {
        var existsSelectedValue = false

        for (option in 0 until this.tdField.options.size) {
            val optionField = this.tdField.options[option]
            dropDownItems.add(optionField.text)
            if (optionField.selected) {
                selectedOption = option
                text = optionField.text
                existsSelectedValue = true
            }
        }

        // A single option with non-empty text is chosen even when it is not flagged. With several
        // options and none flagged, the first is chosen; for example, three unflagged options give
        // selectedOption 0 and option 0's text.
        if (this.tdField.options.size == 1 && this.tdField.options[0].text.isNotEmpty()) {
            selectedOption = 0
            text = this.tdField.options[0].text
        } else if (this.tdField.options.size > 1 && !existsSelectedValue) {
            // If there is no selected value in dropdown options then set the first value to be
            // selected (its text to appear in dropdown)
            selectedOption = 0
            text = this.tdField.options[0].text
        }

        // These view properties exist only from API 26, which is why the version check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dropDown.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            dropDown.defaultFocusHighlightEnabled = false
        }

        host.setClickListener(fieldClicker)
        dropDown.setBackgroundColor(Color.TRANSPARENT)
        dropDown.setSpinnerEventsListener(listener)
        // The keyboard is hidden on every focus change. Losing focus always resets the status to
        // DEFAULT, and focus gained outside touch mode (for example from a keyboard) highlights
        // the row.
        dropDown.onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
            Misc.hideSoftKeyboard(mainAct, false)
            if (!hasFocus) {
                setHighlighted(false)
            } else if (!v.isInTouchMode) {
                setHighlighted(true)
            }
        }

        // Width 0 with weight 1 gives the dropdown the row width left over by the icon and status
        // container, at a fixed height taken from resources.
        val params = LinearLayout.LayoutParams(
            0,
            mainAct.resources
                .getDimensionPixelSize(R.dimen.gardafen_new_text_field_height)
        ).apply {
            gravity = Gravity.CENTER_VERTICAL
            weight = 1f
        }
        dropDown.layoutParams = params
        // The selection listener is attached only when the field has options at construction time.
        if (this.tdField.options.size > 0) {
            dropDown.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
                    // Nothing needed here
                }

                override fun onItemSelected(parent: AdapterView<*>?, view: View, pos: Int, id: Long) {
                    // Sets selectedOption from the position and re-applies the spinner position.
                    // An item with empty text gets a spoken description. Then the three listeners
                    // are notified in order and the row returns to DEFAULT status.
                    this@DropDownFormContainerView.selectedOption = pos
                    val value = dropDownItems[pos]
                    dropDown.setSelection(pos)
                    if (TextUtils.isEmpty(value)) {
                        view.contentDescription =
                            StringUtils.localizedOrEmpty("No option selected")
                    }
                    itemChangedListener?.onItemChanged()
                    dropDownSelectedListener?.onItemSelected(pos)
                    controller?.dropDownItemSelected(host, value, pos)
                    setStatus(FormContainer.Status.DEFAULT)
                }
            }
        }

        val isLockedOrViewOnly = tdField.params?.contains("TDFieldOptionLocked") ?: false ||
                tdField.params?.contains("TDFieldOptionViewOnly") ?: false
        // Locked or view-only fields get a disabled dropdown, which matches the arrow hidden in
        // createDownArrow.
        dropDown.isEnabled = !isLockedOrViewOnly

        dropDown.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * Event to set if one item is highlighted.
     *
     * @param highlight whether one item is highlighted or not.
     */
    private fun setHighlighted(highlight: Boolean) {
        val status =
            if (highlight) FormContainer.Status.FOCUSED else FormContainer.Status.DEFAULT
        setStatus(status)
    }

    /**
     * Sets up the accessibility delegate of the dropdown
     */
    private fun setRemoveButtonAccessibility() {
        // The lambda reads the current text each time the delegate calls it, not the value it had
        // at setup.
        val delegate = DropDownFieldAccessibilityDelegate(dropDown, tdField) { this@DropDownFormContainerView.text }
        ViewCompat.setAccessibilityDelegate(dropDown, delegate)
    }

    private fun createSpinnerListener(): PulseFullWidthSpinner.OnSpinnerEventsListener {
        return object : PulseFullWidthSpinner.OnSpinnerEventsListener {
            override fun onSpinnerOpened() {
                // On opening, the row is highlighted, any error is hidden and the arrow is shown
                // even where a locked field hid it. The open state is announced before the event
                // is forwarded to spinnerEventListener.
                host.titleView?.setTextColor(0xFF565757.toInt())
                setHighlighted(true)
                host.hideErrorView()
                downArrow.visibility = VISIBLE
                Misc.hideSoftKeyboard(mainAct, false)
                dropDown.showPopupWindow()
                dropDown.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)

                dropDown.announceForAccessibility(
                    StringUtils.localizedOrEmpty("Dropdown Open")
                )

                spinnerEventListener?.onSpinnerOpened()
            }

            override fun onSpinnerClosed() {
                // The highlight is removed here only in touch mode; outside touch mode the FOCUSED
                // status is left for the focus listener to clear.
                if (dropDown.isInTouchMode) {
                    setHighlighted(false)
                }

                // Announce the selection state after a short delay
                mainAct.handler.postDelayed({
                    // This runs 100 ms later on the activity's handler, so the message depends on
                    // whether text is empty at that moment.
                    if (text.isNotEmpty()) {
                        dropDown.announceForAccessibility(
                            StringUtils.localizedOrEmpty(
                                "Option selected.",
                            ) + " " +
                                StringUtils.localizedOrEmpty(
                                    "Dropdown Closed.",
                                ),
                        )
                    } else {
                        dropDown.announceForAccessibility(
                            StringUtils.localizedOrEmpty("Nothing selected.") + " " +
                                StringUtils.localizedOrEmpty(
                                    "Dropdown Closed.",
                                ),
                        )
                    }
                }, 100)

                spinnerEventListener?.onSpinnerClosed()
            }
        }
    }

    companion object {
        /**
         * The JSON key that updateDropDown reads from the property data to rebuild the options.
         */
        const val OPTIONS_KEY = "options"
    }
}
