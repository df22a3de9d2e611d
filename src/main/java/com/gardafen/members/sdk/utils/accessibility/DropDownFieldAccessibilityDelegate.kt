/*
 * Builds the spoken parts of a dropdown field's accessibility announcement from a [Field] and a
 * lambda that yields the current selection. The base class gets a gate that is true only when
 * TalkBack is on and automated testing is off.
 */
package com.gardafen.members.sdk.utils.accessibility

import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.views.PulseFullWidthSpinner

internal class DropDownFieldAccessibilityDelegate(
    dropDown: PulseFullWidthSpinner,
    private val field: Field,
    private val selectedValue: () -> String
) : BaseAccessibilityDelegate<PulseFullWidthSpinner>(
    dropDown,
    resources = defaultStringResource(),
    isTalkbackEnabled = { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {

    override fun getLocalizedDescription(): String? {
        // Calls selectedValue on each request, so the announced value follows whatever is selected
        // at that moment.
        return localized("Value %s", selectedValue())
    }

    override fun getTitlePrefix(): String? {
        return localized("Dropdown %s",
            FieldUtils.getAccessibilityLabelOrTitle(field).orEmpty())
    }

    override fun getTitleSuffix(): String? {
        return field.text
    }

}
