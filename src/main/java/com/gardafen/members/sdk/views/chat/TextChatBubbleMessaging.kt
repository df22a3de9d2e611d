package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.widget.LinearLayout
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.message.ChatParticipant
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManagerFactory
import com.gardafen.members.sdk.utils.extensions.ContextUtils
import com.gardafen.members.sdk.utils.formatTimeForMessageRoom
import com.gardafen.members.sdk.utils.imageloader.OnFailListener
import com.gardafen.members.sdk.utils.palette.PaletteUtil
import com.gardafen.members.sdk.views.ChatBubble
import com.gardafen.members.sdk.views.TdAvatarInitials
import com.gardafen.ui.NumberUtils

/**
 *  This class is used for rendering messaging send/received message. It extends [ChatBubble]
 *
 *  @constructor            Instantiate the [TextChatBubbleMessaging]
 *
 *  @param  mainActivity    The MainActivity
 *  @param  field           [Field] object containing all the fields information from values to formatting
 *  @param  controller      Instance of [BaseViewController] for any action perform from this view such as on click
 *
 *  @see    [ChatBubble]
 **/
@SuppressLint("ViewConstructor")
class TextChatBubbleMessaging(mainActivity: MainActivity, field: Field, controller: BaseViewController) :
    ChatBubble(mainActivity, field, controller), MessagingBubble {

    override lateinit var chatMessage: ChatMessage

    private lateinit var colorManager: ColorManager
    private var initialsTV: TdAvatarInitials? = null
    private val messageParticipant = field.data["participant"] as? ChatParticipant
    /**
     * Formatted once, when the view is built, and reused by the accessibility delegate and by
     * setDetailsText so both show the same text.
     */
    private val formattedTimestamp = formatTimeForMessageRoom(chatMessage.data.timestamp, timestampPattern)

    init {
        messageBubbleAccessibilityDelegate.timestamp = formattedTimestamp
    }

    override fun setChildProperties() {
        // Both the message and the colour manager come from the field, so the colour getters below
        // need this to have run first.
        chatMessage = ChatMessage.fromField(field)
        colorManager = DefaultColorManagerFactory.createColorManager(context, palette = PaletteUtil.getPalette(field))
    }

    /**
     * Bottom of the bubble frame: the bottom of the label plus the icon margin.
     */
    override fun getBubbleFrameBottom(): Float =
        (labelLayoutParams.topMargin + label.measuredHeight + ChatBubble.getIconMargin()).toFloat()

    override fun getTimestampLabelMarginTop(): Int = NumberUtils.dpToPx(16)

    /**
     * Displays the correct sized image into the icon ImageView
     *
     * If there is no image to load, or loading fails, the participant's initials are shown instead
     *
     * @param participant   [ChatParticipant] object which holds the avatar url and the name used for the initials
     */
    override fun setAvatarImage(participant: ChatParticipant?) {
        val urlString = participant?.avatarUrl
        // A literal "null" string is treated like a missing URL, so either one shows initials
        // instead of trying a load.
        if (urlString != null && !urlString.equals("null")) {
            loadImage(urlString, object : OnFailListener {
                override fun onFailure() {
                    // Runs only if the remote load fails, so the initials replace the image after
                    // the fact rather than up front.
                    displayInitialsView(participant)
                }
            }, false)
        } else {
            displayInitialsView(participant)
        }

        // The icon margin is applied in both branches, so initials and image sit at the same
        // position.
        displayImage()
    }

    /**
     * Sets the avatar image with a static file.

     * @param fileName the name of the file
     */
    override fun setAvatarImage(fileName: String) {
        val drawableResId = ContextUtils.getDrawableIdByName(context, fileName)
        // The name is resolved to a drawable id at runtime from the bubble's context.
        icon.loadStaticImage(drawableResId)
    }

    /**
     * Set Layout parameters with top and bottom margin
     */
    fun setVerticalMargins(topMargin: Int) {
        val lp = layoutParams as LinearLayout.LayoutParams
        // The same value is used for top and bottom, so neighbouring bubbles get equal spacing.
        lp.topMargin = topMargin
        lp.bottomMargin = topMargin
        layoutParams = lp
    }

    fun setDetailsText() {
        timeStampLabel.text = formatDetailsText(messageParticipant?.formattedName, formattedTimestamp)
        timeStampLabel.layoutParams = timestampLabelLayoutParams
    }

    /**
     * Shows the participant's initials in place of the avatar image, creating the initials view if needed.
     */
    private fun displayInitialsView(participant: ChatParticipant?) {
        // The initials view is reused once created, so repeated failures or calls don't add more
        // views.
        val initialsTV: TdAvatarInitials = initialsTV ?: createInitialsView(participant)
        initialsTV.setInitials(participant?.name)
        // INVISIBLE rather than GONE keeps the icon's space, so the initials drawn in that slot
        // don't shift the bubble.
        icon.visibility = INVISIBLE
    }

    private fun createInitialsView(participant: ChatParticipant?): TdAvatarInitials {
        initialsTV  = TdAvatarInitials(context, null).apply{
            layoutParams = iconLayoutParams
            colorManager = TdAvatarInitials.TDAvatarInitialsColorManager(context, participant, field)
        }
        addView(initialsTV)

        // The field was assigned just above, so it is non-null here.
        return initialsTV!!
    }

    private fun displayImage() {
        iconLayoutParams.bottomMargin = ChatBubble.getIconMargin()
        icon.layoutParams = iconLayoutParams
    }

    /**
     * Any palette lookup that returns the error colour falls back to the base bubble's colour; the
     * text and timestamp getters follow the same rule.
     */
    override fun getBubbleColor(): Int =
        colorManager.getColorByName(PaletteValues.BACKGROUND)
            .takeIf { it != ColorManager.DEFAULT_ERROR_COLOR_VALUE }
            ?: super.getBubbleColor()

    override fun getTextColor(): Int =
        colorManager.getColorByName(PaletteValues.TEXT)
            .takeIf { it != ColorManager.DEFAULT_ERROR_COLOR_VALUE }
            ?: super.getTextColor()


    override fun getTimestampTextColor(): Int =
        colorManager.getColorByName(PaletteValues.TIMESTAMP)
            .takeIf { it != ColorManager.DEFAULT_ERROR_COLOR_VALUE }
            ?: super.getTimestampTextColor()

    override fun getTimestampKey(): String = "bubbleTimestamp"

    override fun getTimestampPattern(): String = "YYYY-MM-dd'T'HH:mm:ssZ"

    override fun getTimestampLabelMargin(): Int = 0

    override fun getTimestampLabelMarginBottom(): Int = 0

    override val viewField: Field get() = this.field

    override fun getTimestampColorKey(): String = "timestampLabelColor"
}
