package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.squareup.timessquare.CalendarCellView
import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.defaultStringResource

/**
 * This delegate doesn't handle any rendering from the view it represents, but instead provides
 * accessibility to the date it represents.
 */
class CalendarCellViewAccessibilityDelegate(
    cellView: CalendarCellView,
    private val formattedDate: String
) : BaseAccessibilityDelegate<CalendarCellView>(
    view = cellView,
    resources = defaultStringResource(),
    isTalkbackEnabled = { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {

    // Selection is read as part of the title, since the node itself never reports selected.
    override fun getLocalizedTitle(): String? = if (accessibleView.isSelected) {
        localized("Selected.")
    } else null

    override fun getLocalizedDescription() = formattedDate

    // The last part is always appended, so unselectable or already selected cells still get the
    // swipe hint.
    override fun getLocalizedRoleActionDescription() = buildString {
        if (accessibleView.isSelectable && !accessibleView.isSelected) {
            append("Double tap to select. ")
        }
        append("Swipe right to continue")
    }

    // The node is never reported as selected; selection is announced through the title
    override fun onHandleInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onHandleInitializeAccessibilityNodeInfo(host, info)

        info.isSelected = false
    }
}
