/*
 * Describes the chat input field from its current state: the hint is the title, the typed text is
 * the description, and the role is "edit text". Both values are read from the EditText on every
 * call, so they follow what the user types. Empty values become null instead of empty strings.
 */
package com.gardafen.members.sdk.utils.accessibility.message

import android.view.View
import android.widget.EditText
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.defaultStringResource

@StabilityInferred(parameters = 0)
class ChatPromptEditTextAccessibilityDelegate(
    view: EditText,
) : BaseAccessibilityDelegate<EditText>(
    view = view,
    resources = defaultStringResource(),
    isTalkbackEnabled = { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {

    override fun getLocalizedTitle(): String? {
        val hint = accessibleView.hint?.toString()
        return if (!hint.isNullOrEmpty()) hint else null
    }

    override fun getLocalizedDescription(): String? {
        val text = accessibleView.text.toString()
        return if (text.isNotEmpty()) text else null
    }

    override fun getLocalizedRoleName(): String? = localized("edit text")

    override fun notifyInitializeAccessibilityNodeInfoListeners(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        // The node's own text and hint are cleared before the base listeners run, so the node
        // keeps only what the base delegate puts in from the getters above.
        info.text = null
        info.hintText = null
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)
    }
}
