package com.gardafen.accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.localization.StringResource
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.properties.Delegates

class VideoPreviewButtonAccessibilityDelegate(
    view: View,
    announcementKey: String?,
    stringResource: StringResource,
    isTalkBackActivated: () -> Boolean
) : BaseAccessibilityDelegate<View>(view, stringResource, isTalkBackActivated) {

    /**
     * Every assignment triggers an announcement, even if the value is unchanged. Assigning null
     * clears the description.
     */
    var unlocalizedAnnouncement: String? by Delegates.observable(announcementKey, onChange = { _, _, _ -> announceForAccessibility() })

    init {
        // Forces the view into the accessibility tree, so the description and class name are
        // exposed even for views that would otherwise be skipped.
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * The class name is set after the listeners run, so it overrides any class name a listener
     * sets.
     */
    override fun notifyInitializeAccessibilityNodeInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)
        // Report the view to accessibility services as a button.
        info.className = Button::class.qualifiedName
    }

    override fun getLocalizedDescription() = unlocalizedAnnouncement?.localized()

    /**
     * Only the key is looked up. Any params passed in are not used.
     */
    override fun String.localized(vararg params: Any?): String? = stringResource.getString(this)

    companion object {

        /**
         * Returns and sets the [VideoPreviewButtonAccessibilityDelegate] for a [View] once it is attached to view hierarchy.
         */
        @JvmOverloads
        @JvmStatic
        fun createAndSet(
            view: View,
            stringResource: StringResource,
            announcementKey: String? = null,
            isTalkBackActivated: () -> Boolean
        ) = VideoPreviewButtonAccessibilityDelegate(view, announcementKey, stringResource, isTalkBackActivated).also {
            // The delegate is set directly and not wrapped, which is why get() can find it with a
            // plain cast.
            ViewCompat.setAccessibilityDelegate(view, it)
        }

        /**
         * Returns the [VideoPreviewButtonAccessibilityDelegate] for a [View] once it is attached to view hierarchy.
         * Returns null if the delegate was not set.
         */
        @JvmStatic
        fun get(view: View): VideoPreviewButtonAccessibilityDelegate? {
            return (ViewCompat.getAccessibilityDelegate(view) as? VideoPreviewButtonAccessibilityDelegate)
        }
    }
}
