/*
 * Speaks a chat bubble as a localized "Message from" phrase built from the sender name and
 * content. It adds an optional sent time and a hint when the bubble has actions to swipe to.
 * Because timestamp is a var, it can change after construction and the next description call picks
 * up the new value. @JvmOverloads gives Java callers a constructor that leaves out actionsSize,
 * which then defaults to 0.
 */
package com.gardafen.members.sdk.utils.accessibility.message

import android.view.View
import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.defaultStringResource

@StabilityInferred(parameters = 0)
open class MessagingBubbleTextAccessibilityDelegate @JvmOverloads constructor(
    view: View,
    private val content: String?,
    protected val userName: String?,
    private val actionsSize: Int = 0,
    var timestamp: String?,
) : BaseAccessibilityDelegate<View>(
    view = view,
    resources = defaultStringResource(),
    isTalkbackEnabled = { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {


    override fun getLocalizedTitle(): String? {
        // Example: a name of "Team" with content "Hello" gives "Team. Hello". If both are null, an
        // empty string is still passed to localized.
        val title = buildString {
            userName?.let {
                append(userName)
                append(". ")
            }

            content?.let {
                append(it)
            }
        }

        return localized("Message from %s", title)
    }

    override fun getLocalizedDescription(): String? = timestamp?.let {
        localized("sent at %s", it)
    }

    override fun getLocalizedRoleActionDescription(): String? {
        // One action gives the singular hint and two or more give the plural. Zero or a negative
        // count gives null.
        return when (actionsSize) {
            1 -> localized("Swipe right to navigate action")
            in 2..Int.MAX_VALUE -> localized("Swipe right to navigate actions")
            else -> null
        }
    }
}
