/*
 * Configures a bubble whose content is an image attachment. After the base bubble setup, it shows
 * the attachment image view and tints its background from the palette. It then passes the view the
 * bubble's field, message, controller and colors, and sets its accessibility text.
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
class MessagingBubblePreview(
    context: Context,
    field: Field,
    colorManager: ColorManager,
    controller: BaseViewController
) : BaseMessagingBubble(context, field, colorManager, controller), MessagingBubble {

    override fun configureView() {
        super.configureView()
        findViewById<AttachmentImageView>(R.id.layoutAttachmentImage).apply {
            visibility = View.VISIBLE
            // Same two-shade tint as the document bubble: the palette background plus a variant
            // from highlightColor with factor 0.8.
            val background = colorManager.getColorByName(PaletteValues.BACKGROUND)
            backgroundTintList = GardafenViewUtils.createColorStateList(
                background,
                highlightColor(background, 0.8f)
            )
            // The property is only available from API 26, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                defaultFocusHighlightEnabled = false
            }
            // Here the view is configured after the tint is set, while the document bubble
            // configures its view first.
            configureView(field, chatMessage, isUserMessage, controller, colorManager)
            setUpAccessibility(
                messageParticipant?.formattedName,
                formattedTimestamp
            )
        }
    }
}
