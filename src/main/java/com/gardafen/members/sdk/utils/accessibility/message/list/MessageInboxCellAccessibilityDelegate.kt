/*
 * Builds the spoken title for a message inbox row from a TDMessageV2. It uses the message's own
 * accessibility label when there is one. Otherwise it composes the title from the title, provider,
 * unread status, subtitle and update time. The role is announced as a button with an open-message
 * hint.
 */
package com.gardafen.members.sdk.utils.accessibility.message.list

import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.message.TDMessageV2
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.views.rows.MessageCenterInboxCellView
import com.gardafen.members.sdk.views.rows.MessageInboxCellView

@StabilityInferred(parameters = 0)
class MessageInboxCellAccessibilityDelegate(
    view: MessageInboxCellView,
    private val tdMessageV2: TDMessageV2,
) : BaseAccessibilityDelegate<MessageCenterInboxCellView>(view, defaultStringResource(), isTalkbackEnabled = { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }) {

    override fun getLocalizedTitle(): String {
            // A non-empty formatted label wins, and a null or empty one falls through to the
            // composed text.
            return formattedAccessibilityLabel(tdMessageV2)?.takeIf { it.isNotEmpty() } ?: buildString {
                append(localized("Messages for %s", tdMessageV2.title))
                append(".")

                tdMessageV2.providerName?.takeIf { it.isNotEmpty() }?.let {
                    append(localized("Provider"))
                    append(" ")
                    // A non-empty salutation goes between the word Provider and the provider name.
                    tdMessageV2.messageParticipant?.participant?.salutation?.takeIf { it.isNotEmpty() }?.let {
                        append(it)
                        append(" ")
                    }
                    append(it)
                    append(". ")
                }

                // For unread rows the Unread word directly precedes the sender phrase.
                if (!tdMessageV2.viewed) {
                    append(localized("Unread"))
                    append(" ")
                }

                append(localized("message from %s", tdMessageV2.subtitle))
                append(". ")

                tdMessageV2.updatedAt?.let { append(it) }
            }
        }

    override fun getLocalizedRoleName(): String? =
        localized("button")

    override fun getLocalizedRoleActionDescription(): String? =
        localized("Double tap to open message")

    private fun formattedAccessibilityLabel(v: TDMessageV2): String? {
        // Returns null when there is no accessibility label. Every "%@" is replaced with
        // updatedAt, or removed when updatedAt is null.
        var alabel = v.accessibilityLabel ?: return null

        alabel = alabel.replace("%@", v.updatedAt ?: "")
        return alabel
    }
}
