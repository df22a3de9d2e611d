/*
 * Builds a chat bubble for a message field and adds it to a root view at a given index. The bubble
 * class is chosen by whether the field is a system message and by its attachments. Fields in a
 * ConstraintLayout root also get the field's layout params. System and attachment bubbles receive
 * color managers built here from the field's ColorSet, while plain text bubbles get none from this
 * code.
 */
package com.gardafen.members.sdk.utils.factory

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.colormanager.ColorSet
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManager
import com.gardafen.members.sdk.utils.extensions.attachments
import com.gardafen.members.sdk.views.chat.MessagingBubbleOther
import com.gardafen.members.sdk.views.chat.MessagingBubblePreview
import com.gardafen.members.sdk.views.chat.MessagingBubbleText
import com.gardafen.members.sdk.views.chat.TextChatBubbleMessaging
import org.json.JSONArray
import org.json.JSONObject

class MessageViewFactory {

    companion object {

        const val PARTICIPANT_KEY = "participant"
        const val TYPE = "messageRoomBubble"

        fun createMessageBubble(
            activity: MainActivity,
            root: ViewGroup,
            field: Field,
            index: Int,
            controller: BaseViewController
        ): Boolean {

            val attachments = field.attachments

            // The checks run in order, so a system message wins even if it has attachments.
            // Examples: one attachment of type "document" gives MessagingBubbleOther, one image or
            // two documents give MessagingBubblePreview, and no attachments give
            // TextChatBubbleMessaging.
            val bubble: FrameLayout =
                // create a system message
                if (FieldUtils.isSystemMessage(field)) {
                    MessagingBubbleText(activity, field, createSystemMessageColorManager(activity, field), controller)
                }
                // create a normal message bubble
                else if (attachments != null && attachments.length() > 0) {
                    // create an attachment message bubble
                    val colorManager = createAttachmentMessageColorManager(activity, field)

                    if(attachments.length() == 1 && isFirstAttachmentDoc(attachments)) {
                        MessagingBubbleOther(activity, field, colorManager, controller)
                    } else {
                        MessagingBubblePreview(activity, field, colorManager, controller)
                    }
                }
                else {
                    TextChatBubbleMessaging(activity, field, controller)
                }

            with(UIFactory.Helpers) {
                addToRootView(bubble, root, index)

                // apply layout constraints
                if(root is ConstraintLayout) {
                    // Only ConstraintLayout roots get the field layout params applied here.
                    applyFieldLayoutParams(activity, field)
                }
            }

            // Every path returns true.
            return true
        }

        private fun isFirstAttachmentDoc(attachments: JSONArray) : Boolean {
            // get(0) is safe because the caller checks that the length is 1. A first element that
            // is not a JSONObject becomes null and yields false.
            val attachmentObject =  attachments.get(0) as? JSONObject

            return attachmentObject?.optString("type") == "document"
        }

        private fun createSystemMessageColorManager(context: Context, field: Field): ColorManager {
            val grayColor = ContextCompat.getColor(context, R.color.messaging_border)
            val whiteColor = Color.WHITE
            val blackColor = ContextCompat.getColor(context, R.color.messaging_black)

            // The gray, white and black colors are passed in that order alongside the field's
            // ColorSet.
            val colorSet = ColorSet.create(context, field)

            return MessagingBubbleText.MessagingBubbleTextColorManager(context, colorSet, grayColor, whiteColor, blackColor)
        }

        private fun createAttachmentMessageColorManager(context: Context, field: Field): ColorManager {

            val colorSet = ColorSet.create(context, field)

            return object : DefaultColorManager(colorSet, context) {

                // Palette colors come first. When the palette has none, TIMESTAMP falls back to
                // the messaging black and every other name uses the default manager's color.
                override fun getColorByName(colorName: PaletteValues): Int {

                    return ColorManager.paletteColor(
                        context,
                        colorName,
                        palette
                    ) ?: when (colorName) {
                        PaletteValues.TIMESTAMP ->
                            ContextCompat.getColor(context, R.color.messaging_black)
                        else ->
                            super.getColorByName(colorName)
                    }

                }
            }

        }

    }

}
