/*
 * Describes one page dot of a page indicator: its label, its one-based position out of the live
 * page count, a button role, and whether it is the current page. The base receives a condition
 * that is true only when TalkBack is on and automated testing is off.
 */
package com.gardafen.members.sdk.utils.accessibility

import androidx.appcompat.widget.AppCompatImageView
import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.views.PageIndicatorView

class PageIndicatorAccessibilityDelegate(
    view: AppCompatImageView,
    private val pageIndicatorView: PageIndicatorView,
    private val pageIndex: Int,
    private val label: String?
) : BaseAccessibilityDelegate<AppCompatImageView>(
    view,
    defaultStringResource(),
    { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {

    // Both getters query the indicator view on every call, so the values follow page changes.
    private val currentPage: Int
        get() = pageIndicatorView.getCurrentPage()

    private val pagesCount: Int
        get() = pageIndicatorView.getPagesCount()

    override fun getLocalizedDescription(): String? {
        // pageIndex is zero-based, so index 0 with 3 pages reads as the label followed by "1 of
        // 3.".
        return label + " " + localized("%s of %s.", (pageIndex + 1), pagesCount)
    }

    override fun getLocalizedRoleName(): String? {
        return localized("button")
    }

    override fun getLocalizedRoleActionDescription(): String? {
        return if (pageIndex == currentPage) localized("Selected.") else localized("Not Selected.") + " \n " + localized("Double tap to select.")
    }
}
