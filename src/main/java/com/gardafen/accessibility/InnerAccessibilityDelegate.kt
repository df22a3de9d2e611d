/*
 * Wraps a view's existing accessibility delegate, forwarding every callback to it or, when there
 * is none, to the default AccessibilityDelegateCompat behaviour. For the two initialize callbacks
 * it then notifies its own listeners, so they see the event or node info after the wrapped
 * delegate has filled it in. The companion get looks through this wrapper to reach a wrapped
 * CircleButtonAccessibilityDelegate.
 */
package com.gardafen.accessibility

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat
import kotlin.jvm.JvmStatic

/**
 * The actual [AccessibilityDelegateCompat] that replaces the original one of a [View].
 *
 * It wraps it and invokes the original delegate and notifies this delegates own observers.
 */
internal class InnerAccessibilityDelegate(
    private val originalDelegate: AccessibilityDelegateCompat?,
    initializeAccessibilityEventListener: ((host: View, event: AccessibilityEvent) -> Unit)? = null,
    initializeAccessibilityNodeInfoListener: ((host: View, info: AccessibilityNodeInfoCompat) -> Unit)? = null
) : AccessibilityDelegateCompat(), AccessibilityDelegateObservable {

    /**
     * Listener lists required by AccessibilityDelegateObservable; they start empty and are filled
     * only through the add methods, including from the init block below.
     */
    override val onInitializeAccessibilityEventListeners = mutableListOf<(host: View, event: AccessibilityEvent) -> Unit>()
    override val onInitializeAccessibilityNodeInfoListeners = mutableListOf<(host: View, info: AccessibilityNodeInfoCompat) -> Unit>()

    /**
     * Must stay after the two list properties: Kotlin runs initializers and init blocks in
     * declaration order, so moving this block up would add to lists not yet created. A null
     * constructor listener is skipped.
     */
    init {
        initializeAccessibilityEventListener?.also { addOnInitializeAccessibilityEventListener(it) }
        initializeAccessibilityNodeInfoListener?.also { addOnInitializeAccessibilityNodeInfoListener(it) }
    }

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        // The wrapped call returns Unit, which is non-null, so super runs only when
        // originalDelegate is null and never both; every forwarding method below uses the same
        // elvis pattern.
        originalDelegate?.onInitializeAccessibilityEvent(host, event) ?: super.onInitializeAccessibilityEvent(host, event)
        // Runs after the delegate call so listeners can read or adjust what it already set on the
        // event.
        notifyInitializeAccessibilityEventListeners(host, event)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        originalDelegate?.onInitializeAccessibilityNodeInfo(host, info) ?: super.onInitializeAccessibilityNodeInfo(host, info)
        notifyInitializeAccessibilityNodeInfoListeners(host, info)
    }

    override fun sendAccessibilityEvent(host: View, eventType: Int) {
        originalDelegate?.sendAccessibilityEvent(host, eventType) ?: super.sendAccessibilityEvent(host, eventType)
    }

    override fun sendAccessibilityEventUnchecked(host: View, event: AccessibilityEvent) {
        originalDelegate?.sendAccessibilityEventUnchecked(host, event) ?: super.sendAccessibilityEventUnchecked(host, event)
    }

    override fun dispatchPopulateAccessibilityEvent(host: View, event: AccessibilityEvent): Boolean {
        return originalDelegate?.dispatchPopulateAccessibilityEvent(host, event) ?: super.dispatchPopulateAccessibilityEvent(host, event)
    }

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        originalDelegate?.onPopulateAccessibilityEvent(host, event) ?: super.onPopulateAccessibilityEvent(host, event)
    }

    override fun onRequestSendAccessibilityEvent(host: ViewGroup, child: View, event: AccessibilityEvent): Boolean {
        return originalDelegate?.onRequestSendAccessibilityEvent(host, child, event) ?: super.onRequestSendAccessibilityEvent(host, child, event)
    }

    /**
     * Unlike the Unit and Boolean forwards, this result is nullable, so super is also consulted
     * when the wrapped delegate exists but returns null.
     */
    override fun getAccessibilityNodeProvider(host: View): AccessibilityNodeProviderCompat? {
        return originalDelegate?.getAccessibilityNodeProvider(host) ?: super.getAccessibilityNodeProvider(host)
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        return originalDelegate?.performAccessibilityAction(host, action, args) ?: super.performAccessibilityAction(host, action, args)
    }

    companion object {

        /**
         * Returns the [CircleButtonAccessibilityDelegate] that is wrapped in an inner delegate once the [View] is attached
         * to view hierarchy.
         */
        @JvmStatic
        fun get(view: View): CircleButtonAccessibilityDelegate? {
            val newDelegate = ViewCompat.getAccessibilityDelegate(view)
            // Yields the wrapped delegate only when the view's delegate is this wrapper holding a
            // CircleButtonAccessibilityDelegate; one set directly on the view, or any other
            // delegate, gives null.
            return if (newDelegate != null && newDelegate is InnerAccessibilityDelegate && newDelegate.originalDelegate is CircleButtonAccessibilityDelegate) {
                newDelegate.originalDelegate
            } else null
        }
    }
}
