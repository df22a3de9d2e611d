/*
 * Builds the spoken title, description, role and hint for a view that shows one or more message
 * attachments, using the sender name, the attachment array and an optional timestamp. The title
 * and description both branch on the array size: exactly one item, several items, or an empty
 * array. Subclasses change the wording for each item by overriding the two protected open methods,
 * while the title and role text stay the same.
 */
package com.gardafen.members.sdk.utils.accessibility.message

import android.view.View
import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.message.AttachmentData
import com.gardafen.members.sdk.utils.defaultStringResource

@StabilityInferred(parameters = 0)
open class AttachmentAccessibilityDelegate(
    view: View,
    private val userName: String?,
    private val attachmentList: Array<AttachmentData>,
    private val timestamp: String?,
) : BaseAccessibilityDelegate<View>(
    view = view,
    resources = defaultStringResource(),
    isTalkbackEnabled = { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {

    // The title is null when userName is null, and it is an empty string, not null, when a name is
    // given but the array is empty.
    override fun getLocalizedTitle(): String? = userName?.formatAttachmentTitle()

    override fun getLocalizedDescription(): String = buildString {
        append(formatAttachmentDescription())
        // The separator and the localized "sent at" clause are added only when a timestamp is
        // given, so a null timestamp leaves the attachment text alone.
        timestamp?.let {
            append(". ")
            append(localized("sent at %s", it))
        }
    }

    override fun getLocalizedRoleName(): String? = localized("button")

    override fun getLocalizedRoleActionDescription(): String? = localized("Double tap to open attachment")

    private fun String.formatAttachmentTitle(): String? {
        return when {
            attachmentList.size == 1 -> localized("Open attachment from %s", this)
            attachmentList.size > 1 -> localized("Open attachments from %s", this)
            else -> ""
        }
    }

    private fun formatAttachmentDescription(): String {
        return when {
            attachmentList.size == 1 -> getSingleItemDescription(attachmentList.first())
            // Numbers are one-based because i + 1 is passed. For three items, the parts
            // "Attachment 1 …", "Attachment 2 …" and "Attachment 3 …" are joined with ". ".
            attachmentList.size > 1 -> attachmentList.mapIndexed { i, next -> getMultiItemDescription(i, next) }.joinToString(separator = ". ")
            else -> ""
        }
    }

    // Used only when the array has exactly one element.
    protected open fun getSingleItemDescription(item: AttachmentData): String {
        return "${item.displayName}, ${item.description}"
    }

    protected open fun getMultiItemDescription(i: Int, item: AttachmentData): String {
        return "${localized("Attachment %s", i + 1)} ${item.displayName}"
    }
}
