/*
 * Builds one vertical form row: an optional title and helper text, an input container chosen by
 * FormFieldContainerViewFactory, and a hidden message line beneath it. Most getters and actions
 * pass through to that container, cast to the editable, dropdown, progress, date or time subtype,
 * and do nothing when the cast fails. Option strings in the field's params control the margins,
 * the fractional widths, whether the title shows, and whether focus or editing is allowed.
 * setFormStatus and setErrorStatus drive the error and warning display by recoloring the title,
 * toggling the message line inside a delayed transition and setting the container status. The
 * constructor stores itself as the Field's view, so the definition and the view refer to each
 * other.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.text.SpannableStringBuilder
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.AsyncValidationListener
import com.gardafen.members.sdk.utils.DefaultFieldValidationHandler
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.IFieldValidationHandler
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.GardafenViewUtils
import com.gardafen.members.sdk.utils.accessibility.FormTextFieldContainerAccessibilityDelegate
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.extensions.setCompoundDrawablesColorFilter
import com.gardafen.members.sdk.utils.extensions.setImageResourceWithSideMargins
import com.gardafen.members.sdk.utils.extensions.setTypography
import com.gardafen.members.sdk.utils.field.IFieldPropertyAware
import com.gardafen.members.sdk.utils.setContentDescription
import com.gardafen.members.sdk.views.form.text.field.container.DatePickerFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.DropDownFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.EditableTextFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer
import com.gardafen.members.sdk.views.form.text.field.container.ProgressFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.TimePickerFormContainerView
import com.gardafen.members.sdk.views.form.text.utils.FormFieldContainerViewFactory
import com.gardafen.members.sdk.views.form.text.utils.FormFieldUtils
import com.gardafen.members.sdk.views.form.text.utils.errorExplanation
import com.gardafen.members.sdk.views.form.text.utils.isValid
import com.gardafen.ui.NumberUtils
import kotlin.math.roundToInt

/**
 * Text Input field.
 *
 * This container consist of:
 *  • a title view
 *  • a form container view. This can be:
 *      - an editable box containing the input and a possible clear button
 *      - a dropdown with a button for selecting options
 *
 * @param mainAct parent activity
 * @param tdField field static definition. This defines how the [FormTextFieldContainer] will
 * be displayed and the expected input
 */
