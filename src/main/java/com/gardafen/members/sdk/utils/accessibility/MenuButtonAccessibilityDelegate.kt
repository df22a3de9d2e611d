/*
 * Describes a menu button to accessibility services. The title is the field's accessibility label
 * or its title, and the role is always button. The action hint includes the unread-message text
 * and changes with the left bar's visibility.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.MenuButton
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

class MenuButtonAccessibilityDelegate(
    view: MenuButton,
    field: Field,
    private val newMessageIndicator: FormTextLabelTextView?,
    private val leftBar: View,
) : FieldAccessibilityDelegate<MenuButton>(view, field) {

    /**
     * @return the localized title of this menu button or it's accessibility label if defined
     */
    override fun getLocalizedTitle(): String? {
        var label = field?.accessibilityLabel
        // An empty accessibility label falls back to the field title, which may itself be null.
        if (label.isNullOrEmpty()) {
            label = field?.title
        }
        return label
    }

    override fun getLocalizedRoleName(): String? {
        return localized("button")
    }

    private fun getUnreadMessage(): String {
        return newMessageIndicator?.contentDescription?.toString() ?: ""
    }

    override fun getLocalizedRoleActionDescription(): String? {
        // A visible left bar gives the selected wording with a return hint; otherwise the hint is
        // to activate. A missing indicator description contributes an empty string.
        return if (leftBar.visibility == View.VISIBLE) {
            localized("Selected.") + " " + getUnreadMessage() + " " + localized("Double tap to return.")
        } else {
            getUnreadMessage() + " " + localized("Double tap to activate.")
        }
    }
}
