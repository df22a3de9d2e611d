/*
 * Reads a bubble action button as its title text and action text joined by ". ", with the role
 * "button" and the hint "Double tap to activate."
 */
package com.gardafen.members.sdk.utils.accessibility.message

import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.views.chat.MessagingBubbleActionButton

@StabilityInferred(parameters = 0)
class MessagingBubbleActionAccessibilityDelegate(
    view: MessagingBubbleActionButton,
) : BaseAccessibilityDelegate<MessagingBubbleActionButton>(
    view = view,
    resources = defaultStringResource(),
    isTalkbackEnabled = { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {
    // Both texts are read from the child TextViews on each call. For example, "Pay bill" and "Due
    // today" give "Pay bill. Due today".
    override fun getLocalizedTitle(): String =
        "${accessibleView.titleTextView.text}. ${accessibleView.actionTextView.text}"

    override fun getLocalizedRoleName(): String? = localized("button")

    override fun getLocalizedRoleActionDescription(): String? = localized("Double tap to activate.")
}
