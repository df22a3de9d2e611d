/*
 * Keeps two lists of callbacks for accessibility setup, one for events and one for node info,
 * which implementers supply as mutable lists. The add methods append to these lists, and the
 * notify methods call every registered callback in insertion order with the same host and
 * argument. Nothing here removes a listener or filters duplicates.
 */
package com.gardafen.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

interface AccessibilityDelegateObservable {

    val onInitializeAccessibilityEventListeners: MutableList<(View, AccessibilityEvent) -> Unit>
    val onInitializeAccessibilityNodeInfoListeners: MutableList<(View, AccessibilityNodeInfoCompat) -> Unit>

    fun addOnInitializeAccessibilityEventListener(listener: (View, AccessibilityEvent) -> Unit) {
        onInitializeAccessibilityEventListeners.add(listener)
    }

    fun addOnInitializeAccessibilityNodeInfoListener(listener: (View, AccessibilityNodeInfoCompat) -> Unit) {
        onInitializeAccessibilityNodeInfoListeners.add(listener)
    }

    fun notifyInitializeAccessibilityEventListeners(host: View, event: AccessibilityEvent) {
        for (listener in onInitializeAccessibilityEventListeners) {
            listener(host, event)
        }
    }

    fun notifyInitializeAccessibilityNodeInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        for (listener in onInitializeAccessibilityNodeInfoListeners) {
            listener(host, info)
        }
    }
}
