/*
 * A horizontal LinearLayout base for form field containers that turns the flag strings in the
 * Field's params into a status and optionally runs async validation of the field's value.
 * setStatus is the central path: it lets params flags override the requested status, then moves
 * the state-list background, the subclass hooks, the activity's keyboardOpen flag and the parent
 * FormTextFieldContainer's form status. Reads of fieldValue go through createFieldValue, while
 * writes go to the subclass's applyFieldValue. The AsyncValidator is built lazily on first use.
 * Its callbacks toggle the done and error icons and the loading state, then report through
 * processValidationResult.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.CallSuper
import androidx.core.view.children
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.AsyncValidationListener
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.PulseComponentStyle
import com.gardafen.members.sdk.utils.PulseStateListDrawable
import com.gardafen.members.sdk.utils.PulseStateListDrawable.DrawableStates
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.extensions.ViewUtils
import com.gardafen.members.sdk.views.DoneIcon
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.FormTextFieldContainer.FormStatus
import com.gardafen.members.sdk.views.form.text.AsyncValidator
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer.Status
import com.gardafen.members.sdk.views.form.text.utils.FormContainerViewsFactory
import com.gardafen.ui.NumberUtils
import org.json.JSONArray

abstract class BaseFormFieldContainerView(
    protected val tdField: Field,
    protected val mainAct: ActivityBase,
    protected val controller: BaseViewController?,
    componentStyle: PulseComponentStyle = PulseComponentStyle.createDefault()) :
    LinearLayout(mainAct), FormContainer {

    /**
     * The starting status comes from params alone, so a field whose params contain
     * "TDFieldOptionViewOnly" starts as VIEW_ONLY and every other field starts as DEFAULT.
     */
    private var status: Status = if (tdField.params?.contains("TDFieldOptionViewOnly") == true) {
        Status.VIEW_ONLY
    } else {
        Status.DEFAULT
    }

    override fun getStatus(): Status = status

    @CallSuper
    override fun setStatus(value: Status) {
        // Params flags beat the requested value, and ViewOnly is checked before Locked. For
        // example, setStatus(FOCUSED) on a field with only the Locked flag stores DISABLED.
        val newValue = when {
            tdField.params?.contains("TDFieldOptionViewOnly") == true -> Status.VIEW_ONLY
            tdField.params?.contains("TDFieldOptionLocked") == true -> Status.DISABLED
            else -> value
        }
        status = newValue

        when (newValue) {
            Status.DEFAULT -> {
                backgroundStateList.state = DrawableStates.DEFAULT
                onDefaultState()
                // Only DEFAULT clears keyboardOpen and FOCUSED sets it, so the other states leave
                // the keyboard flag as it was.
                mainAct.keyboardOpen = false
                formStatus = FormStatus.Default
            }
            Status.WARNING -> {
                backgroundStateList.state = DrawableStates.WARNING
                onWarningState()
            }
            Status.ERROR -> {
                backgroundStateList.state = DrawableStates.ERROR
                onErrorState()
            }
            Status.FOCUSED -> {
                backgroundStateList.state = DrawableStates.FOCUSED
                mainAct.keyboardOpen = true
                // Besides the hook, focusing resets the parent's form status to Default, clearing
                // a shown form-level status while the user edits.
                onFocusedState()

                (parent as? FormTextFieldContainer)?.also { (it).setFormStatus(FormStatus.Default) }
            }
            Status.VIEW_ONLY -> {
                backgroundStateList.state = DrawableStates.LOCKED
                // VIEW_ONLY hides every child of statusContainer and shows the lock icon instead.
                // DISABLED hides the same children but leaves the lock icon as it is.
                statusContainer?.children?.forEach { it.visibility = View.GONE }
                lockedIcon.visibility = View.VISIBLE
                onViewOnly()
            }

            Status.DISABLED -> {
                backgroundStateList.state = DrawableStates.DISABLED
                statusContainer?.children?.forEach { it.visibility = View.GONE }
                onDisabledState()
            }
            else -> {
            }
        }
    }

    /**
     * Write side of fieldValue. Each subclass decides how a string, or null, is shown in its own
     * views.
     */
    protected abstract fun applyFieldValue(value: String?)
    protected open fun onDefaultState() {}
    protected open fun onFocusedState() {}
    protected open fun onDisabledState() {}
    protected open fun onViewOnly() {}
    protected open fun onWarningState() {}
    protected open fun onErrorState() {}

    /**
     * Built for every instance, but this class makes it visible only in the VIEW_ONLY branch of
     * setStatus.
     */
    protected val lockedIcon = FormContainerViewsFactory.createLockedView(context)

    /** Async validation icons; only created when the field "params" request async validation */
    protected val iconDone: DoneIcon?
    protected val iconAsyncValidationError: ImageView?

    protected var formStatus: FormStatus
        get() = (parent as? FormTextFieldContainer).let { it?.getFormStatus() } ?: FormStatus.Default
        set(value) { (parent as? FormTextFieldContainer).also { it?.setFormStatus(value) } }

    /**
     * Assigned in init and installed as this view's background. setStatus switches its state on
     * every status change.
     */
    protected val backgroundStateList: PulseStateListDrawable

    private var cachedAsyncValidationError: String? = null

    /**
     * Reading this touches the lazy validator, so the first read creates the AsyncValidator.
     */
    val asyncValidationError: String?
        get() = asyncValidator.asyncValidationError

    @CallSuper
    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val drawableState = super.onCreateDrawableState(extraSpace)
        // Adds the current status to the drawable state so that state-based drawables can reflect
        // it.
        return ViewUtils.augmentWithPulseBackgroundStates(drawableState, status)
    }

    override var asyncValidationListener: AsyncValidationListener? = null

    /**
     * Starts true only for fields flagged "TDFieldOptionIsOptional", and stays writable
     * afterwards.
     */
    override var bypassIsValid = tdField.params?.contains("TDFieldOptionIsOptional") == true

    override var fieldValue: String?
        get() = createFieldValue()
        set(value) {
            // The getter recomputes the value on every read, so a read after a write can differ,
            // for example when the search mapping in createFieldValue applies.
            applyFieldValue(value)
        }

    init {
        // Runs before the background is set. The icons are assigned here because their presence
        // depends on params.
        setUpView()

        // Without the async flag both icons stay null, and the ?. calls in the validator callbacks
        // do nothing.
        if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true) {
            iconDone = FormContainerViewsFactory.createIconDone(context)
            iconAsyncValidationError = createAsyncValidationErrorIcon()
        } else {
            iconDone = null
            iconAsyncValidationError = null
        }

        backgroundStateList = PulseStateListDrawable.createPulseComponentStyle(componentStyle)
        background = backgroundStateList
    }

    override fun setContainerEnabled(enabled: Boolean) {
        setEnabled(enabled)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Because setStatus reapplies the params flags, setEnabled(true) on a locked field still
        // ends in DISABLED.
        setStatus(if (!enabled) Status.DISABLED else Status.DEFAULT)
    }

    /** Runs the async check on the current field value */
    protected open fun handleAsyncCheck() {
        asyncValidator.handleAsyncCheck(fieldValue)
    }

    protected open fun validateFieldIfNeeded() {
        asyncValidator.validateFieldIfNeeded(fieldValue)
    }

    protected fun addValidationIconsToContainer(container: ViewGroup) {
        // Uses the same check as init, so the icons added here are the non-null ones. The error
        // icon is added before the done icon.
        if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true) {
            container.addView(iconAsyncValidationError)
            container.addView(iconDone)
        }
    }

    protected fun makeInitialAsyncValidation() {
        // Validates once, with a delay, only when async validation is requested, the field is
        // neither locked nor view-only, and tdField.text is not empty.
        if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true &&
            tdField.params?.contains("TDFieldOptionLocked") != true &&
            tdField.params?.contains("TDFieldOptionViewOnly") != true) {
            if (tdField.text.isNotEmpty()) {
                asyncValidator.validateFieldIfNeededWithDelay(fieldValue)
            }
        }
    }

    protected fun checkAndSetViewOnlyState() {
        if (tdField.params?.contains("TDFieldOptionViewOnly") == true) {
            // Call this after a subclass has built its views, so the VIEW_ONLY branch can hide the
            // status views and show the lock icon.
            setStatus(Status.VIEW_ONLY)
        }
    }

    protected open fun createFieldValue(): String? {
        val textValue = basicFieldValue()
        if (tdField.params?.contains("TDFieldOptionSearch") == true) {
            // Strips a trailing space plus the localized "current_location" string before
            // matching. If that string were "(here)", "Main St (here)" would match an entry with
            // text "Main St".
            val keyValue = text.replace(" " + StringUtils.localized("current_location"), "")
            val searchData = Misc.fieldDataObject(tdField, "search_data")
            // The first entry with non-empty matching text supplies the result. With no match, or
            // when search_data is not a JSONArray, the displayed value from basicFieldValue is
            // returned.
            if (searchData is JSONArray) {
                for (i in 0 until searchData.length()) {
                    val jsonObject = searchData.optJSONObject(i)
                    if (jsonObject != null) {
                        // Use the value of the search entry whose text matches the displayed text
                        val entryTextValue = jsonObject.optString("text")
                        if (entryTextValue.isNotEmpty() && keyValue == entryTextValue) {
                            return jsonObject.optString("value")
                        }
                    }
                }
            }
        }
        return textValue
    }

    protected open fun basicFieldValue(): String? {
        return text
    }

    /**
     * Lazy creation means the callbacks are bound only once the view has been fully built.
     */
    private val asyncValidator by lazy { createAsyncValidator() }

    /**
     * The five callbacks are start, failure, success, a second failure path and a dropped result;
     * failure and success end in processValidationResult, and a dropped result only ends the
     * loading.
     */
    private fun createAsyncValidator(): AsyncValidator = AsyncValidator(tdField, controller, { id, value ->
        asyncValidationListener?.onValidationStarted(id, value)

        // Clears the result of any earlier run before the new check and turns on the loading
        // indicator when this view is a ProgressFormContainer.
        iconDone?.visibility = View.GONE
        iconAsyncValidationError?.visibility = View.GONE

        (this as? ProgressFormContainer)?.isLoading = true
    }, { id, _ ->
        iconDone?.visibility = View.GONE
        // Both failure paths show the error icon. Its click listener then shows the validator's
        // current error.
        iconAsyncValidationError?.visibility = View.VISIBLE

        processValidationResult(StringUtils.localized("Validation Failed."), id)
    }, { id, _ ->
        iconAsyncValidationError?.visibility = View.GONE
        // On success the error icon is hidden and the done icon is revealed.
        iconDone?.reveal()

        processValidationResult(StringUtils.localized("Validated Successfully."), id)
    }, { id, _ ->
        iconDone?.visibility = View.GONE
        iconAsyncValidationError?.visibility = View.VISIBLE

        processValidationResult(StringUtils.localized("Validation Failed"), id)
    }, { _, _ ->
        (this as? ProgressFormContainer)?.isLoading = false
    })

    /**
     * Shared end of success and failure. It stops loading, hides the parent's error view, passes
     * the validator's current error to the listener and reads the outcome text aloud through
     * accessibility.
     */
    private fun processValidationResult(announceText: String?, id: Long) {
        (this as? ProgressFormContainer)?.isLoading = false

        (parent as? FormTextFieldContainer)?.hideErrorView()

        asyncValidationListener?.onValidationCompleted(id, asyncValidationError)

        announceForAccessibility(announceText)
    }

    private fun setUpView() {
        // Sets a fixed height from resources and an 8 dp top margin, and lays children out in a
        // row.
        val containerHeight = resources.getDimensionPixelSize(R.dimen.gardafen_new_text_field_height)

        id = R.id.gardafen_form_text_field_content_container

        orientation = HORIZONTAL

        layoutParams =
            LayoutParams(LayoutParams.MATCH_PARENT, containerHeight).apply { topMargin = NumberUtils.dpToPx(8) }
    }

    private fun createAsyncValidationErrorIcon(): ImageView {
        val iconAsyncValidationError = FormContainerViewsFactory.createAsyncValidationErrorIcon(context)

        iconAsyncValidationError.setOnClickListener {
            // Does nothing on click while the validator holds no error.
            asyncValidator.asyncValidationError?.let { error -> mainAct.showError(error) }
        }

        // Points this container's labelFor at the error icon's id.
        labelFor = iconAsyncValidationError.id

        return iconAsyncValidationError
    }
}
