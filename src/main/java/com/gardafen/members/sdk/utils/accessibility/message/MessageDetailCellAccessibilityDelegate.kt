/*
 * Gives a collapsible message detail row spoken text that follows its collapsed flag. The prefix
 * says "Collapsed" or "Expanded", the description joins the row's name and sub label, and the
 * action hint offers expand or collapse. While the row is collapsed, it also handles accessibility
 * events and reports itself as a Button. The state is read from accessibleView on every call, so
 * toggling the row changes the output without building a new delegate.
 */
package com.gardafen.members.sdk.utils.accessibility.message

import android.view.View
import android.widget.Button
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.rows.TableRowData
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.views.rows.MessageDetailGenericCellView

@StabilityInferred(parameters = 0)
class MessageDetailCellAccessibilityDelegate(
    view: MessageDetailGenericCellView,
    private val rowData: TableRowData,
) : BaseAccessibilityDelegate<MessageDetailGenericCellView>(
    view = view,
    resources = defaultStringResource(),
    isTalkbackEnabled = { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {

    // Event handling is tied to collapsed. This is the opposite of the condition that
    // MessageTextContentAccessibilityDelegate passes for the text inside the cell.
    override fun MessageDetailGenericCellView.getShouldHandleAccessibilityEvents(): Boolean = collapsed

    override fun notifyInitializeAccessibilityNodeInfoListeners(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        // Calling super first lets the Button class name replace whatever the base set, and only
        // while the row is collapsed.
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)
        if (accessibleView.collapsed) {
            info.className = Button::class.qualifiedName
        }
    }

    override fun getTitlePrefix(): String? {
        return when {
            accessibleView.collapsed -> localized("Collapsed")
            else -> localized("Expanded")
        }
    }

    override fun getLocalizedRoleName(): String? {
        return localized("row")
    }

    override fun getLocalizedDescription(): String {
        return "${rowData.nameLabel}. ${rowData.subLabel}"
    }

    override fun getLocalizedRoleActionDescription(): String? {
        val action = buildString {
            append(
                if (accessibleView.collapsed) "expand"
                else "collapse"
            )

            // Example: an expanded row with a non-blank subLabelLower builds "collapse. Swipe
            // right for details". A collapsed row gives just "expand", whatever subLabelLower
            // holds.
            if (!accessibleView.collapsed && !rowData.subLabelLower.isBlank()) {
                append(". Swipe right for details")
            }
        }
        // The action text is put inside the key passed to localized, so each state looks up a
        // different string. A blank result becomes null.
        return localized("Double tap to  $action")?.ifBlank { null }
    }
}
