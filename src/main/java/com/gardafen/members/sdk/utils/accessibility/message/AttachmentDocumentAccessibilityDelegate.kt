/*
 * Describes a single document attachment as its display name, the description passed in separately
 * and its file extension. The title, the wording for several items and the timestamp handling all
 * come from AttachmentAccessibilityDelegate.
 */
package com.gardafen.members.sdk.utils.accessibility.message

import android.view.View
import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.members.sdk.data.message.AttachmentData

@StabilityInferred(parameters = 0)
class AttachmentDocumentAccessibilityDelegate(
    view: View,
    userName: String?,
    private val description: String?,
    attachmentList: Array<AttachmentData>,
    timestamp: String?,
) : AttachmentAccessibilityDelegate(
    view = view,
    userName = userName,
    attachmentList = attachmentList,
    timestamp = timestamp
) {
    override fun getSingleItemDescription(item: AttachmentData): String {
        return "${item.displayName}, $description, ${item.attachmentExtension}"
    }
}
