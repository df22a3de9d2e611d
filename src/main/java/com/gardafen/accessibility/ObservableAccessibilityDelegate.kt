/*
 * Adds listener support to the default AccessibilityDelegateCompat for use as a base class: each
 * initialize callback runs the default behaviour first, then notifies the registered listeners.
 */
package com.gardafen.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

open class ObservableAccessibilityDelegate : AccessibilityDelegateCompat(), AccessibilityDelegateObservable {

    override val onInitializeAccessibilityEventListeners = mutableListOf<(host: View, event: AccessibilityEvent) -> Unit>()
    override val onInitializeAccessibilityNodeInfoListeners = mutableListOf<(host: View, info: AccessibilityNodeInfoCompat) -> Unit>()

    /**
     * Listeners run after super, so they see the event already initialized and super cannot
     * overwrite their changes.
     */
    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(host, event)
        notifyInitializeAccessibilityEventListeners(host, event)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        notifyInitializeAccessibilityNodeInfoListeners(host, info)
    }
}
