/*
 * Speaks a text view inside a message detail cell. It is enabled through the lambda given to
 * TDTextAccessibilityDelegate only while the parent cell is expanded. The prefix and action hint
 * depend on the parent's collapsed flag and on the view's id or tag. Each one falls back to the
 * superclass when the chosen value is empty or blank.
 */
package com.gardafen.members.sdk.utils.accessibility.message

import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.utils.accessibility.TDTextAccessibilityDelegate
import com.gardafen.members.sdk.views.rows.MessageDetailGenericCellView

@StabilityInferred(parameters = 0)
class MessageTextContentAccessibilityDelegate(
    view: TextView,
    private val parentCellView: MessageDetailGenericCellView,
) : TDTextAccessibilityDelegate(
    view,
    { !parentCellView.collapsed }
) {
    override fun getTitlePrefix(): String? {
        val view = accessibleView
        // A collapsed parent gives null, so the superclass prefix is used. The name label speaks
        // its contentDescription, and any other text view speaks its text.
        val prefix = when {
            parentCellView.collapsed -> null
            view.id == R.id.common_row_name_label -> view.contentDescription?.toString()
            else -> view.text?.toString()
        }

        return (if (prefix.isNullOrEmpty()) super.getTitlePrefix() else prefix)?.ifBlank { null }
    }

    override fun getLocalizedRoleActionDescription(): String? {
        val view = accessibleView

        // The collapsed check comes first, so a collapsed cell always offers expand, whatever the
        // id or tag. The name label id is checked before the "collapsible_link" tag.
        val description = when {
            parentCellView.collapsed -> localized("Double tap to expand.")
            view.id == R.id.common_row_name_label -> {
                "${localized("Swipe right for details.")} ${localized("Double tap to collapse.")}"
            }
            view.tag == "collapsible_link" -> {
                localized("Double tap to activate.")
            }
            else -> {
                "${localized("Swipe right for next.")} ${localized("Double tap to collapse.")}"
            }
        }

        // A null or blank description falls back to the superclass. A blank final value becomes
        // null.
        return (if (description.isNullOrBlank()) super.getLocalizedRoleActionDescription() else description)?.ifBlank { null }
    }
}
