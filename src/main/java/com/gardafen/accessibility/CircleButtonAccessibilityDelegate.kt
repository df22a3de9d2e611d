/*
 * An accessibility delegate for a round button whose title and description are resource keys,
 * localized each time they are read. Assigning either property announces the refreshed full text,
 * and node info reports the Button class name and a fixed action hint. The companion creates the
 * delegate and installs it on a view, or gets it back from a view.
 */
package com.gardafen.accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.localization.StringResource
import kotlin.properties.Delegates

class CircleButtonAccessibilityDelegate(
    view: View,
    unlocalizedTitle: String?,
    unlocalizedDescription: String?,
    stringResource: StringResource,
    isTalkBackActivated: () -> Boolean,
): BaseAccessibilityDelegate<View>(view, stringResource, isTalkBackActivated) {

    init {
        // This forces the view to be reported to accessibility services, even if it has no content
        // of its own.
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * The observer runs after every assignment, even when the value is unchanged, and speaks at
     * once. The initial constructor value does not trigger it.
     */
    var unlocalizedTitle: String? by Delegates.observable(unlocalizedTitle) { _, _, _ ->
        announceForAccessibility()
    }
    var unlocalizedDescription: String? by Delegates.observable(unlocalizedDescription) { _, _, _ ->
        announceForAccessibility()
    }

    override fun notifyInitializeAccessibilityNodeInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)

        // This runs after the registered listeners, so it replaces any class name they set, and
        // services treat the node as a Button.
        info.className = Button::class.qualifiedName
    }

    override fun getLocalizedTitle(): String? = unlocalizedTitle?.localized()
    override fun getLocalizedDescription(): String? = unlocalizedDescription?.localized()
    override fun getLocalizedRoleActionDescription(): String? = "Double tap to activate".localized()

    /**
     * Only the key is passed to getString, and params are not forwarded.
     */
    override fun String.localized(vararg params: Any?): String? {
        return stringResource.getString(this)
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun createAndSet(
            view: View,
            stringResource: StringResource,
            unlocalizedTitle: String? = null,
            unlocalizedDescription: String? = null,
            isTalkBackActivated: () -> Boolean,
        ): CircleButtonAccessibilityDelegate {
            // The delegate is returned so the caller can later assign title or description and
            // trigger announcements.
            return CircleButtonAccessibilityDelegate(
                view,
                unlocalizedTitle,
                unlocalizedDescription,
                stringResource,
                isTalkBackActivated,
            ).also { delegate -> ViewCompat.setAccessibilityDelegate(view, delegate) }
        }

        @JvmStatic
        fun get(view: View): CircleButtonAccessibilityDelegate? {
            // This returns null when no delegate is installed, and also when the installed
            // delegate is of another type.
            return when (val accessibilityDelegate = ViewCompat.getAccessibilityDelegate(view)) {
                is CircleButtonAccessibilityDelegate -> accessibilityDelegate
                else -> null
            }
        }
    }
}
