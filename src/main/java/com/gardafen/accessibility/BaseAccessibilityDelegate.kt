/*
 * Builds spoken text for a view from overridable pieces and writes it into that view's
 * accessibility node info. During node info setup, if both the talkback check and the per-view
 * check pass, the content description is made from title and description, and the role description
 * from role name and role action text; then the handle hook runs. Subclasses supply the pieces by
 * overriding getters that return null by default, and all lookups go through the string resource.
 * announceForAccessibility reuses the same pieces to speak content and then role.
 */
package com.gardafen.accessibility

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import com.gardafen.localization.StringResource

abstract class BaseAccessibilityDelegate<V: View>(
     view: V,
     resources: StringResource,
     val isTalkbackEnabled: () -> Boolean,
) : ObservableAccessibilityDelegate() {
    protected val accessibleView: V = view
    val stringResource: StringResource = resources

    companion object {
        const val DOT_SPACE = ". "
        const val DOT = "."
        const val SPACE = " "
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)

        // Both checks run again on every call, so a lambda result that changes takes effect the
        // next time node info is built. When either check fails, the node keeps only what super
        // set.
        if (isTalkbackEnabled() && accessibleView.getShouldHandleAccessibilityEvents()) {
            info.contentDescription = getLocalizedContentDescription()
            info.roleDescription = getLocalizedRoleDescription()

            onHandleInitializeAccessibilityNodeInfo(host, info)
        }
    }

    protected open fun onHandleInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        // The default hook clears click and long-click, so the node is not reported as actionable.
        // Subclasses that do not override it, such as the circle button, lose these actions as
        // well.
        info.isClickable = false
        info.isLongClickable = false
        
        info.removeAction(AccessibilityActionCompat.ACTION_CLICK)
        info.removeAction(AccessibilityActionCompat.ACTION_LONG_CLICK)
    }

    protected open fun getTitlePrefix(): String? = null

    protected open fun getTitleSuffix(): String? = null

    protected open fun getLocalizedRoleName(): String? = null

    protected open fun getLocalizedRoleActionDescription(): String? = null

    protected open fun getLocalizedDescription(): String? = null

    /**
     * This is an extension on V, so a subclass can decide per view whether to take over its node
     * info. It defaults to true.
     */
    protected open fun V.getShouldHandleAccessibilityEvents(): Boolean = true

    /**
     * With prefix "Play" and suffix "Track 3", the key "%s, Track 3" is looked up with "Play" as
     * its argument. With no suffix, "Play" is looked up by itself. With no prefix, the result is
     * null.
     */
    protected open fun getLocalizedTitle(): String? {
        return getTitlePrefix()?.let { unlocalizedPartialTitle ->
            // Falls back to the prefix alone when the combined title can't be localized
            getTitleSuffix()?.let { suffix -> "%s, $suffix".localized(unlocalizedPartialTitle) }
                ?: unlocalizedPartialTitle.localized()
        }
    }

    protected open fun String.localized(vararg params: Any?) = stringResource.getString(this, *params)

    /**
     * The JvmName is needed because this function and the String.localized extension compile to
     * the same JVM signature, (String, Object[]).
     */
    @JvmName("localizedKey")
    protected fun localized(key: String, vararg params: Any?) = key.localized(*params)

    private fun getLocalizedContentDescription(): CharSequence? {
        // With title "Play" and description "Starts playback", the builder gives "Play. Starts
        // playback. ", and trim removes the last space. If both pieces are null, the text is
        // empty, so null is returned.
        val contentDescription = buildString {
            val title = getLocalizedTitle()
            if (title != null) {
                append(title)
                append(DOT_SPACE)
            }

            val description = getLocalizedDescription()
            if (description != null) {
                append(description)
                append(DOT_SPACE)
            }
        }.trim()
        return contentDescription.ifBlank { null }
    }

    private fun getLocalizedRoleDescription(): CharSequence? {
        val roleDescription = buildString {
            val roleName = getLocalizedRoleName()
            if (roleName != null) {
                append(roleName)
                append(DOT_SPACE)
            }

            val roleActionDescription = getLocalizedRoleActionDescription()
            if (roleActionDescription != null) {
                append(roleActionDescription)
                append(DOT_SPACE)
            }
        }.trim()
        return roleDescription.ifBlank { null }
    }

    private fun getLocalizedFullDescription(): CharSequence? {
        // The trimmed content and role strings are appended directly to each other, with no
        // separator in between.
        val description = buildString {
            val contentDescription = getLocalizedContentDescription()
            if (contentDescription != null) {
                append(contentDescription)
            }

            val roleDescription = getLocalizedRoleDescription()
            if (roleDescription != null) {
                append(roleDescription)
            }
        }.trim()
        return description.ifBlank { null }
    }

    /**
     * This function returns true if it announced for accessibility.
     */
    protected fun announceForAccessibility(): Boolean {
        // The view announces only when some content or role text exists. The return value reports
        // whether that happened.
        val description = getLocalizedFullDescription()?.also { description ->
            accessibleView.announceForAccessibility(description)
        }
        return description != null
    }
}
