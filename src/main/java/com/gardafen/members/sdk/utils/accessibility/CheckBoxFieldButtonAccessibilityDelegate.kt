/*
 * Accessibility delegate for one option of a checkbox or radio group, reading its label, checked
 * state and position. The title is the option's accessibility label, or its non-empty text and
 * description joined with commas followed by a placeholder. The placeholder is replaced with the
 * state text and, for groups with more than one option, the position text.
 */
package com.gardafen.members.sdk.utils.accessibility

import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.views.CheckBoxFieldButton

class CheckBoxFieldButtonAccessibilityDelegate(
        view: CheckBoxFieldButton,
        private val mode: CheckBoxFieldButton.Mode,
        private val fieldOption: FieldOption,
        private val optionPosition: Int
) : BaseAccessibilityDelegate<CheckBoxFieldButton>(
        view = view,
        resources = defaultStringResource(),
        isTalkbackEnabled = { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {

    companion object {
        private const val SLOT_PLACEHOLDER = "%@"
    }

    // For text Email and an empty description, the joined string is Email followed by the
    // placeholder. The placeholder then becomes the checked-state text, plus a comma and the
    // position text when there is one.
    override fun getLocalizedTitle() =
            (fieldOption.accessibilityLabel?.takeIf { it.isNotEmpty() } ?: listOf(fieldOption.text, fieldOption.description, SLOT_PLACEHOLDER).filter(String::isNotEmpty).joinToString(", "))
                    .replace(SLOT_PLACEHOLDER, getStateText() + (getPositionText()?.let { ", $it" } ?: ""))

    override fun getLocalizedRoleName() = when (mode) {
        CheckBoxFieldButton.Mode.MODE_CHECKBOX -> localized("checkbox")
        CheckBoxFieldButton.Mode.MODE_RADIOBUTTON -> localized("radio button")
    }

    override fun getLocalizedRoleActionDescription() = localized(
            when (accessibleView.isEnabled) {
                true -> "Double tap to activate."
                false -> "Not active."
            }
    )

    private fun getStateText() = StringUtils.localizedOrEmpty(
            when (accessibleView.isChecked) {
                true -> "Checked."
                false -> "Not checked."
            }
    )

    // Null when the option has no field, or when its field has one option or none.
    private fun getPositionText() = fieldOption.field?.run {
        when {
            (options?.size ?: 0) > 1 -> localized("%s of %s", optionPosition, options!!.size)
            else -> null
        }
    }

}
