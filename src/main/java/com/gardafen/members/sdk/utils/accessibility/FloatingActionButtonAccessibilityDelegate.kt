/*
 * Supplies the title, role and action hint for a floating action button from its [Field], under
 * the same TalkBack-on, not-testing gate the other delegates use.
 */
package com.gardafen.members.sdk.utils.accessibility

import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.views.FloatingActionButton

internal class FloatingActionButtonAccessibilityDelegate(
    view: FloatingActionButton,
    private val field: Field
) : BaseAccessibilityDelegate<FloatingActionButton>(
    view,
    resources = defaultStringResource(),
    isTalkbackEnabled = { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {

    override fun getLocalizedTitle(): String? {
        return field.accessibilityLabel
    }

    override fun getLocalizedRoleName(): String? {
        // A non-empty label is announced as the title, so the role is just "button". Without a
        // label, the role says "Floating action button" instead.
        return localized(
            if (!field.accessibilityLabel.isNullOrEmpty()) "button"
            else "Floating action button")
    }

    override fun getLocalizedRoleActionDescription(): String? {
        return localized("Double tap to activate.")
    }

}
