/*
 * Builds a text chat bubble. configureView styles the rounded text container from the color
 * manager and fills in the text, parsing it as HTML when the field asks for it. It then adds one
 * separator and one action button for each action in the message, an optional attachment view and
 * an accessibility delegate. Every action button is kept in actionButtonsList, which the public
 * enable/disable methods and updateMessage walk to toggle buttons. A button click first goes to
 * the listener given through setActionClick and then to the controller as an on-click event.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat

import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.field.FieldActionEvent
import com.gardafen.members.sdk.data.message.ChatActionData
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.accessibility.message.MessagingBubbleTextAccessibilityDelegate
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.colormanager.ColorSet
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManager
import com.gardafen.members.sdk.utils.extensions.colorOrNull
import com.gardafen.members.sdk.utils.extensions.actionEventStates
import com.gardafen.ui.NumberUtils

@SuppressLint("ViewConstructor")
class MessagingBubbleText(context: Context, field: Field, colorManager: ColorManager, controller: BaseViewController) : BaseMessagingBubble(context, field, colorManager, controller), MessagingBubble {

    lateinit var actionButtonsList: MutableList<MessagingBubbleActionButton>
        private set
    private var tvTextBubbleText: TextView? = null
    private var actionClickListener: MessagingBubbleActionButton.OnActionButtonClickListener? = null

    override fun configureView() {
        // The list is reset at the start of each configureView call, before handleActions appends
        // buttons to it.
        actionButtonsList = mutableListOf()

        super.configureView()

        val layoutText = findViewById<ViewGroup>(R.id.layoutText)
        layoutText.visibility = View.VISIBLE
        val backgroundGradientDrawable = GradientDrawable()
        // The 8 dp radius and 1 dp stroke are converted to pixels, and the border and fill come
        // from the BORDER and BACKGROUND palette entries.
        backgroundGradientDrawable.setCornerRadius(NumberUtils.dpToPx(8).toFloat())
        backgroundGradientDrawable.setStroke(NumberUtils.dpToPx(1), colorManager.getColorByName(PaletteValues.BORDER))
        backgroundGradientDrawable.setColor(colorManager.getColorByName(PaletteValues.BACKGROUND))
        layoutText.background = backgroundGradientDrawable

        tvTextBubbleText = findViewById(R.id.tvTextBubbleText)
        if (tvTextBubbleText != null) {
            tvTextBubbleText!!.text = fieldText
            tvTextBubbleText!!.setTextColor(colorManager.getColorByName(PaletteValues.TEXT))
        }

        TDFont.setFont(tvTextBubbleText, TDFonts.regularFont())

        // Auto-response bubbles hide the sender and timestamp details line and set the avatar
        // row's bottom margin to 0.
        if (field.params.contains("TDFieldOptionMessagingAutoResponse")) {
            if (tvDetails != null) {
                tvDetails!!.visibility = View.GONE
            }
            val linearLayout = findViewById<View>(R.id.llMessagingBubbleAvatarRoot)
            val margin = linearLayout.layoutParams as ViewGroup.MarginLayoutParams
            margin.bottomMargin = 0
            linearLayout.layoutParams = margin
        }

        // The order matters: setUpAccessibility reads actionButtonsList, so the actions must exist
        // first.
        handleActions()
        handleAttachment()
        setUpAccessibility()
    }

    private fun setUpAccessibility() {
        tvTextBubbleText?.let {
            it.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            ViewCompat.setAccessibilityDelegate(it, createTextAccessibilityDelegate())
        }
    }

    /**
     * The enabled-button count is a plain number taken once here, so later enable or disable calls
     * do not change what the delegate was given. The timestamp is passed only while the details
     * line is visible, so an auto-response bubble gets null.
     */
    private fun createTextAccessibilityDelegate() = MessagingBubbleTextAccessibilityDelegate(
            this,
            fieldText.toString().trim(),
            messageParticipant?.formattedName,
            actionButtonsList.filter { it.isActionEnabled }.size,
            if (tvDetails?.visibility == View.VISIBLE) formattedTimestamp else null
    )

    private fun handleActions() {
        chatMessage.data.actionsData?.forEach { createAction(it) }
    }

    private fun createAction(chatActionData: ChatActionData) {
        val separator = createActionSeparator()
        val actionButton = createActionButton(chatActionData)

        // The separator and button are appended to the text view's parent, so actions appear below
        // the text in message order.
        val parent = tvTextBubbleText?.parent as ViewGroup
        parent.addView(separator)
        parent.addView(actionButton)
    }

    /**
     * Only buttons whose action data has shouldDisableAction set to true are disabled. A missing
     * action, data object or key counts as false, so those buttons keep their state.
     */
    fun disableActionByDataFlag() {
        actionButtonsList.filter { button -> button.chatActionData.action?.data?.optBoolean(SHOULD_DISABLE_ACTION_KEY) ?: false }
                .forEach { it.setActionEnabled(false) }
    }

    fun disableActionsSafeFor(safeActionTypes: Array<String>) {
        // A button with no action has a null type, which can never be in a String array, so it is
        // disabled as well.
        actionButtonsList.filter { button -> button.chatActionData.action?.type !in safeActionTypes }
                .forEach { it.setActionEnabled(false) }
    }

    fun disableActions() = setAllActionsEnabled(false)

    fun enableActions() = setAllActionsEnabled(true)

    /**
     * Only the action buttons are refreshed; the text and attachment keep what configureView set.
     */
    fun updateMessage(newMessage: ChatMessage) {
        newMessage.data.actionsData?.let { updateActions(it) }
    }

    private fun updateActions(updatingActionsList: List<ChatActionData>) {
        // Each incoming action is checked against every button, so one incoming action can toggle
        // several matching buttons. A null isEnabled means enabled, and buttons that match no
        // incoming action keep their state.
        updatingActionsList.forEach { updatingAction ->
            actionButtonsList.forEach { oldActionButton ->
                if (isImplementedBy(updatingAction, oldActionButton)) {
                    oldActionButton.setActionEnabled(updatingAction.isEnabled ?: true)
                }
            }
        }
    }

    /**
     * Computed on every read. With the HTML option the text is parsed in legacy mode; otherwise it
     * is returned unchanged.
     */
    private val fieldText: CharSequence?
        get() =
            if (this.field.params.contains("TDFieldOptionHTML"))
                HtmlCompat.fromHtml(this.field.text, HtmlCompat.FROM_HTML_MODE_LEGACY)
            else
                this.field.text

    /**
     * A match needs non-blank incoming text that the button's displayed text contains, plus equal
     * values after blanks become null and one leading slash is dropped. For example, incoming
     * "Pay" with "/pay" matches a button showing "Pay now" with "pay". Two blank values both
     * become null and so also count as equal.
     */
    private fun isImplementedBy(updatingAction: ChatActionData, oldActionButton: MessagingBubbleActionButton): Boolean {
        val updatingText = updatingAction.actionText.emptyToNull()
        val updatingValue = removeFirstTrailingSlash(updatingAction.action?.value.emptyToNull())
        val oldTextView = oldActionButton.actionTextView.text.emptyToNull() ?: return false
        val oldValue = removeFirstTrailingSlash(oldActionButton.chatActionData.action?.value.emptyToNull())

        return updatingText != null && oldTextView.contains(updatingText) && oldValue == updatingValue
    }

    /**
     * Whitespace-only text counts as blank, not just empty text.
     */
    private fun <T : CharSequence> T?.emptyToNull(): T? = if (isNullOrBlank()) null else this

    /**
     * Strips one leading slash, not a trailing one, so "//a" becomes "/a" and "a/" is unchanged.
     */
    private fun removeFirstTrailingSlash(value: String?): String? = value?.removePrefix("/")

    private fun setAllActionsEnabled(isEnabled: Boolean) {
        actionButtonsList.forEach { it.setActionEnabled(isEnabled) }
    }

    private fun createActionButton(chatActionData: ChatActionData): MessagingBubbleActionButton {
        // The pressed tint comes from textColor and the label color from actionTextColor. The
        // background tint is always the messaging_border resource.
        val colorSet = ColorSet.create(context, field)

        val textColor = chatActionData.actionTextColor?.colorOrNull(context)
        val backgroundTint = ContextCompat.getColor(context, R.color.messaging_border)
        val pressedTint = chatActionData.textColor?.colorOrNull(context)

        val colorManager = MessagingBubbleActionButton.ActionButtonColorManager(context, colorSet, textColor, backgroundTint, pressedTint)
        // The listener is read when the click happens, so a listener set through setActionClick
        // after configureView still receives clicks.
        val onClickListener = object : MessagingBubbleActionButton.OnActionButtonClickListener {
            override fun onActionButtonClick(chatActionData: ChatActionData) {
                actionClickListener?.onActionButtonClick(chatActionData)
                controller.handleActionEvent(FieldActionEvent.ON_CLICK_EVENT, field.actionEventStates)
            }
        }
        // Registering the button here is what lets the enable/disable methods, updateMessage and
        // onConfigurationChanged reach it.
        return MessagingBubbleActionButton(context, chatActionData, colorManager, onClickListener).also {
            actionButtonsList.add(it)
        }
    }

    private fun createActionSeparator(): View =
            View(context, null).apply {
                layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        resources.getDimensionPixelSize(R.dimen.gardafen_general_separator)
                )
                setBackgroundColor(colorManager.getColorByName(PaletteValues.SEPARATOR))
            }

    fun setActionClick(actionClick: MessagingBubbleActionButton.OnActionButtonClickListener) {
        actionClickListener = actionClick
    }

    private fun handleAttachment() {
        // Only the first attachment is used, and only for type preview or document. A null or
        // empty list, or any other type, adds nothing. The view is inserted at index 0 of the
        // text's parent, above the text and the action buttons.
        chatMessage.attachmentData
                ?.takeIf { it.isNotEmpty() }
                ?.let {
                    val view: View? = when (it[0].type) {
                        "preview" -> AttachmentImageView(context, null)
                        "document" -> AttachmentDocumentView(context, null)
                        else -> null
                    }
                    if (view is AttachmentBubble) {
                        view.configureView(field, chatMessage, isUserMessage, controller, colorManager)
                        view.setUpAccessibility(messageParticipant?.formattedName, formattedTimestamp)

                        tvTextBubbleText?.let { tvTextBubbleText ->
                            (tvTextBubbleText.parent as? ViewGroup)?.addView(view, 0)
                        }
                    }
                }
    }

    /**
     * The regular font is reapplied to the bubble text and to both text views of every action
     * button.
     */
    override fun onConfigurationChanged() {
        super.onConfigurationChanged()
        tvTextBubbleText?.let { TDFont.setFont(it, TDFonts.regularFont()) }

        actionButtonsList.forEach {
            TDFont.setFont(it.titleTextView, TDFonts.regularFont())
            TDFont.setFont(it.actionTextView, TDFonts.regularFont())
        }
    }

    /**
     * A palette color always wins. The constructor colors apply only when the palette returns null
     * for that name, and SEPARATOR reuses the border color.
     */
    class MessagingBubbleTextColorManager(context: Context, colorSet: ColorSet, @ColorInt private val borderColor: Int, @ColorInt private val backgroundColor: Int, @ColorInt private val textColor: Int) : DefaultColorManager(colorSet, context) {

        override fun getColorByName(colorName: PaletteValues): Int =
                ColorManager.paletteColor(context, colorName, palette) ?: when (colorName) {
                    PaletteValues.BORDER -> borderColor
                    PaletteValues.BACKGROUND -> backgroundColor
                    PaletteValues.TEXT -> textColor
                    PaletteValues.SEPARATOR -> borderColor
                    else -> super.getColorByName(colorName)
                }
//        SEPARATOR - means that separator has the same color as the border
    }

    companion object  {
        /**
         * The key in an action's data that disableActionByDataFlag checks.
         */
        private const val SHOULD_DISABLE_ACTION_KEY = "shouldDisableAction"
    }
}
