/*
 * Builds the announcement for the container around a form text field. The field is treated as a
 * dropdown when its [Field] has options or carries the date-picker param. The role, description
 * and action hint all branch on that dropdown flag, on whether the container's error view is
 * visible, and on whether the container's text is blank. A caller-set additionalDescription is put
 * in front of the description.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import androidx.core.view.isVisible
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.views.FormTextFieldContainer

/**
 * Accessibility delegate associated with the container of [FormTextField].
 *
 * @property additionalDescription Additional string content to be appended before the
 *       content description.
 *
 */
internal class FormTextFieldContainerAccessibilityDelegate(
    view: FormTextFieldContainer,
    field: Field?
) : FieldAccessibilityDelegate<FormTextFieldContainer>(view, field) {

    var additionalDescription: String = ""
        /**
         * Use for any additional description that needs to be included in the content
         * description, prior to field information.
         *
         * Adds a '.' to wording if it is not last character of string, then followed with a space.
         */
        set(value) {
            // Trims and then normalizes, so the prefix either is empty or ends in ". ". For
            // example, "Saved" and "Saved." both become "Saved. ", and "  " becomes "".
            value.trim().let {
                field = if (it.isNullOrBlank()) "" else if (it.endsWith(".")) "$it " else "$it. "
            }
        }

    private val text get() = accessibleView.text

    private val hasOptions get() = field?.options?.isNotEmpty() == true

    private val isDatePicker
        get() = field?.params?.contains("TDFieldOptionDatePicker") == true

    private val isDropdown get() = hasOptions || isDatePicker

    private val isInErrorState get() = accessibleView.errorView.visibility == View.VISIBLE

    private val doesFieldHaveOptions get() = field?.options?.isNotEmpty() == true


    override fun getLocalizedRoleName(): String? {
        // Dropdowns get no role name, because their description says "Dropdown." instead.
        return if (isDropdown) null else localized("field")
    }

    override fun getLocalizedDescription(): String? {
        val descPart1 = getLocalizedHint() ?: ""

        val descPart2 =
            when {
                accessibleView.errorView.isVisible ->
                    "$descPart1. ${localized("Invalid entry.")}"

                isDropdown && !accessibleView.text.isNullOrBlank() -> {
                    val acBt1 = localized("Dropdown.")
                    val acBt2 = localized("%s selected.",
                        accessibleView.text)
                    "$acBt1 $acBt2"
                }

                isDropdown -> localized("Dropdown.")

                else -> descPart1
            }

        return additionalDescription +  descPart2
    }

    override fun getLocalizedRoleActionDescription(): String? {
        val actionDesc =
            when {
                // This error case applies only to fields with options. A date picker in error
                // falls through to the text-based branches below.
                isInErrorState && hasOptions ->
                    localized("Double tap to activate.")

                isDropdown && accessibleView.text.isNullOrBlank() ->
                    localized("Double tap to activate.")

                isDropdown && !accessibleView.text.isNullOrBlank() ->
                    localized("Double tap to change selection.")
                else ->
                    localized("Swipe right for input.")
            }

        return actionDesc
    }

    private fun getLocalizedHint(): String? {
        // Yields a hint only when the helper text is non-blank and normalizeDateFormat returns
        // non-null. Any other helper text produces no hint.
        return accessibleView.helperText?.trim()?.takeUnless { it.isBlank() }?.let { hint ->
            StringUtils.normalizeDateFormat(hint)?.let { expectedFormat ->
                localized("Expected format %s.", expectedFormat)
            }
        }
    }
}
