/*
 * Renders previews for a chat attachment message, with an optional caption under them.
 * configureView binds the views, mirrors the layout for the user's own messages, fills the preview
 * slots according to the number of attachments and makes the image group clickable.
 * setUpAccessibility relies on the views and the message stored by configureView, so it must be
 * called afterwards. Document-type attachments get a static file preview, while other types load
 * their URL through ImageLoader, which needs the controller that configureView stores.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.field.FieldActionEvent
import com.gardafen.members.sdk.data.message.AttachmentData
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.accessibility.message.AttachmentAccessibilityDelegate
import com.gardafen.members.sdk.utils.accessibility.message.MessagingBubbleTextAccessibilityDelegate
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.extensions.FieldActionEventUtil
import com.gardafen.members.sdk.utils.extensions.setFilePreview
import com.gardafen.members.sdk.utils.imageloader.ImageLoader
import com.gardafen.members.sdk.views.CardView

@SuppressLint("ViewConstructor")
internal class AttachmentImageView(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs), AttachmentBubble {
    private lateinit var controller: BaseViewController
    private lateinit var chatMessage: ChatMessage
    private lateinit var llImagesGroup: LinearLayout
    /**
     * Kept nullable, and every use is null-safe, so a layout without this view still works.
     */
    private var tvAttachmentDescription: TextView? = null

    init {
        inflate(context, R.layout.gardafen_messaging_attachment_image, this)
    }

    override fun configureView(
        field: Field,
        chatMessage: ChatMessage,
        isUserMessage: Boolean,
        controller: BaseViewController,
        colorManager: ColorManager
    ) {
        this.controller = controller
        this.chatMessage = chatMessage
        val attachments = chatMessage.attachmentData

        /*
            UI connections
         */
        llImagesGroup = findViewById(R.id.llImagesGroup)
        tvAttachmentDescription = findViewById(R.id.tvAttachmentDescription)

        /*
            Control View
         */
        setUpLayout(isUserMessage, colorManager.getColorByName(PaletteValues.BACKGROUND))
        setUpImages(attachments)
        setImageDescription(getAttachmentBubbleDescription(chatMessage.data))
        tvAttachmentDescription?.setTextColor(colorManager.getColorByName(PaletteValues.TEXT))
        // A click first runs the field's action with the field itself. It then reports an on-click
        // event with the field's action-event states.
        llImagesGroup.setOnClickListener {
            controller.handleAction(field.action, field)
            controller.handleActionEvent(FieldActionEvent.ON_CLICK_EVENT, FieldActionEventUtil.getActionEventStates(field))
        }
    }

    override fun setUpAccessibility(label: String?, hint: String?) {
        ViewCompat.setAccessibilityDelegate(llImagesGroup, createImageAccessibilityDelegate(label, hint))

        // This uses the raw field text rather than the displayed caption, so the text of a system
        // message is considered here too.
        var description: String? = chatMessage.data.field.text

        // Trimmed equality with the first attachment's description drops the text. For example, "
        // Photo " matches "Photo", and two nulls also match.
        if (description?.trim() == chatMessage.attachmentData?.firstOrNull()?.description?.trim()) {
            description = null
        }

        tvAttachmentDescription?.let { tvDescription ->
            if (description.isNullOrEmpty()) {
                // When there is no distinct text, accessibility services skip the caption view.
                tvDescription.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            } else {
                tvDescription.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
                // The hint is passed to this delegate as its timestamp argument.
                ViewCompat.setAccessibilityDelegate(
                    tvDescription,
                    MessagingBubbleTextAccessibilityDelegate(
                        tvDescription,
                        description,
                        label,
                        timestamp = hint
                    )
                )
            }
        }
    }

    private fun createImageAccessibilityDelegate(label: String?, hint: String?): AttachmentAccessibilityDelegate {
        return AttachmentAccessibilityDelegate(
            llImagesGroup,
            label,
            chatMessage.attachmentData ?: arrayOf(),
            hint
        )
    }

    private fun setImageDescription(description: String?) {
        tvAttachmentDescription?.let { tvDescription ->
            TDFont.setFont(tvDescription, TDFonts.regularFont())
            tvDescription.text = description
        }
    }

    /**
     * Applies the bubble color to the card when the card is present, and makes the image area
     * visible.
     */
    private fun setUpLayout(isUserMessage: Boolean, @ColorInt bubbleColor: Int) {
        findViewById<CardView>(R.id.cardView)?.setBackgroundColor(bubbleColor)
        findViewById<View>(R.id.layoutAttachmentImage).visibility = VISIBLE

        // For the user's own messages, the small-image container is moved to the end of
        // llImagesGroup's children, after the main image. The main image's margin moves from its
        // start side to its end side so the gap stays between the two.
        if (isUserMessage) {
            val smallImagesContainer = findViewById<ViewGroup>(R.id.llSmallImagesContainer)
            llImagesGroup.bringChildToFront(smallImagesContainer)
            val mainImage = findViewById<ImageView>(R.id.ivAttachmentImage)
            val mainImageLayoutParams = mainImage.layoutParams as LayoutParams
            mainImageLayoutParams.marginStart = 0
            mainImageLayoutParams.marginEnd = DimensionUtils.dpResToPx(context, R.dimen.gardafen_images_preview_margin)
            mainImage.layoutParams = mainImageLayoutParams
        }
    }

    private fun setUpImages(attachmentDataList: Array<AttachmentData>?) {
        attachmentDataList?.let {
            val smallImageGroup = findViewById<ViewGroup>(R.id.llSmallImagesContainer)
            val mainImageView = findViewById<ImageView>(R.id.ivAttachmentImage)
            val bottomSmallImageView = findViewById<ImageView>(R.id.ivBottomSmall)
            val topSmallImageView = findViewById<ImageView>(R.id.ivTopSmall)

            // One attachment hides the small-image column, and two hide only the bottom small
            // slot. The else branch widens the column to the small-image size and fills three
            // slots, so any attachment beyond the third gets no preview.
            when (attachmentDataList.size) {
                1 -> {
                    smallImageGroup.visibility = GONE
                    setPreview(mainImageView, attachmentDataList[0])
                }
                2 -> {
                    bottomSmallImageView.visibility = GONE
                    setPreview(mainImageView, attachmentDataList[0])
                    setPreview(topSmallImageView, attachmentDataList[1])
                }
                else -> {
                    val groupLayoutParams = smallImageGroup.layoutParams
                    groupLayoutParams.width = DimensionUtils.dpResToPx(context, R.dimen.gardafen_image_bubble_small_size)
                    smallImageGroup.layoutParams = groupLayoutParams
                    setPreview(mainImageView, attachmentDataList[0])
                    setPreview(topSmallImageView, attachmentDataList[1])
                    setPreview(bottomSmallImageView, attachmentDataList[2])
                }
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private fun setPreview(imageView: ImageView, attachmentData: AttachmentData?) = attachmentData?.run {
        // A "document" type gets a file preview on a gray background, with spacing_16 padding and
        // FIT_CENTER scaling. A null attachment leaves the view unchanged.
        if (this.type == "document") {
            imageView.setFilePreview(this)
            imageView.setBackgroundColor(ContextCompat.getColor(imageView.context, R.color.grayColor))

            val padding = DimensionUtils.dpResToPx(imageView.context, R.dimen.spacing_16)
            imageView.setPadding(padding, padding, padding, padding)
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        } else {
            setImagePreview(imageView, this)
        }
    }

    /**
     * An attachment without a URL leaves the image view untouched.
     */
    private fun setImagePreview(imageView: ImageView, attachmentData: AttachmentData) =
        attachmentData.url?.let { url ->
            ImageLoader.loadImage(controller.mainAct, url, imageView, null, false)
        }
}
