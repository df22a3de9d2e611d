/*
 * Configures a bubble for another participant's message whose content is a document attachment.
 * After the base bubble setup, it reveals the other-participant attachment container and
 * configures the document view inside it with the bubble's field, message, controller and colors.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.View
import com.gardafen.graphics.highlightColor
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.utils.GardafenViewUtils
import com.gardafen.members.sdk.utils.colormanager.ColorManager

@SuppressLint("ViewConstructor")
class MessagingBubbleOther(
    context: Context,
    field: Field,
    colorManager: ColorManager,
    controller: BaseViewController
) : BaseMessagingBubble(context, field, colorManager, controller), MessagingBubble {

    override fun configureView() {
        super.configureView()
        val attachmentRoot = findViewById<View>(R.id.layoutAttachmentOther).apply {
            visibility = View.VISIBLE
        }
        attachmentRoot.findViewById<AttachmentDocumentView>(R.id.advMessageAttachment).apply {
            configureView(field, chatMessage, isUserMessage, controller, colorManager)
            // The tint list pairs the palette background with a second shade that highlightColor
            // computes with factor 0.8.
            val background = colorManager.getColorByName(PaletteValues.BACKGROUND)
            backgroundTintList = GardafenViewUtils.createColorStateList(
                background,
                highlightColor(background, 0.8f)
            )
            // defaultFocusHighlightEnabled exists only from API 26, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                defaultFocusHighlightEnabled = false
            }
            // The sender name may be null when no participant is set.
            setUpAccessibility(
                messageParticipant?.formattedName,
                formattedTimestamp
            )
        }
    }
}
