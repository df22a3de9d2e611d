package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.defaultStringResource

/**
 * Text (label) accessibility delegate.
 *  Role and action descriptions are only announced for texts with click listeners. When [isActionable] returns true,
 *  the node gets the [Button] class name. [isActionable] closure is invoked every time node info is initialized,
 *  so that decision can be made in real time. This is useful when actionable status of text can change in runtime.
 *
 *  For clickable texts, use [content] to override the title.
 *
 *  @param view the text view to assign the delegate to
 *  @param isActionable checks if the view can be considered actionable at the moment of invocation
 */
open class TDTextAccessibilityDelegate
    @JvmOverloads constructor(
        view: TextView,
        private val isActionable: () -> Boolean = { false },
        var content: String? = null
    ):
    BaseAccessibilityDelegate<TextView>(
        view,
        defaultStringResource(),
        {
            // The delegate is active only while TalkBack is on and automated testing is off.
            ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting
        }
    ) {

    companion object {
        const val COLLAPSIBLE_LINK_TAG = "collapsible_link"
    }

    // The base listeners run first, so the Button class name set here replaces whatever class they
    // assign.
    override fun notifyInitializeAccessibilityNodeInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)
        // Evaluated on every node initialization, so a text that becomes actionable later is
        // reported as a button from then on.
        if (isActionable()) {
            info.className = Button::class.qualifiedName
        }
    }

    override fun getTitlePrefix(): String? {
        // Clickable text is titled by a non-empty [content], otherwise by its own text; other text has no prefix
        return if (accessibleView.hasOnClickListeners()) {
            // An empty content falls back to the view's text, so assigning "" behaves the same as
            // null.
            content?.takeIf { it.isNotEmpty() } ?: accessibleView.text?.toString()
        } else {
            null
        }
    }

    override fun getLocalizedRoleName(): String? {
        // Non-clickable text gets no role, so only texts with click listeners are announced as
        // buttons.
        return accessibleView.hasOnClickListeners().takeIf { it }?.let { localized("button") }
    }

    override fun getLocalizedRoleActionDescription(): String? {
        // Paired with the role above: the hint is announced only for texts with click listeners.
        return accessibleView.hasOnClickListeners().takeIf { it }?.let { localized("Double tap to activate.") }
    }

}
