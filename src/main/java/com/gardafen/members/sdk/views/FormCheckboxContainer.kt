/*
 * Builds the view for a checkbox-style form field: an optional divider, an optional title, one
 * CheckBoxFieldButton per field option (stacked, or in a horizontal row), and a hidden error line
 * at the bottom. Behaviour is switched by string flags looked up in field.params. getFieldValue
 * turns the checked states into a list, an agreement map or a per-option Y/N map, and
 * setFieldValue reads the map shapes back through setCheckOnForOptionName. isValid and
 * getFieldErrorMessage decide validity, setErrorStatus and setOptionErrorStatus show or hide the
 * error, and checking any option hides it again. applyProperty lets outside actions clear the
 * inputs, flag errors or check single options by name.
 */
package com.gardafen.members.sdk.views

import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.DefaultFieldValidationHandler
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.IFieldValidationHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.GardafenViewUtils
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.utils.extensions.localizedOrDefault
import com.gardafen.members.sdk.utils.extensions.setCompoundDrawablesColorFilter
import com.gardafen.members.sdk.utils.extensions.setTypography
import com.gardafen.members.sdk.utils.extensions.setValidationHandledByActionState
import com.gardafen.members.sdk.utils.field.IFieldPropertyAware
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import com.gardafen.ui.NumberUtils
import org.json.JSONObject

/**
 * Members of IFieldValidationHandler that are not overridden here come from a
 * DefaultFieldValidationHandler built from the same field.
 */
