/*
 * Renders a document attachment as one horizontal row: a caption with the description, the
 * extension and an optional file size, plus a download icon placed before or after the caption
 * depending on who sent the message. configureView stores the message, fills the caption, adds the
 * icon and sets a click that passes the first attachment's action to the controller.
 * setUpAccessibility reads the stored message, so it must run after configureView.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.accessibility.message.AttachmentDocumentAccessibilityDelegate
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.extensions.toFileSize
import com.gardafen.members.sdk.views.TDTextView

@SuppressLint("ViewConstructor")
internal class AttachmentDocumentView(context: Context, attrs: AttributeSet?) :
        LinearLayout(context, attrs), AttachmentBubble {

    private var field: Field? = null
    private var isUserMessage = false
    /**
     * Assigned in configureView. The accessibility delegate and the caption builder both read it,
     * so neither may run before configureView.
     */
    private lateinit var chatMessage: ChatMessage

    init {
        inflate(context, R.layout.gardafen_messaging_attachment_other_content, this)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // The dimension is truncated to whole pixels and applied to the left and right sides only.
        // The inflated layout's top and bottom padding are kept.
        val contentPadding = resources.getDimension(R.dimen.gardafen_general_horizontal_margin).toInt()
        setPadding(contentPadding, paddingTop, contentPadding, paddingBottom)
    }

    /*
        UI Components
     */
    private val descriptionTextView by lazy { findViewById<TDTextView>(R.id.tvAttachmentOtherDescription) }

    override fun configureView(
        field: Field,
        chatMessage: ChatMessage,
        isUserMessage: Boolean,
        controller: BaseViewController,
        colorManager: ColorManager
    ) {
        this.field = field
        this.chatMessage = chatMessage
        this.isUserMessage = isUserMessage

        /*
            Control view
         */
        setOtherDescription(getAttachmentBubbleDescription(chatMessage.data))
        descriptionTextView.setTextColor(colorManager.getColorByName(PaletteValues.TEXT))

        // Runs after the caption is set. The icon is added as a sibling of the inflated content,
        // not inside it.
        configureDownloadImage()

        setOnClickListener {
            // The action is read when the click happens, and only from the first attachment.
            val action = chatMessage.attachmentData?.get(0)?.action

            controller.handleAction(action, null)
        }
    }

    override fun setUpAccessibility(label: String?, hint: String?) {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setAccessibilityDelegate(this, createAccessibilityDelegate(label, hint))
    }

    /**
     * The delegate gets the same caption text the view shows, plus all attachments, or an empty
     * array when there are none.
     */
    private fun createAccessibilityDelegate(label: String?, hint: String?): AttachmentDocumentAccessibilityDelegate {
        return AttachmentDocumentAccessibilityDelegate(
            this,
            label,
            getAttachmentBubbleDescription(chatMessage.data),
            chatMessage.attachmentData ?: arrayOf(),
            hint
        )
    }

    private fun configureDownloadImage() {
        val imageView = ImageView(context)
        val imageMargin = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
        imageView.setImageResource(R.drawable.ic_download_file)

        val imageContentPadding = resources.getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin)
        imageView.setPadding(imageContentPadding, imageContentPadding, imageContentPadding, imageContentPadding)
        imageView.setBackgroundResource(R.drawable.gardafen_bg_stroke_black)

        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // The default index childCount appends the icon after the inflated content. User messages
        // insert it at index 0 and put the margin on its end side, so the gap always faces the
        // caption.
        var position = childCount
        if (isUserMessage) {
            layoutParams.marginEnd = imageMargin
            position = 0
        } else {
            layoutParams.marginStart = imageMargin
        }
        imageView.layoutParams = layoutParams
        addView(imageView, position)
    }

    private fun setOtherDescription(description: String?) {
        TDFont.setFont(descriptionTextView, TDFonts.regularFont())
        descriptionTextView.text = buildOtherDescription(description)
    }

    private fun buildOtherDescription(description: String?): String {
        val extension = chatMessage.attachmentData?.get(0)?.attachmentExtension
        val stringBuilder = StringBuilder()
        stringBuilder.append(description)
        stringBuilder.append("\n")
        stringBuilder.append(extension.toString())

        // Only a size that is positive after conversion to Int is appended. For example, 2048
        // bytes gives "desc\npdf | " followed by 2048.toFileSize(), while 0 or a missing size
        // leaves just "desc\npdf".
        val fileSize: Number? = (chatMessage.attachmentData?.get(0)?.fileSizeBytes)
        fileSize?.toInt()
                ?.takeIf { it > 0 }
                ?.let {
                    stringBuilder.append(" | ")
                    stringBuilder.append(it.toFileSize())
                }

        return stringBuilder.toString()
    }

}
