/*
 * Builds the spoken text for a Container from its field. A non-blank accessibilityLabel becomes
 * the title, and the parent class then supplies the role and action text. Without one, the role
 * reads ". Container", the description lists the inner field titles, and the action hint asks the
 * user to swipe right through the inner views.
 */
package com.gardafen.members.sdk.ui

import android.view.View
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.accessibility.ActionableLabelAccessibilityDelegate
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

class ContainerAccessibilityDelegate(
    view: View,
    field: Field?,
    labelView: FormTextLabelTextView?,
    private val container: Container
) : ActionableLabelAccessibilityDelegate(view, field, labelView) {

    private val hasAccessibilityLabel get() = container.field.accessibilityLabel?.isNotBlank() == true

    override fun getLocalizedTitle(): String? = if (hasAccessibilityLabel) container.field.accessibilityLabel else null
    override fun getLocalizedRoleName(): String? = if (hasAccessibilityLabel) super.getLocalizedRoleName() else ". ${localized("Container")}"

    override fun getLocalizedDescription(): String? {
        // Elvis binds tighter than >, so a null fieldLayouts gives 0 > 0, which is false and
        // yields no description.
        val showFields = container.field.fieldLayouts?.size ?: 0 > 0

        return if (hasAccessibilityLabel || !showFields) {
            null
        } else {
            val containerFields = container.field.fieldLayouts!![0]?.containerFields // Checked above
            // Uses each field's title, falling back to its text when the title is blank. For
            // example, the titles "Name" and "" with text "Email" give "Name. Email".
            val fieldDescriptionArray = containerFields?.map { field -> field.title?.takeIf { it.isNotBlank() } ?: field.text }
            val fieldDescription = fieldDescriptionArray?.joinToString(separator = ". ")

            // The localized "Disabled" is appended with no separator.
            val disabledState = if (!accessibleView.isEnabled) localized("Disabled") else ""

            return fieldDescription + disabledState
        }
    }

    override fun getLocalizedRoleActionDescription(): String? {
        // The TDFieldOptionFocusForWrapperOnly parameter keeps the parent's action text and drops
        // the swipe hint.
        val focusForWrapperOnly = container.field.params?.contains("TDFieldOptionFocusForWrapperOnly") ?: false

        return if (hasAccessibilityLabel || focusForWrapperOnly) {
            super.getLocalizedRoleActionDescription()
        } else {
            val navigate = "Swipe right to navigate inner views"
            // A disabled view gets only the navigate hint.
            val actionDescription = if (accessibleView.isEnabled) super.getLocalizedRoleActionDescription() ?: "" else ""
            localized("%s. %s", navigate, actionDescription)
        }
    }
}
