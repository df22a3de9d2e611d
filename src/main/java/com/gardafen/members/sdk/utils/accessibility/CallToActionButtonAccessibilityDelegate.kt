/*
 * Accessibility delegate for a call-to-action button bound to a field. The node is reported as a
 * Button with the button role. Events are handled only while the button is enabled, and their text
 * comes from the separate label view rather than from the button itself. The spoken title combines
 * an optional call or fax prefix with the field's accessibility label or title, or else the
 * label's text.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.views.CallToActionButton

class CallToActionButtonAccessibilityDelegate(
        view: CallToActionButton,
        field: Field?,
        private val label: TextView
) : FieldAccessibilityDelegate<CallToActionButton>(view, field) {

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun CallToActionButton.getShouldHandleAccessibilityEvents(): Boolean = isEnabled

    override fun notifyInitializeAccessibilityNodeInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)

        info.className = Button::class.qualifiedName
    }

    override fun dispatchPopulateAccessibilityEvent(host: View, event: AccessibilityEvent): Boolean {
        // The event is populated from the label only
        onPopulateAccessibilityEvent(host, event)
        // Returning false reports that population is not complete after the label has added its
        // text.
        return false
    }

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        label.onPopulateAccessibilityEvent(event)
    }

    override fun getTitlePrefix(): String? {
        val localizedTitle = field?.let { FieldUtils.getAccessibilityLabelOrTitle(it) }
                ?: label.text?.toString()
                ?: ""

        val prependText = field?.params?.run {
            when {
                contains("TDFieldOptionButtonCall") -> localized("Call number") ?: ""
                contains("TDFieldOptionButtonFax") -> localized("Fax number") ?: ""
                else -> ""
            }
        } ?: ""

        return when {
            // With the call option and the title Pharmacy, this yields the localized Call number,
            // a newline, then Pharmacy. A blank title returns null even when a prefix exists.
            !localizedTitle.isBlank() -> "$prependText \n $localizedTitle"
            else -> null
        }
    }

    override fun getLocalizedRoleActionDescription(): String? = when {
        field?.action?.type == "alert" -> localized("Dimmed")
        else -> localized("Double tap to activate")
    }

    override fun getLocalizedRoleName() = localized("button")
}
