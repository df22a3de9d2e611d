/*
 * Accessibility delegate for a view that shows a field's label, building its title, role and hint
 * from the field. The host view becomes the accessible node, and the nested label is hidden from
 * accessibility so its text is read once, through the title suffix. The role is announced as a
 * button only when the field has an action or click listener. The hint is chosen in order: an
 * explicit accessibility hint, then the activation hint, then the links-menu hint.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

open class ActionableLabelAccessibilityDelegate(
        view: View,
        field: Field?,
        private val nestedLabel: FormTextLabelTextView?
) : FieldAccessibilityDelegate<View>(view, field) {

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        nestedLabel?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * True only when the field has a title and exactly one link, and that link's string equals the
     * nested label's text, ignoring case.
     */
    private fun Field.isFullyLinked(): Boolean {
        val linkQuantity = links?.size ?: 0
        return title != null &&
                linkQuantity > 0 &&
                nestedLabel != null &&
                linkQuantity == 1 &&
                links!![0].string.equals(nestedLabel.text.toString(), true)
    }

    override fun getTitlePrefix(): String? = field?.run {
        when {
            params.contains("TDFieldOptionLabelFax") -> "${localized("Fax number")}\n"
            else -> ""
        }
    }

    override fun getTitleSuffix(): String? = field?.run {
        val accessibilityLabelOrTitle = FieldUtils.getAccessibilityLabelOrTitle(this)
        // Takes the first non-blank value among the accessibility label or title, the nested
        // label's text and the field name. If all are blank, the host's own text is used when the
        // host is a label view.
        val suffix = listOf(accessibilityLabelOrTitle, nestedLabel?.text?.toString(), name)
                .firstOrNull { !it.isNullOrBlank() }

        when {
            !suffix.isNullOrBlank() -> suffix
            view is FormTextLabelTextView -> (view as FormTextLabelTextView).text.toString().takeIf { it.isNotBlank() }
            else -> null
        }
    }

    override fun getLocalizedRoleName() = field?.run {
        if (action != null || clickActionListener != null) localized("button") else null
    }

    override fun getLocalizedRoleActionDescription(): String? = field?.run {
        when {
            !accessibilityHint.isNullOrBlank() -> accessibilityHint

            // If an actionable form item or a fully linked TDStyledLabel text view,
            // tell the user they can double tap to activate the button.
            action != null || clickActionListener != null || isFullyLinked() -> localized("Double tap to activate")

            // If there are linkToUrl values in the title or links is > 1,
            // instruct the user to double tap and hold for a links menu
            (title != null && links?.any { it.url != "http://bold" && FieldUtils.containsLinkInTitle(this, it) } == true) || (links?.size ?: 0) > 1 -> localized(
                    "Double tap and hold for links menu"
            )

            else -> null
        }
    }

}
