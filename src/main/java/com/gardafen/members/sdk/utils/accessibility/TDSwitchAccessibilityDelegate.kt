/*
 * Describes a TDSwitch as a switch whose description reports its checked state and whose hint asks
 * for a double tap to toggle. The base receives a condition that is true only when TalkBack is on
 * and automated testing is off.
 */
package com.gardafen.members.sdk.utils.accessibility

import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.views.TDSwitch

class TDSwitchAccessibilityDelegate(
    view: TDSwitch
) : BaseAccessibilityDelegate<TDSwitch>(
    view,
    defaultStringResource(),
    { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {

    override fun getLocalizedRoleName(): String? {
        return localized("switch")
    }

    override fun getLocalizedRoleActionDescription(): String? {
        return localized("Double tap to toggle")
    }

    override fun getLocalizedDescription(): String? {
        // isChecked is read whenever the description is requested rather than cached.
        return if (accessibleView.isChecked) localized("selected") else localized("not selected")
    }
}
