package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import androidx.core.view.ViewCompat
import com.gardafen.accessibility.ObservableAccessibilityDelegate

/**
 * Announces the view as a heading, so screen reader users can jump to it. Further node info
 * listeners can be added (see AccessibilityUtils.onInitializeAccessibilityNodeInfo).
 */
class HeaderAccessibilityDelegate(view: View) : ObservableAccessibilityDelegate() {
    init {
        ViewCompat.setAccessibilityHeading(view, true)
    }
}
