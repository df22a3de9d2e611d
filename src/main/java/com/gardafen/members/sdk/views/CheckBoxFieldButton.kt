package com.gardafen.members.sdk.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.ContextMenu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.ui.TextTypography
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.LinkTouchMovementMethod
import com.gardafen.members.sdk.utils.accessibility.CheckBoxFieldButtonAccessibilityDelegate
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.colormanager.ColorSet
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManager
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.extensions.TextViewUtils
import com.gardafen.ui.NumberUtils

class CheckBoxFieldButton(
    colorManager: ColorManager,
    private val formCheckboxContainer: FormCheckboxContainer,
    private val mainActivity: MainActivity,
    private val vc: IFieldControllerActions,
    private val fieldOption: FieldOption,
    private val mode: Mode,
    i: Int,
) : ConstraintLayout(mainActivity) {
    private val checkBox: TintableCheckBox =
        if (mode == Mode.MODE_CHECKBOX) TintableCheckBox(mainActivity, colorManager, fieldOption.field.layout) else TintableRadioButton(mainActivity, colorManager, fieldOption.field.layout)

    private val label: TextView
    private val description: TextView

    private val labelColor: Int
        get() = actualLabelColor()

    var disableCheckedChangeListener = false

    var isErrorStatus = false
        set(errorStatus) {
            field = errorStatus
            checkBox.isErrorStatus = errorStatus
            label.setTextColor(labelColor)
        }

    var isChecked: Boolean
        get() = checkBox.isChecked
        set(isChecked) {
            // The flag silences the internal checked-change listener, so setting the state from
            // code never notifies listeners, never clears the error state and never runs the
            // agreement gating.
            disableCheckedChangeListener = true
            checkBox.isChecked = isChecked
            disableCheckedChangeListener = false
            label.setTextColor(labelColor)
        }

    val isValid: Boolean
        get() = isChecked
    private var checkedChangeListener: android.widget.CompoundButton.OnCheckedChangeListener? = null

    // Additional listeners notified on check changes.
    private val checkedChangeListeners: MutableList<android.widget.CompoundButton.OnCheckedChangeListener> =
        ArrayList()
    private var enabled = true

    enum class Mode {
        MODE_CHECKBOX,
        MODE_RADIOBUTTON
    }

    private class CheckBoxColorManager(
        colorSet: ColorSet,
        context: Context
    ) :
        DefaultColorManager(colorSet, context) {
        override fun getColorByName(colorName: PaletteValues): Int {
            val color = ColorManager.paletteColor(
                context,
                colorName, palette
            )
            if (color != null) {
                return color
            } else {
                when (colorName) {
                    // Palette entries that resolve to no color fall back to fixed ARGB values for
                    // these three names; other names use the default manager.
                    PaletteValues.ACTIVE -> return -16752388
                    PaletteValues.BORDER -> return -0x4e4c4d
                    PaletteValues.BACKGROUND -> return -1
                    else -> return super.getColorByName(colorName)
                }
            }
        }
    }

    init {
        val lp = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        lp.bottomMargin = getBottomMargin(fieldOption)
        layoutParams = lp
        val linkString = fieldOption.text
        // Rows with no text take no focus, as there is nothing to read or highlight.
        isFocusable = !(linkString == null || linkString.isBlank())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setDefaultFocusHighlightEnabled(true)
        } else {
            setBackgroundResource(R.drawable.gardafen_bg_general_focusable)
        }
        checkBox.id = generateViewId()
        checkBox.isChecked = fieldOption.selected
        if (ApiInstance.isAutomatedTesting) {
            checkBox.contentDescription =
                "_CheckBoxFieldButton_FieldOption|" + fieldOption.text
        }
        // setLabelFor is called again for the label and, with links, again for the checkbox; each
        // call replaces the previous target, so the last call decides which view this row labels.
        setLabelFor(checkBox.id)
        addView(checkBox)

        // Label
        val label: TextView = TextView(mainActivity)
        label.id = generateViewId()
        label.layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        label.setTextColor(labelColor)
        this.label = label
        addView(this.label)
        setLabelFor(label.id)

        // Description
        description = createDescription()
        addView(description)

        // Set text sizes
        setTextSizes()
        if (!fieldOption.links.isEmpty()) {
            val ss = SpannableStringBuilder(fieldOption.text)

            for (link in fieldOption.links) {
                // Empty link strings are skipped because indexOf of an empty string would return 0
                // and place a zero-length span.
                if (link.string.isEmpty()) continue
                if (!fieldOption.text.contains(link.string)) continue
                // Only the first occurrence of the link string is linked; later repeats in the
                // text stay plain.
                val indexOfLinkString = fieldOption.text.indexOf(link.string)

                val spanColor: Int = labelColor
                val clickable = object : BoldClickableSpan(spanColor) {
                    public override fun onClick(v: View) {
                        // Ignore if triggered via context menu.
                        if (mainActivity.contextMenuOpen) return

                        // Ignore if more than one link, so the links menu opens instead of the link
                        // opening when double tap is done with two fingers.
                        if (ApiInstance.isTalkbackEnabled() && fieldOption.links.size > 1) {
                            return
                        }

                        // Agreement fields with an action route every link tap to that action
                        // instead of the link's own URL.
                        if (fieldOption.field != null && fieldOption.field.action != null && fieldOption.field.params.contains(
                                "TDFieldOptionIsAgreement"
                            )
                        ) {
                            vc.handleAction(
                                fieldOption.field.action, fieldOption.field
                            )
                        } else {
                            vc.openUrl(link.url)
                        }
                    }
                }
                if (fieldOption.field != null && fieldOption.field.params.contains(
                        "TDFieldOptionIsAgreement"
                    ) && fieldOption.field.params.contains("TDFieldOptionReadRequired") && fieldOption.field.action != null && enabled
                ) {
                    // Agreement options that require reading start locked: the listener below
                    // forces the box back to unchecked and runs the field action instead, so the
                    // box only stays checked once enabled is true again via setEnabled.
                    enabled = false
                    // Added only for the first matching link, so an agreement text with several
                    // links registers a single gating listener.
                    addCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
                        if (enabled && isChecked) {
                            buttonView.isChecked = true
                        } else {
                            // Setting isChecked here re-enters the checked-change listener with
                            // false, which reaches every listener again; the nested check only
                            // fires the action for the original true event.
                            buttonView.isChecked = false
                            if (!enabled && isChecked) {
                                if (fieldOption.field != null && fieldOption.field.action != null && fieldOption.field.action.type != null) {
                                    vc.handleAction(
                                        fieldOption.field.action, fieldOption.field
                                    )
                                }
                            }
                        }
                    })
                }
                ss.setSpan(
                    clickable,
                    indexOfLinkString,
                    indexOfLinkString + link.string.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            label.text = ss
            label.movementMethod = LinkTouchMovementMethod()

            setLabelFor(this.label.id)
            setLabelFor(checkBox.id)
            // With links, taps on the label go to the spans, so the checkbox click is forwarded to
            // this view's own click listener; a checked radio button ignores repeat taps so it
            // cannot be unchecked.
            checkBox.setOnClickListener {
                if (enabled) {
                    if (mode == Mode.MODE_RADIOBUTTON) {
                        if (!isChecked) {
                            callOnClick()
                        }
                    } else {
                        callOnClick()
                    }
                }
            }
        } else {
            label.text = fieldOption.text
            // Without links the whole row acts as the button; radio buttons only react when
            // unchecked, so a selected radio stays selected.
            setOnClickListener {
                if (enabled) {
                    if (mode == Mode.MODE_RADIOBUTTON) {
                        if (!isChecked) {
                            checkBox.performClick()
                        }
                    } else {
                        checkBox.performClick()
                    }
                }
            }
        }
        val labelText = this.label.text
        if (!labelText.isBlank()) {
            val vlp = this.label
                .layoutParams as ViewGroup.MarginLayoutParams
            vlp.marginStart = NumberUtils.dpToPx(8)
            this.label.layoutParams = vlp
        } else {
            this.label.visibility = GONE
        }
        // This is the single internal listener; the primary listener runs first, then the added
        // ones in insertion order, and a change made by the user clears any shown error.
        checkBox.setOnCheckedChangeListener { checkbox, isChecked ->
            if (disableCheckedChangeListener) return@setOnCheckedChangeListener

            // If a listener is set then call it.
            if (this.checkedChangeListener != null) this.checkedChangeListener!!.onCheckedChanged(
                checkbox,
                isChecked
            )

            // If additional listeners added then call them.
            for (i in checkedChangeListeners.indices) {
                checkedChangeListeners[i].onCheckedChanged(checkbox, isChecked)
            }
            // The error is cleared on any change, whether to checked or unchecked.
            if (checkBox.isErrorStatus) {
                checkBox.isErrorStatus = false
                mainActivity.hideError()
            }
        }
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setAccessibilityDelegate(
            this,
            CheckBoxFieldButtonAccessibilityDelegate(
                this, mode, fieldOption, i + 1
            )
        )
        setConstraintRules()
    }

    private fun createDescription(): TextView {
        val descriptionTextView = TextView(context)

        descriptionTextView.id = generateViewId()
        descriptionTextView.layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = NumberUtils.dpToPx(6)
        }
        descriptionTextView.setTextColor(createDescriptionColorSet())

        descriptionTextView.text = fieldOption.description
        descriptionTextView.visibility =
            if (fieldOption.description.isNullOrEmpty()) GONE else VISIBLE

        return descriptionTextView
    }

    private fun createDescriptionColorSet(): ColorStateList {
        return ColorStateList(
            arrayOf(
                // Disabled state
                intArrayOf(-android.R.attr.state_enabled),
                // Default state
                intArrayOf()
            ),
            intArrayOf(-0x969495, -0xa9a8a9)
        )
    }

    private fun setConstraintRules() {
        // Checkbox - to top and start
        (checkBox.layoutParams as LayoutParams).apply {
            topToTop = LayoutParams.PARENT_ID
            startToStart = LayoutParams.PARENT_ID
        }.also {
            checkBox.layoutParams = it
        }

        // Label - right to checkbox
        (label.layoutParams as LayoutParams).apply {
            topToTop = LayoutParams.PARENT_ID
            startToEnd = checkBox.id
            endToEnd = LayoutParams.PARENT_ID
            constrainedWidth = true
            horizontalBias = 0.0f
        }.also {
            label.layoutParams = it
        }

        // Description - below label
        (description.layoutParams as LayoutParams).apply {
            topToBottom = label.id
            startToStart = label.id
            endToEnd = LayoutParams.PARENT_ID
            constrainedWidth = true
            horizontalBias = 0.0f
        }.also {
            description.layoutParams = it
        }
    }

    /**
     * @return The correct margin to add based on if the field option necessitates the divider margin or if it
     * contains text.
     */
    private fun getBottomMargin(fieldOption: FieldOption): Int {
        // The divider margin takes precedence over the text padding; an option with neither gets
        // no bottom margin.
        return if (fieldOption.field?.params?.contains("TDFieldOptionShowDividerBetweenItems") == true) {
            resources.getDimensionPixelSize(R.dimen.gardafen_checkbox_divider_vertical_margin)
        } else if (!fieldOption.text.isNullOrBlank()) {
            resources.getDimensionPixelSize(R.dimen.gardafen_checkbox_field_padding)
        } else {
            0
        }
    }

    private fun setTextSizes() {
        // Typography comes from the field layout when it resolves to one, otherwise the default
        // input style, and the label and description always share it.
        val fieldTypography: TextTypography = fieldOption.field?.layout?.let { TextTypography.fromLayoutOrNull(it) } ?: Typography.Input.DEFAULT

        TextViewUtils.setTypography(label, fieldTypography)
        TextViewUtils.setTypography(description, fieldTypography)
    }

    private fun actualLabelColor(): Int {
        val isUncheckedAndNotInError: Boolean =
            isEnabled && !hasFocus() && !isChecked && !isErrorStatus
        val isFocused: Boolean = isEnabled && hasFocus()
        val isCheckedAndNotFocusedOrInError: Boolean =
            isEnabled && !hasFocus() && isChecked && !isErrorStatus
        val isDisabled: Boolean = !isEnabled
        val isEnabledAndInError: Boolean = isEnabled && isErrorStatus
        // Only focus changes the label color while enabled and not in error; error, checked and
        // unchecked states share the default color, as does the final fallback.
        return if (isUncheckedAndNotInError || isCheckedAndNotFocusedOrInError || isEnabledAndInError) {
            -0xe7e6e7
        } else if (isFocused) {
            -0xff9f04
        } else if (isDisabled) {
            -0x969495
        } else {
            -0xe7e6e7
        }
    }

    fun setLabels() {
        // Accessibility labels are left unset during automated testing so the test content
        // description set in init is kept.
        if (!ApiInstance.isAutomatedTesting) {
            if (fieldOption.field.params.contains("TDFieldOptionIsAgreement")) {
                label.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
                checkBox.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
                var labelString: String? = fieldOption.text
                // The spoken hint depends on the links: a single link covering the whole text is
                // activated directly, otherwise the links menu is offered.
                if (labelString != null && fieldOption.links != null && fieldOption.links.size > 0) {
                    labelString += if (fieldOption.links.size == 1 && fieldOption.links[0].string.equals(
                            fieldOption.text, ignoreCase = true
                        )
                    ) {
                        ". " + StringUtils.localized("Double tap to activate.")
                    } else {
                        ". " + StringUtils.localized("Double tap and hold for links menu.")
                    }
                }
                label.contentDescription = labelString
                checkBox.contentDescription =
                    StringUtils.localized("%s Agreement.", label.text) + " " + StringUtils.localized(
                        "Double tap to activate."
                    )
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // Every ACTION_UP triggers a click, even when the touch started outside the row or the
            // gesture was a drag.
            MotionEvent.ACTION_UP -> {
                callOnClick()
            }
        }

        // Consume the touch when enabled and there are no links.
        return if (enabled && fieldOption.links.size <= 0) true else super.onTouchEvent(
            event
        )
    }

    override fun onFocusChanged(
        gainFocus: Boolean, direction: Int,
        previouslyFocusedRect: Rect?
    ) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        label.setTextColor(labelColor)
    }

    fun setCheckedChangeListener(checkedChangeListener: android.widget.CompoundButton.OnCheckedChangeListener?) {
        this.checkedChangeListener = checkedChangeListener
    }

    fun addCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener) {
        if (!checkedChangeListeners.contains(listener)) {
            checkedChangeListeners.add(listener)
        }
    }

    /**
     * The base setEnabled is not called, so isEnabled on this view does not follow this value; the
     * label color reads isEnabled, while click gating reads the private enabled flag.
     */
    override fun setEnabled(enabled: Boolean) {
        checkBox.isEnabled = enabled
        isFocusable = enabled
        this.enabled = enabled
        label.setTextColor(labelColor)
        description.isEnabled = enabled
    }

    fun onConfigurationChanged() {
        setTextSizes()
        setLabels()
        // The layout request is posted so it runs after the new text sizes and labels are applied.
        post { requestLayout() }
    }

    override fun onCreateContextMenu(menu: ContextMenu) {
        // The links submenu is built only while TalkBack is on; the flag set here makes span
        // clicks ignore taps until it is reset elsewhere.
        if (ApiInstance.isTalkbackEnabled() && fieldOption.links.size > 0) {
            mainActivity.contextMenuOpen = true
            mainActivity.saveAccessibilityFocusView()
            menu.clear()
            val linksMenu = menu.addSubMenu("Links")
            // Add an entry for each link
            for (links in fieldOption.links) {
                // Exclude the generic <b> tag.
                if (links.url != "http://bold") {
                    linksMenu.add(links.string).setOnMenuItemClickListener {
                        announceForAccessibility(
                            StringUtils.localized(
                                "Loading"
                            )
                        )
                        vc.openUrl(links.url)
                        // Returning false leaves the menu item event unconsumed, so normal menu
                        // handling continues after the URL opens.
                        false
                    }
                }
            }
        }
        super.onCreateContextMenu(menu)
        announceForAccessibility(StringUtils.localized("Menu Open"))
    }

    fun didSelectCheckbox() {
        formCheckboxContainer.didSelectCheckbox(this)
    }

    val isErrorShowing: Boolean
        get() = checkBox.isErrorStatus

    companion object {
        fun create(
            formCheckboxContainer: FormCheckboxContainer,
            activity: MainActivity,
            controller: IFieldControllerActions,
            fieldOption: FieldOption,
            checkboxMode: Mode,
            i: Int
        ): CheckBoxFieldButton {
            // Each button gets its own color manager built from the field's color set.
            return CheckBoxFieldButton(
                CheckBoxColorManager(
                    ColorSet.create(activity, fieldOption.field),
                    activity
                ),
                formCheckboxContainer,
                activity,
                controller,
                fieldOption,
                checkboxMode,
                i
            )
        }
    }
}