class FormTextFieldContainer(
    private val mainAct: ActivityBase,
    controller: BaseViewController?,
    private val tdField: Field
): LinearLayout(mainAct), FieldValueHandler, IFieldPropertyAware, IFieldValidationHandler by DefaultFieldValidationHandler(tdField)
{
    companion object {
        const val TYPE = "formTextField"
        const val HELPER_TEXT_KEY = "helperText"

        /**
         * Builds a Field from only a value and a placeholder through the factory, then constructs
         * the container the same way newInstance does.
         */
        @JvmStatic
        fun createWithSeparateField(activityBase: ActivityBase, value: String, placeholder: String,
                                    controller: BaseViewController?): FormTextFieldContainer {
            return newInstance(
                activityBase,
                FormFieldContainerViewFactory.getNewFieldData(value, placeholder),
                controller
            )
        }

        /**
         * Used to instantiate the [FormTextFieldContainer]
         *
         * @param activityBase parent activity
         * @param field field static definition. This defines how the [FormTextFieldContainer] will
         * be displayed and the expected input
         * @param controller [BaseViewController] that this view is part of
         * @return newly created [FormTextFieldContainer] instance
         */
        @JvmStatic
        fun newInstance(activityBase: ActivityBase, field: Field, controller: BaseViewController?): FormTextFieldContainer {
            return FormTextFieldContainer(activityBase, controller, field)
        }

        /**
         * Returns whatever addFieldWithParams reports. The first-responder marking and the
         * ConstraintLayout layout step both happen whether or not that add succeeds.
         */
        @JvmStatic
        fun create(activityBase: ActivityBase, root: ViewGroup, field: com.gardafen.members.sdk.data.Field,
                   verticalPosition: Int, viewController: BaseViewController): Boolean
        {
            // Instantiate the container
            val formTxt: FormTextFieldContainer = newInstance(activityBase, field, viewController)

            // Form condition
            if (field.params?.contains("TDFieldOptionFirstResponder") == true) {
                // The controller keeps this container as its inputOnDemand. With several
                // first-responder fields, the last one created wins.
                viewController.inputOnDemand = formTxt
            }

            // Attach on the parent layout
            val result: Boolean = UIFactory.Helpers.addFieldWithParams(activityBase, root, verticalPosition, formTxt, field)
            // Field layout params are applied only for ConstraintLayout roots. Other root types
            // rely on addFieldWithParams alone.
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(activityBase, field)
            }

            // done
            return result
        }
    }

    // format container status
    sealed class FormStatus {
        /**
         * Default clears the message line, Error shows a message with error styling, and Warning
         * shows a message with warning styling. See setFormStatus.
         */
        object Default : FormStatus()
        data class Error(val message: String) : FormStatus()
        data class Warning(val message: String) : FormStatus()
    }

    //#region == View elements
    private var isErrorStatus = false
    private var formStatus: FormStatus = FormStatus.Default
    //#endregion

    //#region == Private properties
    val titleView: AppCompatTextView?

    val helperTextView: AppCompatTextView?

    val formContainer: FormContainer

    /**
     * Shared by error and warning messages. Only its text and icon tint tell them apart.
     */
    val errorView: TextView

    /**
     * Holds MATCH_PARENT after setup, then the last measured width, or the fractional width chosen
     * in onLayout. onLayout compares against it to avoid reassigning an unchanged width.
     */
    private var _width = 0

    private var _height = 0

    /**
     * Prefers the screen items container ancestor so the transition animates the whole screen
     * list, and falls back to the direct parent. Lazy evaluation keeps whatever is found on first
     * use, including null, for the life of the view.
     */
    private val sceneRootForTransition: ViewGroup? by lazy {
        GardafenViewUtils.findParentViewGroupWithId(this, R.id.gardafen_screen_items_container) ?:
        parent as? ViewGroup
    }
    //#endregion

    //#region == Helper properties
    private fun getProgressContainer(): ProgressFormContainer? {
        return formContainer as? ProgressFormContainer
    }

    private fun getDatePickerContainer(): DatePickerFormContainer? {
        return formContainer as? DatePickerFormContainer
    }

    val title: String get() {
        return titleView?.text?.toString() ?: ""
    }

    val helperText: String? get() {
        return helperTextView?.text?.toString()
    }

    /**
     * Null unless the container is a dropdown whose dropDown view has the full-width spinner type.
     */
    val dropDown: PulseFullWidthSpinner? get() {
        return (formContainer as? DropDownFormContainer)?.dropDown as? PulseFullWidthSpinner
    }

    val downArrow: ImageView? get() {
        return (formContainer as? DropDownFormContainer)?.downArrow as? ImageView
    }

    val closeButton: ImageView? get() {
        return (formContainer as? EditableTextFormContainer)?.closeButton as? ImageView
    }

    /**
     * These casts are unchecked, so a container whose statusContainer or leftIcon has another type
     * throws here instead of returning null.
     */
    val statusContainer: ViewGroup get() {
        return formContainer.statusContainer as ViewGroup
    }

    val leftIcon: ImageView get() {
        return formContainer.leftIcon as ImageView
    }

    val editText: EditText? get() {
        return (formContainer as? EditableTextFormContainer)?.textInputView
    }

    /**
     * Reads and writes the container's displayed text. This may differ from getFieldValue, which
     * reads the container's fieldValue.
     */
    var text: String
        get() {
        return formContainer.text
    }

        set(value) {
        formContainer.text = value
    }

    /**
     * Any of the three options makes the field non-editable. Fields without params, or with none
     * of these options, are editable.
     */
    fun isEditable(): Boolean{
        return when {
            tdField.params != null && tdField.params?.contains("TDFieldOptionIgnore") == true -> false // Fields with this option are not enabled
            tdField.params != null && tdField.params?.contains("TDFieldOptionLocked") == true -> false
            tdField.params != null && tdField.params?.contains("TDFieldOptionViewOnly") == true -> false
            else -> true
        }
    }

    /**
     * Stored on the container, which decides what bypassing means for validation.
     */
    var bypassIsValid: Boolean
        get() {
        return formContainer.bypassIsValid
    }

        set(value) {
        formContainer.bypassIsValid = value
    }

    override fun isErrorStatus(): Boolean {
        return isErrorStatus
    }

    /**
     * Used by validation. Unlike setFormStatus, it does not change formStatus, so getFormStatus
     * may still report Default while the error is shown.
     */
    override fun setErrorStatus(value: Boolean) {
        isErrorStatus = value

        // Handle error view
        beginDelayedTransitionForParent()
        // The line appears only when an error is set and a message is already present. Callers
        // must set the text first, or an error with no message stays hidden.
        errorView.visibility = if (value && errorView.text?.isNotEmpty() == true) View.VISIBLE else View.GONE
        // The icon tint is reset on every call because setWarningStatus tints the same view
        // differently.
        errorView.setCompoundDrawablesColorFilter(0xFFC9311A.toInt())

        // Handle title color
        titleView?.setTextColor(if (value) 0xFFC9311A.toInt() else 0xFF565757.toInt())

        // Handle field color
        formContainer.setStatus(if (value) FormContainer.Status.ERROR else FormContainer.Status.DEFAULT)
    }

    /**
     * Retrieve the current status of this field
     *
     * @return current [FormStatus] for this field
     */
    fun getFormStatus(): FormStatus
    {
        return formStatus
    }

    /**
     * Update the current form status
     *
     * @param value new status
     */
    fun setFormStatus(value: FormStatus)
    {
        // The stored status changes before any view update, so getFormStatus reflects the request
        // even for branches that only partly restyle.
        formStatus = value
        when {
            (value is FormStatus.Default) -> {
                // Transitions only when the line is actually visible, which avoids an empty
                // animation on repeated Default calls.
                if (errorView.visibility == View.VISIBLE) {
                    beginDelayedTransitionForParent()
                    errorView.visibility = View.GONE
                }
                // Default restores the title color only. The container status and isErrorStatus
                // keep whatever an earlier error or warning set.
                titleView?.setTextColor(0xFF565757.toInt())
            }
            (value is FormStatus.Error) -> {
                // Set error
                this.setErrorMessage(value.message)
                // Message first, then status, because setErrorStatus shows the line only when text
                // is non-empty.
                this.setErrorStatus(true)
            }
            (value is FormStatus.Warning) -> setWarningStatus(value.message)
        }
    }
    //#endregion

    //#region == FieldValueHandler
    /**
     * Overriding FieldValueHandler method.
     *
     * This will return format container text value
     *
     */
    override fun getFieldValue(): String? {
        return formContainer.fieldValue
    }
    //#endregion

    //#region == Overriding methods
    override fun setFieldValue(fieldValue: Any) {
        (fieldValue as? String)?.let {
            // Values that are not Strings are ignored silently.
            formContainer.fieldValue = it
        }
    }

    override fun getField(): com.gardafen.members.sdk.data.Field {
        return tdField
    }

    /**
     * Reports focus from the container's status, not from Android view focus.
     */
    override fun hasFocus(): Boolean {
        return (formContainer.getStatus() == FormContainer.Status.FOCUSED)
    }

    /**
     * Drops the container to DEFAULT status before the framework clears focus, so the visual focus
     * state does not linger.
     */
    override fun clearFocus() {
        stopEditing()
        super.clearFocus()
    }

    /**
     * Turning focus on is refused for locked or view-only fields. Turning it off always passes to
     * the container and to the superclass.
     */
    override fun setFocusable(focus: Boolean) {
        // Special case check
        if (focus &&
            ((tdField.params?.contains("TDFieldOptionLocked") == true) || (tdField.params?.contains("TDFieldOptionViewOnly") == true))
        )
        {
            return
        }

        formContainer.setContainerFocusable(focus)
        super.setFocusable(focus)
    }

    override fun setFocusableInTouchMode(focus: Boolean) {
        // Unlike setFocusable, touch-mode focus is blocked only by the locked option.
        if (focus && tdField.params?.contains("TDFieldOptionLocked") == true) {
            return
        }

        formContainer.setContainerFocusableInTouchMode(focus)
        super.setFocusableInTouchMode(focus)
    }

    override fun sendAccessibilityEvent(eventType: Int) {
        // The event goes to the embedded input first because this container is not important for
        // accessibility itself.
        getChildViewWhichTakesFocus()?.sendAccessibilityEvent(eventType) // Redirect event to embedded input view
        super.sendAccessibilityEvent(eventType)
    }

    private fun getChildViewWhichTakesFocus(): View? {
        return when(formContainer) {
            is EditableTextFormContainer -> formContainer.textInputView
            is DropDownFormContainer -> formContainer.dropDown
            is ProgressFormContainer -> formContainer.spinner

            // add more return as needed
            else -> null
        }
    }

    /**
     * Contributes no extra bottom spacing to the form layout.
     */
    override fun getBottomMargin(): Int {
        return 0
    }

    /**
     * Example: a 40 px title, a 20 px helper, an 8 px container top margin and a 50 px container
     * give 40 + 20 + 8 + 25 = 93. Missing views contribute nothing.
     */
    override fun getBaseline(): Int {
        // Baseline sits at the vertical middle of the form container, below title and helper text
        var baseline = 0
        titleView?.let { baseline += it.measuredHeight }
        helperTextView?.let { baseline += it.measuredHeight }
        (formContainer as? View)?.let { containerView ->
            (containerView.layoutParams as? ViewGroup.MarginLayoutParams)?.let { baseline += it.topMargin }
            baseline += (containerView.measuredHeight / 2f).roundToInt()
        }
        return baseline
    }

    // Adopt IFieldPropertyAware
    override fun applyProperty(property: FieldProperty): Boolean
    {
        return when(property.type) {
            // Clearing also resets a dropdown to index 0. Returning true tells the caller the
            // property was handled, even when the cast to dropdown fails.
            FieldProperty.Type.CLEAR_INPUT -> { text = ""; setDropdownSelection(0); true }
            FieldProperty.Type.UPDATE_DROPDOWN_INPUT -> { (formContainer as? DropDownFormContainer)?.updateDropDown(property); true }

            // Add other custom test as needed
            else -> false
        }
    }

    /**
     * Fractional widths apply only when the parent uses RelativeLayout params. Other parents keep
     * the width set during setup.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        if (parent == null || layoutParams == null || layoutParams !is RelativeLayout.LayoutParams) {
            return
        }

        // Get the size of the parent when laid out
        val parentWidth = (parent as View).width

        // Base margin value
        val horizontalMargin = 1.5f * if (parent is FormCellWithCheckMultiple)
            // Cells inside FormCellWithCheckMultiple use the inner side margin and other parents
            // use the general margin, and either one is scaled by 1.5.
            mainAct.pixDimen(com.gardafen.members.sdk.R.dimen.gardafen_cell_inner_side_margin)
        else
            mainAct.pixDimen(com.gardafen.members.sdk.R.dimen.gardafen_general_horizontal_margin)
        val horizontalMarginValue = horizontalMargin.roundToInt()

        // Compute new width
        tdField.params?.let {
            // Verify if should be 1/3rd, 2/3rd, or 1/2 of the parent
            val intervalSize = when {
                // Example with a 900 px parent and a 24 px scaled margin: a third is 300 - 24 =
                // 276, two thirds is 600 - 24 = 576 and a half is 450 - 24 = 426. The first
                // matching option wins.
                it.contains("TDFieldOptionThirdSize") -> (parentWidth / 3f).roundToInt() - horizontalMarginValue
                it.contains("TDFieldOptionTwoThirdsSize") -> (parentWidth / 1.5f).roundToInt() - horizontalMarginValue
                it.contains("TDFieldOptionHalfSize") -> (parentWidth / 2f).roundToInt() - horizontalMarginValue
                else -> null
            }

            // If exist and is different than current value, set it
            intervalSize?.let { intSz ->
                if (intSz != _width) {
                    // Written only when the size differs from _width, which onMeasure also
                    // updates, so an unchanged measured width skips the write.
                    layoutParams.width = intSz
                    _width = intSz
                }
            }
        }
    }

    override fun conditionalFieldAction() {
        // do nothing
    }

    /**
     * Only date pickers react, by recomputing their text size.
     */
    override fun onConfigurationChanged() {
        getDatePickerContainer()?.setTextSize()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Keeps the last measured size so onLayout can tell whether a fractional width still needs
        // applying.
        if (_width != measuredWidth || _height != measuredHeight) {
            _width = measuredWidth
            _height = measuredHeight
        }
    }

    /**
     * Only the container is enabled or disabled. The View's own enabled flag is left untouched
     * because super is not called.
     */
    override fun setEnabled(enabled: Boolean) {
        formContainer.setContainerEnabled(enabled)
    }
    //#endregion

    //#region == Public methods
    fun setLeftIconDrawable(drawableIconResource: Int, leftMargin: Int, rightMargin: Int) {
        (formContainer.leftIcon as? ImageView)?.setImageResourceWithSideMargins(
            drawableIconResource,
            leftMargin,
            rightMargin
        )
    }

    /**
     * Does nothing for non-dropdown containers. Range handling belongs to the container.
     */
    fun setDropdownSelection(index: Int) {
        (formContainer as? DropDownFormContainer)?.setDropdownSelection(index)
    }

    fun forceFocus() {
        // Special case check
        if ((tdField.params?.contains("TDFieldOptionLocked") == true) || (tdField.params?.contains("TDFieldOptionViewOnly") == true))
        {
            return
        }

        formContainer.setStatus(FormContainer.Status.FOCUSED)
        titleView?.setTextColor(0xFF565757.toInt())
    }

    fun setInitialValue()
    {
        getDatePickerContainer()?.setInitialValue()
    }

    fun setDropDownSelectedListener(listener: DropDownSelectedListener) {
        (formContainer as? DropDownFormContainer)?.dropDownSelectedListener = listener
    }

    /**
     * Set on the base container, so it applies to every container type.
     */
    fun setItemChangedListener(listener: DropDownFormContainer.ItemChangedListener) {
        formContainer.itemChangedListener = listener
    }

    fun removeDownArrow()
    {
        // The arrow is removed from the status container. Later calls find no arrow through
        // downArrow only if the container stops returning it.
        downArrow?.let { arrow ->
            statusContainer.removeView(arrow)
        }
    }

    fun setTimeInterval(interval: Float) {
        getDatePickerContainer()?.setTimeInterval(interval)
    }

    /**
     * Provide own async validation
     *
     * @param listener async validation listener
     */
    fun setOnAsyncValidationListener(listener: AsyncValidationListener) {
        formContainer.asyncValidationListener = listener
    }

    /**
     * Clears any error or warning line and then forces the focused look, so the focused status
     * overrides the one Default left behind.
     */
    fun setInEditMode()
    {
        this.setFormStatus(FormStatus.Default)
        formContainer.setStatus(FormContainer.Status.FOCUSED)
    }

    /**
     * Shows the time icon on time pickers, and hides the activity-level error for every container
     * type.
     */
    fun activateCalendarTimeView()
    {
        (formContainer as? TimePickerFormContainerView)?.showTimeIcon()
        mainAct.hideError()
    }

    fun setOnDeactivatedListener(listener: EditableTextFormContainer.DeactivationListener)
    {
        (formContainer as? EditableTextFormContainer)?.onDeactivatedListener = listener
    }

    fun setEditTextActionListener(listener: EditableTextFormContainer.EditTextActionListener?) {
        (formContainer as? EditableTextFormContainer)?.editTextActionListener = listener
    }

    fun stopEditing() {
        formContainer.setStatus(FormContainer.Status.DEFAULT)
    }

    /**
     * Regaining window focus, for example after a popup closes, collapses an open dropdown.
     */
    fun onRootWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            closeDropDown()
        }
    }
    //#endregion

    //#region == Subs Actions
    /**
     * Set the text from a SpannableStringBuilder
     *
     * @param spb SpannableStringBuilder object
     */
    fun setDecoratedText(spb: SpannableStringBuilder) {
        // Spans are dropped. Only the plain string reaches the container.
        setTextValue(spb.toString())
    }

    fun setTextValue(text: String) {
        this.text = text
    }

    fun startLoading() {
        getProgressContainer()?.isLoading = true
    }

    fun stopLoading() {
        getProgressContainer()?.isLoading = false
    }

    override fun setErrorMessage(text: String?) {
        errorView.text = text
    }

    /**
     * Reads the imported isValid extension property, not this function, so it does not recurse.
     */
    override fun isValid(): Boolean {
        return this.isValid
    }

    /**
     * Example: title "Email*" becomes "Email". An empty value gives the field's error_missing
     * template, or else "%s field is missing", localized with the field name.
     */
    override fun getFieldErrorMessage(): String? {
        // Display context-specific error message if found
        val fieldName = Misc.trimAsteriskFromStringEnd(getField().title)
        return if (getFieldValue().isNullOrEmpty()) {
            // field is missing
            Misc.fieldDataObject(getField(), "error_missing").let { errorMessage ->
                if (errorMessage is String)
                    StringUtils.localized(errorMessage, fieldName)
                else
                    StringUtils.localized("%s field is missing", fieldName)
            }
        } else {
            // Example: "abc" with explanation "Must contain @" gives "Email field is invalid: Must
            // contain @".
            StringUtils.localized("%s field is invalid", fieldName)
        }.let {
            // check for additional explanation
            val explanation = this.errorExplanation
            if (explanation != null) {
                // With regex validation the explanation replaces the generic sentence. Otherwise
                // it is appended after a colon.
                if (getField().params.contains("TDFieldOptionRegexValidation"))
                    // Regex validation shows the explanation alone
                    explanation
                else
                    "$it: $explanation"
            } else {
                it
            }
        }
    }
    //#endregion

    //#region == Private methods
    /**
     * setWarningStatus
     *
     * @param text Warning message
     */
    private fun setWarningStatus(text: String? = null) {
        // Unlike setErrorStatus, the warning line is shown even when the text is null or empty.
        // isErrorStatus is not touched.
        beginDelayedTransitionForParent()
        errorView.visibility = View.VISIBLE
        errorView.text = text ?: ""

        errorView.setCompoundDrawablesColorFilter(0xFFAA7605.toInt())
        titleView?.setTextColor(0xFF565757.toInt())
        formContainer.setStatus(FormContainer.Status.WARNING)
    }
    //#endregion

    //#region == Init
    private fun setupContainerMarginPadding(field: Field) {
        // Starts from the shared dimension values. Params can then double the side margins or zero
        // the vertical ones.
        var verticalMargin = resources.getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin)
        var horizontalLeftMargin = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
        var horizontalRightMargin = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)

        // Default width size
        _width = LayoutParams.MATCH_PARENT

        // Each option is checked once. Duplicate Indent entries would double the side margins
        // again.
        field.params.forEach { param ->
            when (param) {
                "TDFieldOptionIndent" -> {
                    // Special case to rise field indentation
                    horizontalLeftMargin *= 2
                    horizontalRightMargin *= 2
                }
                "TDFieldOptionDropdownConditional" -> {
                    // Special case to suppress top margin with conditional options and skip vertical padding params
                    field.topMargin = when {
                        (field.params?.contains("TDFieldOptionDropdownFirst") == true)
                                && (field.params?.contains("TDFieldOptionSkipVerticalPadding") == false) -> {
                            // For dropdown-conditional fields, the top margin is restored only for
                            // the first dropdown that does not skip vertical padding. Every other
                            // case gets 0.
                            resources.getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin)
                        }
                        else -> {
                            0
                        }
                    }

                    // Special case to suppress bottom margin if it's a single conditional field
                    verticalMargin = when {
                        (field.params?.contains("TDFieldOptionSingleConditional") == true) -> {
                            // The bottom margin is removed only for single conditional fields on
                            // this named screen.
                            if (field.screen.name == "ConsultationDermIntake") {
                                0
                            } else verticalMargin
                        }
                        else -> verticalMargin
                    }

                    // Special case to suppress top margin it's a single conditional field on a profile screen
                    field.topMargin = when {
                        (field.params?.contains("TDFieldOptionSingleConditional") == true) -> {
                            // The top margin is cleared for single conditional fields on this
                            // screen. The result is written back to the shared Field.
                            if (field.screen.name == "AccountProfileEdit") {
                                0
                            } else field.topMargin
                        }
                        else -> field.topMargin
                    }
                }

                // Add more cases if needed
                else -> { /* do nothing */ }
            }
        }
        // Example: with 16 px margins, Indent and a left padding of 4 dp at density 2, the left
        // margin is 32 + 8 = 40.
        val frameParams = LayoutParams(_width, LayoutParams.WRAP_CONTENT).apply {
            setMargins(
                horizontalLeftMargin + NumberUtils.dpToPx(field.padding.left).roundToInt(),
                NumberUtils.dpToPx(field.padding.top).roundToInt() + field.topMargin,
                horizontalRightMargin + NumberUtils.dpToPx(field.padding.right).roundToInt(),
                verticalMargin + NumberUtils.dpToPx(field.padding.bottom).roundToInt()
            )
        }
        // These are LinearLayout params. onLayout resizes only when the parent later supplies
        // RelativeLayout params.
        layoutParams = frameParams
    }

    private fun createContainerView(controller: BaseViewController?): FormContainer {
        return FormFieldContainerViewFactory.createContainer(tdField, mainAct, this, controller)
    }

    private fun createErrorView(): TextView
    {
        // The view is created hidden with a 4 dp top and left inset and a tinted leading alert
        // icon. It is attached as the last child.
        return AppCompatTextView(context).apply {
            id = View.generateViewId()

            visibility = View.GONE

            compoundDrawablePadding = NumberUtils.dpToPx(8)

            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = NumberUtils.dpToPx(4)
                leftMargin = NumberUtils.dpToPx(4)
            }
            setTextColor(0xFF181919.toInt())
            setTypography(Typography.Input.DEFAULT)

            setCompoundDrawablesWithIntrinsicBounds(com.gardafen.members.sdk.R.drawable.ic_alert_warning_2, 0, 0, 0)
            setCompoundDrawablesColorFilter(0xFFC9311A.toInt())

            setContentDescription(mainAct.resources.getString(com.gardafen.members.sdk.R.string.testing_missed_field))
            // Here this is the text view, so the outer container's addView appends it after the
            // input container.
            addView(this)
            // Runs after the title's setLabelFor call in init, so the container ends up labelling
            // the error view.
            this@FormTextFieldContainer.setLabelFor(id)
        }
    }

    private fun closeDropDown() {
        (formContainer as? DropDownFormContainer)?.closeDropDown()
    }

    fun beginDelayedTransitionForParent() {
        sceneRootForTransition?.let {
            TransitionManager.beginDelayedTransition(it)
        }
    }

    fun hideErrorView()
    {
        if (errorView.visibility == View.VISIBLE) {
            beginDelayedTransitionForParent()
            errorView.visibility = View.GONE
        }
    }

    fun setClickListener(clickListener: OnClickListener) {
        setOnClickListener(clickListener)
    }

    init
    {
        formStatus = FormStatus.Default
        // The definition now points at this view. Other code reaching the field gets this
        // container.
        tdField.view = this

        orientation = VERTICAL

        // Hiding the wrapper leaves TalkBack to the children and the delegate set at the end of
        // init.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO

        setupContainerMarginPadding(tdField)

        val title = tdField.title
        // The title and helper are created only for a non-empty title without the HideTitle
        // option. Otherwise both stay null.
        if (title.isNotEmpty())
        {
            // Create title view if needed
            if (tdField.params == null || tdField.params!!.contains("TDFieldOptionHideTitle") == false)
            {
                // check for dynamic title/helper text
                val titleToUse = tdField.title
                val helperText = FormFieldUtils.buildHelperText(tdField, context)
                // The children are added in order, so the title sits above the helper, followed by
                // the container and the error line.
                titleView = TitleView(context, titleToUse).also {
                    addView(it)
                }
                // The helper text is added only when buildHelperText returns non-null, and it is
                // hidden from accessibility.
                helperTextView = helperText?.let {
                    SubtitleView(context, it).also {
                        addView(it)
                        it.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                    }
                }
                getDatePickerContainer()?.setTextSize()
                // Makes the title the label for this container.
                setLabelFor(titleView.id)
            } else {
                titleView = null
                helperTextView = null
            }
        } else {
            titleView = null
            helperTextView = null
        }

        // Create container
        formContainer = createContainerView(controller).also {
            // Disabling is posted through the activity handler, so it runs after construction
            // finishes rather than during it.
            if (tdField.params?.contains("TDFieldOptionLocked") == true || tdField.params?.contains("TDFieldOptionViewOnly") == true) {
                mainAct.handler.post {
                    it.setContainerEnabled(false)
                }
            }
            addView(it as View)
        }

        // Create and add error view
        errorView = createErrorView()

        // Apply date picker text size
        getDatePickerContainer()?.setTextSize()

        // add TalkBack view
        ViewCompat.setAccessibilityDelegate(this, FormTextFieldContainerAccessibilityDelegate(this, tdField))
    }
    //#endregion

    private class TitleView(context: Context, titleToUse: String): AppCompatTextView(context)
    {
        /**
         * The title view fills the row width, uses the strong input typography and has a fixed
         * color.
         */
        init {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setTypography(Typography.Input.STRONG)
            setTextColor(0xFF565757.toInt())
            text = titleToUse
        }
    }

    private class SubtitleView(context: Context, subtitleToUse: String): AppCompatTextView(context)
    {
        /**
         * The helper text uses the same layout as the title but small body typography.
         */
        init {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setTypography(Typography.Body.SMALL)
            setTextColor(0xFF565757.toInt())
            text = subtitleToUse
        }
    }
}
