/*
 * A send button that shows the send icon with spacing_16 padding on every side and starts out
 * disabled. Every setEnabled call also recolors it with the active or inactive color, so its look
 * follows its enabled state. Its accessibility delegate is active only when TalkBack is on and
 * automated testing is off. The delegate uses the content description as the title and adds a
 * disabled hint or a "Double tap to send" action, depending on the enabled state.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context

import androidx.core.view.ViewCompat

import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.views.TDImageButton

class MessagingSendButton(
        context: Context,
        private val activeColor: Int,
        private val inactiveColor: Int
) : TDImageButton(context) {

    init {
        setImageResource(R.drawable.ic_send)
        // This goes through the override below, so the inactive color is applied when the button
        // is created.
        isEnabled = false
        resources.getDimensionPixelSize(R.dimen.spacing_16).apply {
            setPadding(this, this, this, this)
        }

        ViewCompat.setAccessibilityDelegate(this, MessagingSendButtonAccessibilityDelegate(this))
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        setButtonColor(if (enabled) activeColor else inactiveColor)
    }

    private class MessagingSendButtonAccessibilityDelegate(view: MessagingSendButton) :
            BaseAccessibilityDelegate<MessagingSendButton>(
                    view,
                    defaultStringResource(),
                    { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
            ) {

        override fun getTitlePrefix(): String? = accessibleView.contentDescription?.toString()

        override fun getTitleSuffix(): String? =
            if (accessibleView.isEnabled) null else localized("Disabled. Type message to enable")

        override fun getLocalizedRoleName(): String? = localized("button")

        override fun getLocalizedRoleActionDescription(): String? =
            if (accessibleView.isEnabled) localized("Double tap to send") else null
    }
}