open class FormCheckboxContainer(
    protected val activity: MainActivity,
    private val field: Field,
    protected val controller: IFieldControllerActions
) :
    LinearLayout(activity),
    FieldValueHandler,
    IFieldPropertyAware,
    IFieldValidationHandler by DefaultFieldValidationHandler(field) {
    override fun getField(): Field = field

    /**
     * Read once at construction, so later changes to field.params do not move options between the
     * row and the column.
     */
    private val isHorizontalLayout =
        field.params?.contains("TDFieldOptionHorizontalLayout") == true

    /**
     * Reassigned on every pass of the options loop, so after init it holds the last option's
     * button, or null when the field has no options; the agreement branch of getFieldValue reads
     * its checked state.
     */
    var checkbox: CheckBoxFieldButton? = null
        private set

    private var labelView: FormTextLabelTextView? = null
    /**
     * Keyed by option name, so a repeated name keeps only the last button in this map, while
     * field.options still reaches every button through option.view.
     */
    @JvmField
    val optionFields = mutableMapOf<String, CheckBoxFieldButton>()
    /**
     * Starts as this container and is swapped for the horizontal row before any option is added.
     */
    private var optionsContainer: ViewGroup = this
    private var isErrorStatus: Boolean = false
    private var errorView: AppCompatTextView? = null
    private var errorMessage: String? = null

    /**
     * True only for an agreement that is not also marked optional; with both flags set it is
     * false, and isValid then takes the optional branch and returns true.
     */
    private val isAgreementRequired =
        field.params?.contains("TDFieldOptionIsAgreement") == true &&
            field.params?.contains("TDFieldOptionIsOptional") != true

    /**
     * Lazy initializer for composing field transition scene root.
     */
    private val sceneRootForTransition: ViewGroup? by lazy {
        // Resolved lazily on the first error toggle, when the view is normally already attached;
        // it falls back to the direct parent, and a null root means no animation.
        GardafenViewUtils.findParentViewGroupWithId(
            this,
            R.id.gardafen_screen_items_container
        )
            ?: parent as? ViewGroup
    }

    init {
        // Registers this view on the field; the agreement branch of getFieldValue finds this
        // container again through field.view.
        field.view = this
        orientation = VERTICAL
        // Fills the width and wraps the height.
        layoutParams =
            LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // Every builder appends with addView, so this call order fixes the top-to-bottom order:
        // divider, title, optional row, options, error line.
        setTopDivider()
        setTitle()

        if (isHorizontalLayout) {
            setHorizontalContainer()
        }

        setFieldOptions()
        setErrorView()
    }

    private fun setTitle() {
        // No label is created when the title is blank or the hide-title flag is set; labelView
        // then stays null and showErrorView leaves the title color alone.
        if (field.title.isNotBlank()) {
            val hideTitle = field.params?.contains("TDFieldOptionHideTitle") == true

            if (!hideTitle) {
                val label = FormTextLabelTextView(activity)
                label.text = field.title ?: ""
                label.layoutParams =
                    LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        bottomMargin =
                            label.resources.getDimensionPixelSize(R.dimen.gardafen_checkbox_title_bottom_margin)
                    }
                label.setFormTextLabelAccessibilityDelegate(field = field)
                // showErrorView restores this same color when the error is hidden.
                label.setTextColor(0xFF565757.toInt())
                label.setTypography(Typography.Input.STRONG)
                addView(label)
                labelView = label
            }
        }
    }

    private fun setHorizontalContainer() {
        // A plain LinearLayout defaults to horizontal orientation, so the options added to it line
        // up side by side.
        val horizontalContainer = LinearLayout(context)
        addView(horizontalContainer)
        optionsContainer = horizontalContainer
    }

    private fun setTopDivider() {
        val hasBottomDivider = field.params?.contains("TDFieldOptionHasBottomDivider") == true
        // The divider goes above the title only when the bottom-divider flag is set.
        if (!hasBottomDivider) return

        val showDividerBetweenItem = field.params?.contains("TDFieldOptionShowDividerBetweenItems") == true
        // The between-items flag picks the vertical-margin dimension, so this top divider is
        // spaced like the per-item dividers.
        val separatorMargin = if (showDividerBetweenItem) {
            R.dimen.gardafen_checkbox_divider_vertical_margin
        } else {
            R.dimen.gardafen_checkbox_divider_bottom_margin
        }
        addView(createDivider(resources.getDimensionPixelSize(separatorMargin)))
    }

    private fun setFieldOptions() {
        field.options.forEachIndexed { index, option ->
            val checkboxField = createOptionView(index, option)

            if (isHorizontalLayout) {
                // Casts the params that CheckBoxFieldButton.create already set; options in the row
                // wrap their width and get a 16 dp end margin.
                checkboxField.layoutParams =
                    (checkboxField.layoutParams as MarginLayoutParams).apply {
                        width = ViewGroup.LayoutParams.WRAP_CONTENT
                        marginEnd = NumberUtils.dpToPx(16)
                    }
            }

            optionsContainer.addView(checkboxField)
            // Links the option to its button; getFieldValue, setCheckOnForOptionName,
            // setOptionErrorStatus and didSelectCheckbox all reach buttons through option.view.
            option.view = checkboxField

            optionFields[option.name] = checkboxField
            checkboxField.setLabels()
            // Only a check hides a visible error; unchecking never brings it back, that takes
            // another setErrorStatus call.
            checkboxField.addCheckedChangeListener { _, isChecked: Boolean ->
                if (isChecked) {
                    if (errorView?.visibility == VISIBLE) {
                        showErrorView(false)
                    }
                }
            }

            // Runs after every option, the last one included.
            setFiledOptionItemSeparator(option)
            checkbox = checkboxField
        }
    }

    private fun setErrorView() {
        // The error line starts GONE and is added last, so it sits under all options; its icon is
        // tinted with the same color the title takes while the error shows.
        errorView =
            AppCompatTextView(context).apply {
                id = View.generateViewId()
                visibility = GONE
                compoundDrawablePadding = NumberUtils.dpToPx(8)
                layoutParams =
                    LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        bottomMargin = NumberUtils.dpToPx(8)
                    }
                setTextColor(0xFF181919.toInt())
                setTypography(Typography.Input.DEFAULT)
                setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_alert_warning_2,
                    0,
                    0,
                    0
                )
                setCompoundDrawablesColorFilter(0xFFC9311A.toInt())
            }

        // Makes this container the accessibility label of the error text, using the id generated
        // just above.
        setLabelFor(errorView!!.id)
        addView(errorView)
    }

    private fun createOptionView(
        index: Int,
        option: FieldOption
    ): CheckBoxFieldButton {
        // The mode comes from getCheckboxMode, which subclasses can override to build other kinds
        // of buttons.
        val checkboxView = CheckBoxFieldButton.create(
            formCheckboxContainer = this,
            activity = activity,
            controller = controller,
            fieldOption = option,
            checkboxMode = getCheckboxMode(),
            i = index
        )

        return checkboxView
    }

    protected open fun getCheckboxMode() = CheckBoxFieldButton.Mode.MODE_CHECKBOX

    private fun setFiledOptionItemSeparator(option: FieldOption) {
        val optionField = option.field

        // Reads the flag from the option's own field, not from the container's params; in
        // horizontal mode no per-item divider is added.
        if (optionField.params?.contains("TDFieldOptionShowDividerBetweenItems") == true && !isHorizontalLayout) {
            addView(
                createDivider(
                    resources.getDimensionPixelSize(R.dimen.gardafen_checkbox_divider_vertical_margin)
                )
            )
        }
    }

    /**
     * For options a and b with only b checked: no flags gives {a=N, b=Y}; the full-bool flag gives
     * {a=NO, b=YES}; the array flag gives a list holding b's text.
     */
    override fun getFieldValue(): Any? {
        if (field.params?.contains("TDFieldOptionReturnArray") == true) {
            val result =
                field.options
                    .filter { (it.view as? CheckBoxFieldButton)?.isChecked == true }
                    .map { it.text }
            return result
        } else if (field.params?.contains("TDFieldOptionIsAgreement") == true) {
            // The agreement shape is {fieldName={agreement_id="7", accepted=true}} for an action
            // data id of 7; optInt yields 0 for a missing id, so it becomes "0".
            val container = field.view as? FormCheckboxContainer
            val agreementData = field.action?.data
            if (container != null && agreementData != null) {
                val mappedValues =
                    hashMapOf(
                        "agreement_id" to agreementData.optInt("agreement_id").toString(),
                        "accepted" to (container.checkbox?.isChecked ?: false)
                    )
                return hashMapOf(field.name to mappedValues)
            }
        }

        // Also reached by an agreement field whose view is not this type or whose action has no
        // data.
        return HashMap(
            field.options.associate {
                it.name to
                    if ((it.view as? CheckBoxFieldButton)?.isChecked == true) {
                        if (field.params?.contains("TDFieldOptionReturnFullBool") == true) "YES" else "Y"
                    } else {
                        if (field.params?.contains("TDFieldOptionReturnFullBool") == true) "NO" else "N"
                    }
            }
        )
    }

    /**
     * Only a HashMap is read, so a list such as the array output is ignored. String entries count
     * as checked only when they equal the marker getFieldValue writes for the current flags, a
     * nested map is read through its accepted Boolean, and every other value unchecks the option.
     */
    override fun setFieldValue(value: Any) {
        if (value !is HashMap<*, *>) {
            return
        }
        value.keys.forEach {
            if (it is String) {
                var shouldSetCheck = false
                val valueObj = value[it]
                if (valueObj is String) {
                    shouldSetCheck =
                        valueObj == if (field.params?.contains("TDFieldOptionReturnFullBool") == true) "YES" else "Y"
                } else if (valueObj is HashMap<*, *>) {
                    val isAccepted = valueObj["accepted"]
                    shouldSetCheck = if (isAccepted is Boolean) isAccepted else false
                }
                // Keys that match no option name are dropped, because setCheckOnForOptionName then
                // just returns false.
                setCheckOnForOptionName(shouldSetCheck, it)
            }
        }
    }

    override fun isErrorStatus() = isErrorStatus

    override fun setErrorStatus(isError: Boolean) {
        // Uses the message stored by setErrorMessage; if none was set, the buttons are flagged but
        // the error line stays hidden.
        isErrorStatus = isError
        setOptionErrorStatus(isError, null, errorMessage)
    }

    private fun setOptionErrorStatus(
        isError: Boolean,
        fieldOptionName: String?,
        errorMessage: String? = null
    ) {
        // A null or empty name targets every option; only buttons that report themselves invalid
        // get the new status, so valid ones keep their old one.
        field.options
            .filter { fieldOptionName.isNullOrEmpty() || it.name == fieldOptionName }
            .mapNotNull { it.view as? CheckBoxFieldButton }
            .filter { !it.isValid }
            .forEach { it.isErrorStatus = isError }

        errorView?.text = errorMessage
        // The error line shows only for an error that has a message; the message passed here also
        // replaces the text even when it is being hidden.
        showErrorView(isError && errorMessage != null)
    }

    private fun showErrorView(show: Boolean) {
        // Starts the transition before the visibility change so the layout change below is
        // animated.
        beginDelayedTransitionForParent()
        errorView?.visibility = if (show) VISIBLE else GONE
        labelView?.setTextColor(if (show) 0xFFC9311A.toInt() else 0xFF565757.toInt())
    }

    private fun beginDelayedTransitionForParent() {
        sceneRootForTransition?.let { TransitionManager.beginDelayedTransition(it) }
    }

    /**
     * Returns true at the first option with this name that has a button, even when its state is
     * unchanged; isChecked is only written when it differs, so no redundant change callback fires.
     */
    fun setCheckOnForOptionName(shouldSetCheck: Boolean, fieldOptionName: String): Boolean {
        field.options.forEach {
            if (it.name == fieldOptionName) {
                val fieldOption = it.view
                if (fieldOption is CheckBoxFieldButton) {
                    if (shouldSetCheck && !fieldOption.isChecked) {
                        fieldOption.isChecked = true
                    } else if (!shouldSetCheck && fieldOption.isChecked) {
                        fieldOption.isChecked = false
                    }
                    return true
                }
            }
        }
        return false
    }

    override fun getBottomMargin(): Int {
        // A single option without text needs no bottom spacing
        if (this.field.options.size == 1 && this.field.options.first().text.isBlank()) {
            return 0
        }
        return resources.getDimensionPixelSize(
            R.dimen.gardafen_checkbox_bottom_padding
        )
    }

    override fun setErrorMessage(errorMessage: String?) {
        this.errorMessage = errorMessage
    }

    override fun isValid(): Boolean {
        // Required agreement: every button must be valid; optional field: always valid; otherwise
        // at least one option must be checked.
        return if (isAgreementRequired) {
            allSelected()
        } else if (this.field.params?.contains("TDFieldOptionIsOptional") == true) {
            true
        } else {
            optionFields.any { it.value.isChecked }
        }
    }

    /**
     * Used as the %s in the generic error message; order of use is title, then the agreement
     * wording, then the field name.
     */
    private fun getFieldTitle() =
        if (!field.title.isNullOrEmpty()) {
            field.title
        } else {
            when (isAgreementRequired) {
                true -> "Required agreement".localizedOrDefault()
                else -> field.name
            }
        }

    /**
     * Returns null when the field is valid. A failing agreement first uses a string found under
     * validation_error_string, then a message chosen by field name; other failing non-optional
     * fields get the generic message with the title.
     */
    override fun getFieldErrorMessage(): String? {
        if (isAgreementRequired) {
            if (!allSelected()) {
                return when (val validationErrorString = Misc.fieldDataObject(field, "validation_error_string")) {
                    is String -> validationErrorString
                    else -> {
                        when (field.name) {
                            "sharing_phi_disclosure" -> "Please confirm that you agree to Examplecare's ${"health information release policy in order to continue.".localized()}"
                            "terms_of_service", "termsAndConditions" -> "Please confirm that you agree ${"to the Terms and Conditions and Privacy Policy in order to continue.".localized()}"
                            else -> "Please accept the required agreements in order to continue.".localized()
                        }
                    }
                }
            }
        } else if (!field.params.contains("TDFieldOptionIsOptional") && !isValid()) {
            return "%s must have at least one selected item.".localized(getFieldTitle())
        }
        return null
    }

    // True when every option is valid; used when the agreement is required.
    fun allSelected(): Boolean = optionFields.values.all { it.isValid }

    override fun onConfigurationChanged() {
        // Re-applies the label typography and forwards the change to every option button.
        labelView?.setTypography(Typography.Input.STRONG)
        optionFields.forEach { it.value.onConfigurationChanged() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Re-apply the field's layout params once attached
        UIFactory.Helpers.applyFieldLayoutParams(activity, field)
    }

    /**
     * Clears the error status on every button that is currently showing one.
     */
    open fun didSelectCheckbox(button: CheckBoxFieldButton?) {
        field.options
            .mapNotNull { it.view as? CheckBoxFieldButton }
            .filter { it.isErrorShowing }
            .forEach { it.isErrorStatus = false }
    }

    override fun conditionalFieldAction() {
        // no default action
    }

    /**
     * The height comes from the shared separator dimension and the given margin goes below; the
     * line is kept out of accessibility and focus.
     */
    private fun createDivider(margin: Int): View =
        View(activity).apply {
            layoutParams =
                LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    resources.getDimensionPixelSize(R.dimen.gardafen_general_separator)
                ).apply { bottomMargin = margin }
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            isFocusable = false
            setBackgroundColor(
                ResourcesCompat.getColor(
                    resources,
                    R.color.secondaryGrayColor,
                    null
                )
            )
        }

    // Reads a non-null string value, logging and returning null on failure
    private fun JSONObject.getStringOrNull(key: String): String? {
        // Absent keys and explicit JSON nulls both give null before getString is tried.
        if (!has(key) || isNull(key)) return null
        return try {
            getString(key)
        } catch (e: Exception) {
            Logger.TDLogE(this, e.message)
            null
        }
    }

    /**
     * Returns true only when the property was handled.
     */
    override fun applyProperty(property: FieldProperty): Boolean =
        when (property.type) {
            FieldProperty.Type.CLEAR_INPUT -> {
                optionFields.forEach {
                    val fieldOption = it.value
                    if (fieldOption.isChecked) {
                        fieldOption.isChecked = false
                    }
                }
                true
            }
            FieldProperty.Type.IS_ERROR_STATUS -> {
                // Set before parsing, so it is set even when the value cannot be read as a
                // boolean.
                setValidationHandledByActionState(true)
                // Lowercasing makes "TRUE" parse, while text such as "yes" gives null and the
                // branch returns false; with no option name every option is targeted.
                property.value?.lowercase()?.toBooleanStrictOrNull()?.let {
                    setOptionErrorStatus(
                        it,
                        property.data?.getStringOrNull("fieldOptionName")
                    )
                    return true
                }
                false
            }
            FieldProperty.Type.IS_SELECTED -> {
                // Both a boolean value and an option name are required; the result is whether a
                // matching button was found.
                property.value?.lowercase()?.toBooleanStrictOrNull()?.let { shouldCheckOn ->
                    property.data?.getStringOrNull("fieldOptionName")?.let { fieldOptionName ->
                        return setCheckOnForOptionName(shouldCheckOn, fieldOptionName)
                    }
                }
                false
            }
            else -> false
        }

    companion object {
        /**
         * Declared as var, so other code can reassign this type key.
         */
        var TYPE = "formCheckboxContainer"

        /**
         * Creates a FormCheckboxContainer and adds it to the appropriate container.
         */
        fun create(
            context: MainActivity,
            root: ViewGroup,
            field: Field,
            position: Int,
            controllerActions: IFieldControllerActions
        ): Boolean {
            val view = FormCheckboxContainer(context, field, controllerActions)
            // Returns whatever addFieldWithParams reports, and applies the field's layout params
            // in either case.
            return UIFactory.Helpers.addFieldWithParams(context, root, position, view, field).also {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
        }
    }
}
