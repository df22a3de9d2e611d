/*
 * Builds the spoken text for a message-center inbox row from its TableRowData. The title gives
 * unread status, sender and sub-label, plus the name label when one is set. The description reads
 * the lower sub-label, cut past 150 characters, then the thread count.
 */
package com.gardafen.members.sdk.utils.accessibility.message.list

import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.rows.TableRowData
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.views.rows.MessageCenterInboxCellView

/**
 * The isTalkbackEnabled lambda is true only when ApiInstance reports TalkBack on and automated
 * testing off.
 */
@StabilityInferred(parameters = 0)
class MessageCenterCellAccessibilityDelegate(
    view: MessageCenterInboxCellView,
    private val rowData: TableRowData,
) : BaseAccessibilityDelegate<MessageCenterInboxCellView>(view, defaultStringResource(), isTalkbackEnabled = { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }) {
    override fun getLocalizedTitle(): String {
            return buildString {
                if (!rowData.viewed) {
                    append(localized("Unread message"))
                    append(". ")
                }

                // The connector depends on sub-label length: 8 characters or fewer give "at", 9 or
                // more give "on".
                if (rowData.subLabel.length < 9) {
                    append(
                        localized(
                            "Message from %s at %s.",
                            rowData.messageSenderLabel,
                            rowData.subLabel,
                        ),
                    )
                } else {
                    append(
                        localized(
                            "Message from %s on %s.",
                            rowData.messageSenderLabel,
                            rowData.subLabel,
                        ),
                    )
                }

                rowData.nameLabel?.let {
                    append(" ")
                    append(it)
                }
            }
        }

    override fun getLocalizedDescription(): String {
            var index: Int

            return buildString {
                // With no lower sub-label there is no content part, so the description may hold
                // only the thread count or be empty.
                rowData.subLabelLower?.let { subLabelLower ->
                    index = subLabelLower.count()

                    // Text longer than 150 chars is cut at the first space from index 150 on.
                    if (index > 150) {
                        // For a 200-character text whose first space from index 150 on is at 163,
                        // the first 163 characters are kept.
                        index = subLabelLower.toString().indexOf(' ', 150)

                        // With no such space the index returns to the full length, so nothing is
                        // cut.
                        if (index == -1) {
                            index = subLabelLower.count()
                        }
                    }

                    append(subLabelLower.subSequence(0, index))

                    // Only a text whose cut index differs from its length gets the truncation
                    // notice.
                    if (index != subLabelLower.count()) {
                        append(". ")
                        append(localized("Content truncated."))
                    } else {
                        append(".")
                    }
                }

                rowData.tdMessage?.let {
                    // A count above 1 is spoken with its number, and any other count uses the
                    // fixed singular phrase.
                    if (it.numThreads > 1) {
                        append(" ")
                        append(localized("%s threads.", it.numThreads))
                    } else {
                        append(" ")
                        append(localized("1 thread."))
                    }
                }
            }
        }

    override fun getLocalizedRoleActionDescription(): String? =
        localized("Double tap to open message")
}
