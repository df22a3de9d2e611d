/*
 * Makes a ListView speak positions to a screen reader. A clicked row is announced as selected, and
 * a focused row gets an "N of M" content description. Every layout pass announces which items are
 * shown. The two event hooks act only while the screen reader is on and automated testing is off,
 * but the layout announcement has no such check.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.ListView
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.extensions.StringUtils

class AccessibleListView : ListView {

    /**
     * Each constructor marks only the list view itself as not important for accessibility, and the
     * rows keep their own setting.
     */
    constructor(context: Context) : super(context) {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(context, attributeSet, defStyle) {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onRequestSendAccessibilityEvent(child: View, event: AccessibilityEvent): Boolean {
        val eventText = event.text

        if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting && eventText.isNotEmpty()) {
            when (event.eventType) {
                AccessibilityEvent.TYPE_VIEW_CLICKED -> {
                    val text = String.format("%s %s", eventText, StringUtils.localized("selected"))
                    announceForAccessibility(text)
                }
                AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED -> {
                    // Positions are zero-based, so the third row of ten gets "<text> 3 of 10", set
                    // on the child before the event is passed on.
                    val index = getPositionForView(child)

                    if (index != INVALID_POSITION && adapter != null) {
                        child.contentDescription = listOf(eventText.toString(), index + 1, StringUtils.localized("of"), adapter.count).joinToString(" ")
                    }
                }
            }
        }

        // The event is always forwarded, whether or not anything was announced.
        return super.onRequestSendAccessibilityEvent(child, event)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        val count = adapter?.count ?: 0

        if (count > 0) {
            // Example: first visible position 4, five children and 20 items give firstIndex 5,
            // lastIndex 9 and "Showing items 5 to 9 of 20".
            val firstIndex = firstVisiblePosition + 1
            val lastIndex = firstIndex + childCount - 1

            // The singular form is chosen only when the first visible item is the last item; for
            // example, a one-item list gives "Showing item 1 of 1".
            announceForAccessibility(if (count == firstIndex) {
                listOf(
                        StringUtils.localized("Showing item"),
                        firstIndex,
                        StringUtils.localized("of"),
                        count
                )
            } else {
                listOf(
                        StringUtils.localized("Showing items"),
                        firstIndex,
                        StringUtils.localized("to"),
                        lastIndex,
                        StringUtils.localized("of"),
                        count
                )
            }.joinToString(" "))
        }
    }

}
