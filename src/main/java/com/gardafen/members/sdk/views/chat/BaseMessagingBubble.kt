/*
 * Inflates the shared bubble layout into itself, links the field to this view and then calls
 * configureView, all from the constructor. The message, side, participant and formatted timestamp
 * are read from the field before that call, because configureView uses them. Because of Kotlin's
 * initialization order, a subclass override of configureView runs before the subclass's own
 * property initializers. The avatar starts gone for the user's own messages and invisible for
 * others; setAvatarImage reveals it with either a URL image or a named drawable. The bubble
 * carries no form value.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.message.ChatParticipant
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.extensions.ContextUtils
import com.gardafen.members.sdk.utils.formatTimeForMessageRoom
import com.gardafen.members.sdk.views.WebImageView

/**
 * A chat message built from the gardafen_messaging_bubble layout: an avatar next to the message
 * content (text, document or image, which subclasses show) and a details line with the sender and
 * time. The user's own messages (TDFieldOptionRight) sit on the right without an avatar.
 * Subclasses fill in the content in [configureView], which runs once, from this constructor.
 */
abstract class BaseMessagingBubble(
    context: Context,
    private val tdField: Field,
    protected val colorManager: ColorManager,
    protected val controller: BaseViewController
) : FrameLayout(context), MessagingBubble, FieldValueHandler {

    final override var chatMessage: ChatMessage = ChatMessage.fromField(tdField)

    /**
     * This flag sets the bubble's side in configureView and keeps setAvatarImage from showing an
     * avatar.
     */
    protected val isUserMessage: Boolean = tdField.params.contains("TDFieldOptionRight")
    /**
     * Null when the field data has nothing under the participant key or holds a value of another
     * type there.
     */
    protected val messageParticipant: ChatParticipant? = tdField.data[PARTICIPANT_KEY] as? ChatParticipant
    /**
     * Formatted once at construction from the message's timestamp.
     */
    protected val formattedTimestamp: String? = formatTimeForMessageRoom(chatMessage.data.timestamp, TIMESTAMP_PATTERN)

    /**
     * These are declared before init, so their null initializers run first and the views that
     * configureView assigns are not overwritten afterwards.
     */
    protected var tvDetails: TextView? = null
    private var avatar: WebImageView? = null

    init {
        inflate(context, R.layout.gardafen_messaging_bubble, this)
        tdField.view = this
        configureView()
    }

    /**
     * Places the bubble on its side and fills in the details line; subclasses call this first.
     */
    protected open fun configureView() {
        findViewById<LinearLayout>(R.id.llMessagingBubbleAvatarRoot)?.gravity = if (isUserMessage) Gravity.END else Gravity.START
        avatar = findViewById<WebImageView>(R.id.ivMessagingBubbleAvatar)?.apply {
            // INVISIBLE still takes up layout space, unlike GONE, so a bubble from another sender
            // is laid out the same before and after its image arrives.
            visibility = if (isUserMessage) View.GONE else View.INVISIBLE
        }
        tvDetails = findViewById<TextView>(R.id.tvMessagingBubbleDetails)?.apply {
            text = formatDetailsText(messageParticipant?.formattedName, formattedTimestamp)
            gravity = if (isUserMessage) Gravity.END else Gravity.START
            setTextColor(colorManager.getColorByName(PaletteValues.TIMESTAMP))
            TDFont.setFont(this, TDFonts.chatBubbleTimestampFont())
        }
    }

    override val viewField: Field
        get() = tdField

    override fun setAvatarImage(participant: ChatParticipant?) {
        // Does nothing when the layout has no avatar view, and also for the user's own messages.
        val avatarView = avatar ?: return
        if (isUserMessage) return
        avatarView.visibility = View.VISIBLE
        // A URL that is the literal text "null" is passed on as no URL.
        avatarView.loadImageWithUrl(participant?.avatarUrl?.takeIf { it != "null" }, null, false)
    }

    override fun setAvatarImage(fileName: String) {
        val avatarView = avatar ?: return
        if (isUserMessage) return
        avatarView.visibility = View.VISIBLE
        // The drawable id is looked up by name among the context's resources.
        avatarView.loadStaticImage(ContextUtils.getDrawableIdByName(context, fileName))
    }

    override fun getField(): Field = tdField

    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    override fun getBottomMargin(): Int = 0

    override fun conditionalFieldAction() {}

    override fun onConfigurationChanged() {
        // Only the timestamp font is reapplied; text and colours stay as they were.
        tvDetails?.let { TDFont.setFont(it, TDFonts.chatBubbleTimestampFont()) }
    }

    private companion object {
        const val PARTICIPANT_KEY = "participant"
        const val TIMESTAMP_PATTERN = "YYYY-MM-dd'T'HH:mm:ssZ"
    }
}
