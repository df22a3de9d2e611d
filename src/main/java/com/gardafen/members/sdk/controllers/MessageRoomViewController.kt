/*
 * Runs a chat message room screen: it reads the room's participants, room id, follow-up flag,
 * disclaimer and configuration from screen data, builds and styles the message bubbles, and keeps
 * the `messages` list in step with the bubble views in `screenItemsContainer`. New messages arrive
 * by three paths: action responses in `actionSuccessCompletion`, decrypted live updates through
 * the inner PubNub listener, and older pages loaded through `onLoadMore`. All three end in
 * `insertUniqueMessages`, which matches messages by id and either updates an existing bubble or
 * inserts a view, then rebuilds the date delimiters. `setupScreenWithData` must run before
 * `onStart`, which configures bubbles once under `initialized` and attaches the layout listeners
 * that `onStop` and `onStartPopTransition` remove. The three nested color managers use a palette
 * color when there is one and otherwise fall back to room defaults built around the screen's tint
 * color.
 */
package com.gardafen.members.sdk.controllers

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.iterator
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.controllers.shared.BaseChatViewController
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Photo
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.field.FieldActionEvent
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.message.ChatParticipant
import com.gardafen.members.sdk.data.message.MessageRoomConfig
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.nav.ScreenActivityType
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.ImageUploader
import com.gardafen.members.sdk.utils.JSON
import com.gardafen.members.sdk.utils.isKeyboardOpen
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.PhotoHandler
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.accessibility.HeaderAccessibilityDelegate
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.colormanager.ColorSet
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManager
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils
import com.gardafen.members.sdk.utils.extensions.JSONUtils
import com.gardafen.members.sdk.utils.extensions.ScreenUtils
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.field.FieldStateHandler
import com.gardafen.members.sdk.utils.field.IFieldStateHandler
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.utils.messaging.DateDelimiterHelper
import com.gardafen.members.sdk.utils.messaging.MessageRoomPaginationHelper
import com.gardafen.members.sdk.utils.messaging.PaginationListener
import com.gardafen.members.sdk.utils.pubnub.BaseDecryptedPubNubListener
import com.gardafen.members.sdk.utils.pubnub.BasePubNubListener
import com.gardafen.members.sdk.utils.pubnub.MessageDecryptManager
import com.gardafen.members.sdk.utils.pubnub.PubNubHelper
import com.gardafen.members.sdk.views.ChatPrompt
import com.gardafen.members.sdk.views.HeaderLabel
import com.gardafen.members.sdk.views.TDImageButton
import com.gardafen.members.sdk.views.TDTextView
import com.gardafen.members.sdk.views.UnreadMessageView
import com.gardafen.members.sdk.views.chat.DateDelimiterView
import com.gardafen.members.sdk.views.chat.MessagingBubble
import com.gardafen.members.sdk.views.chat.MessagingBubbleActionButton
import com.gardafen.members.sdk.views.chat.MessagingBubbleText
import com.gardafen.members.sdk.views.chat.MessagingSendButton
import com.gardafen.members.sdk.views.chat.TextChatBubbleMessaging
import com.gardafen.ui.NumberUtils
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap
import java.util.Stack

/**
 * Message room controller: it receives photo upload results as an `ImageUploader` listener and
 * pagination load requests as a `PaginationListener`, and turns both into message actions sent
 * through the shared `urlRequest`.
 */
open class MessageRoomViewController : BaseChatViewController(), ImageUploader.OnPhotoUploadCompleteListener,
    PaginationListener<JSONObject?> {

    /**
     * Keys for screen data, field data, response JSON and request params that the methods below
     * read and write.
     */
    companion object {
        const val NAME = "MessageRoomViewController"

        /**
         * Keys read from a bubble's field data in `updateMessagesState`, plus the request param
         * that carries a selected customer service category.
         */
        private const val MESSAGE_TYPE_CD_KEY = "message_type_cd"
        private const val DISABLE_MESSAGE_ID_KEY = "disable_message_id"
        private const val ENABLE_MESSAGE_ID_KEY = "enable_message_id"

        private const val REQUESTED_DATES_KEY = "requested_dates"
        private const val MESSAGE_ID_KEY = "message_id"
        private const val FOOTER_FIELDS_KEY = "footer_fields"
        private const val FETCH_ACTION_KEY = "fetch_action"

        /**
         * Screen data JSON object whose entries `addParamsToSubmitMessage` merges into every
         * outgoing message request.
         */
        const val CREATE_MESSAGE_PARAMS_KEY = "create_message_params"
        private const val CREATE_MESSAGE_MESSAGE_KEY = "body"
        private const val CREATE_MESSAGE_ATTACHMENT_ID_KEY = "attachment_id"

        private const val AUTO_RESPONSE_DISCLAIMER_KEY = "auto_response_disclaimer"
        private const val SUBTITLE_KEY = "subtitle"
        private const val TITLE_KEY = "title"

        /**
         * Name given to the generated auto-response field, so that `removeAutoResponseField` can
         * remove it by this name.
         */
        private const val AUTO_RESPONSE_FIELD_NAME = "autoResponseField"
        private const val PARTICIPANTS_IDS_KEY = "participants_ids"

        private const val LAST_MESSAGE_ID_KEY = "last_message_id"
        const val MESSAGE_ROOM_ID_KEY = "message_room_id"

        private const val IS_INPUT_HIDDEN_KEY = "is_input_hidden"

        private const val MESSAGES_KEY = "messages"

        private const val PHOTO_MODAL_SCREEN_NAME = "MessageRoomPhotoModal"

        private const val ASK_QUESTION_FIELD_NAME = "ask_question"

        /**
         * Participant type that `checkIsUserMessage` uses to find the member's own participant id.
         */
        private const val USER_PARTICIPANT_TYPE = "Member"

        private const val SCREEN_PARTICIPANTS_KEY = "participants"

        /**
         * Tint used by `tintColor` when the screen data holds no `tint_color` string.
         */
        private const val DEFAULT_TINT_COLOR = 0xFF005C95.toInt()

        private const val MESSAGE_ROOM_REDIRECT = 1

        /**
         * `optInt` gives 0 when the flag is missing or not a number, so such responses count as
         * not coming from a message room.
         */
        @JvmStatic
        fun isFromMessageRoom(responseJSON: JSONObject) =
            responseJSON.optInt("from_message_room") == MESSAGE_ROOM_REDIRECT
    }

    /**
     * Guards the one-time bubble, scroll button and pagination setup in `onStart`; later starts
     * only reattach the pagination scroll listener.
     */
    protected var initialized: Boolean = false
    /**
     * Filled from screen data in `obtainData` and extended by `insertMessage` when a message
     * carries a participant with an unknown id; used for avatars, user detection and refresh
     * params.
     */
    private var participants: MutableList<ChatParticipant> = mutableListOf()
    /**
     * Bubbles in display order, matched by `chatMessage.messageId`. Pagination inserts at explicit
     * indexes, so this order follows the container's bubble order.
     */
    protected var messages: MutableList<MessagingBubble> = mutableListOf()
    /**
     * The single auto-response bubble on screen, or null when none is shown.
     * `createAutoResponseMessage` creates one only while this is null.
     */
    private var autoResponseField: Field? = null
    private var autoResponseText: String? = null
    private var subtitleText: String? = null
    private var subTitleTV: TDTextView? = null
    /**
     * Set once subscribed; `subscribePubNubListener` returns early while it is non-null, so
     * repeated setup adds no second listener.
     */
    private var pubNubListener: BasePubNubListener? = null
    private var messageRoomConfig: MessageRoomConfig? = null
    /**
     * Set by `onCustomerServiceCategorySelected`, sent once as `message_type_cd` with the next
     * message, then cleared.
     */
    private var selectedCustomerServiceCategory: String? = null
    protected var roomId: Int? = null
    private var liveMessageDecrypt: Action? = null
    /**
     * Assigned in `setupKeyboardListener` at the end of `setupScreenWithData`. `onStart`, `onStop`
     * and `onStartPopTransition` read it, so they must not run first, or Kotlin throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
    /**
     * Created by `configureScrollDownButton` and null before that. It keeps the scroll button's
     * margin in step with the footer height.
     */
    private var footerGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var scrollDownButton: TDImageButton? = null
    private var paginationHelper: MessageRoomPaginationHelper? = null
    /**
     * Subclasses return false to skip `configurePagination`; `paginationHelper` then stays null
     * and every pagination call on it does nothing.
     */
    protected open fun isPaginationEnabled(): Boolean = true
    /**
     * True while a page fetch is pending. It blocks further `onLoadMore` calls and routes a
     * response with a `messages` array to `handlePaginationResponse`. It is reset on both success
     * and failure.
     */
    private var isPaginationRequested: Boolean = false
    /**
     * Read from `is_follow_up`; when true, back navigation returns to the message list instead of
     * the default handling.
     */
    private var isFollowUpFlow = false
    /**
     * Makes sure `handleUnreadMessage` inserts the unread line at most once for this controller.
     */
    private var isUnreadLineShown = false

    /**
     * Read again on every access; it is used when the header and screen color managers are
     * created, so the value at that moment is the one they keep.
     */
    private val tintColor: Int
        get() {
            val tintColorStr = Misc.screenDataObject(screenData, "tint_color").asDeserialized<String>()
            return if (tintColorStr != null) {
                ColorUtils.colorForColorString(mainAct, tintColorStr)
            } else {
                DEFAULT_TINT_COLOR
            }
        }

    /**
     * The order of steps matters. Delimiter fields are removed and participants are attached to
     * the fields before `super` builds the views, so each bubble view is created with its
     * participant. The toolbar, PubNub, configuration and delimiter views are then set up on the
     * views that now exist.
     */
    @Suppress("MagicNumber")
    override fun setupScreenWithData(screen: Screen) {
        // Default bar color
        if (screen.barColor.isNullOrEmpty()) {
            // Gives the bar a color when the screen defines none.
            screen.barColor = "black"
        }

        // Hide the progress bar on this screen
        screen.params.add("TDScreenOptionHideProgressBar")

        // Delimiter fields are dropped from the screen here; `updateDateDelimiterViews` rebuilds
        // delimiter views from the container's children once the views exist.
        DateDelimiterHelper.removeDateDelimiterFields(screen)
        obtainData()
        augmentFieldsWithParticipant(screen.fields)

        // A snapshot is taken only when no other message room controller is last on the stack.
        // `isLastControllerMessageRoom` skips this controller itself.
        if (!isLastControllerMessageRoom()){
            navigationController.createSnapshot()
        }
        super.setupScreenWithData(screen)

        setUpToolbar()
        addTechnicalField()
        configureScreenContent()
        configurePubNub()
        obtainConfiguration()
        DateDelimiterHelper.updateDateDelimiterViews(this, screenItemsContainer)
        // Default type for the generated auto-response field; `copyUserMessageParameters` replaces
        // it with the type of the user bubbles it sees.
        bubbleFieldType = "messageRoomBubble"
        rootScrollView?.overScrollMode = View.OVER_SCROLL_NEVER

        // The scroll down button is only animated when TalkBack is off;
        // it hides once the content is scrolled close to the bottom
        if (!ApiInstance.isTalkbackEnabled()) {
            rootScrollView?.viewTreeObserver?.addOnScrollChangedListener {
                rootScrollView?.let {
                    // The distance left to scroll is content bottom minus viewport height minus
                    // scrollY. Example: bottom 2000, height 800, scrollY 1100 gives 100, which is
                    // at most 150, so the button hides; with scrollY 900 it is 300 and the button
                    // shows.
                    animateScrollDown(it.getChildAt(0).bottom - it.height - it.scrollY <= 150)
                }
            }
        }
        setupKeyboardListener()
    }

    /**
     * The navigation title view stands in as the screen heading, because `setUpToolbar` hides the
     * screen's own header.
     */
    override fun getHeadingView(): View? = navigationController.progressBarTitle

    /**
     * Runs during setup and again on configuration change to reapply the top offset and palette
     * background, and to zero the footer padding.
     */
    private fun configureScreenContent() {
        screenItemsContainer?.apply {
            gravity = Gravity.TOP
            setPadding(
                0,
                this@MessageRoomViewController.mainAct.resources.getDimensionPixelSize(R.dimen.gardafen_message_room_top_offset),
                0, 0
            )

            setBackgroundColor(screenColorManager.getColorByName(PaletteValues.BACKGROUND))
        }
        footerItemsContainer?.setPadding(0, 0, 0, 0)
    }

    override fun createFieldStateHandler(): IFieldStateHandler {
        // The provider is a lambda that is evaluated each time it is called, so it also covers the
        // action buttons of bubbles added after this handler was built. `toSet` removes views that
        // appear in more than one source.
        val idsProvider: () -> Set<View> = {
            ((messages.filterIsInstance<MessagingBubbleText>().flatMap { it.actionButtonsList } +
                screenData.fields.flatMap { FieldUtils.allViews(it) } +
                rootView +
                navigationController.progressBar
            ).toSet())
        }
        return FieldStateHandler(idsProvider, createDefaultStateHandlersProvider())
    }

    /**
     * Empties only the in-memory lists; bubble views already in the container stay.
     */
    protected fun clearMessagesAndParticipants() {
        messages.clear()
        participants.clear()
    }

    private fun setupKeyboardListener() {
        // Scrolls the messages down whenever the keyboard opens or closes
        globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            private var lastState: Boolean = activity.isKeyboardOpen()
            override fun onGlobalLayout() {
                val isOpen: Boolean = activity.isKeyboardOpen()
                if (isOpen != lastState) {
                    scrollDown()
                    lastState = isOpen;
                }
            }
        };
    }

    override fun setupChatPrompt() {
        super.setupChatPrompt()
        // When `is_input_hidden` is present it decides the prompt's visibility; when it is absent,
        // the prompt keeps its current visibility, so a visible prompt stays visible.
        val isInputHidden = Misc.screenDataObject(screenData, IS_INPUT_HIDDEN_KEY).asDeserialized<Boolean>()
        chatPrompt.apply {
            visibility = if (isInputHidden ?: (visibility == View.GONE)) View.GONE else View.VISIBLE
            setEditTextTextColor(footerColorManager.getColorByName(PaletteValues.TEXT_INPUT))
            setEditTextStrokeColor(footerColorManager.getColorByName(PaletteValues.TEXT_INPUT_OUTLINE))
            setEditTextBackgroundColor(footerColorManager.getColorByName(PaletteValues.BACKGROUND))
            setSeparatorBackgroundColor(footerColorManager.getColorByName(PaletteValues.SEPARATOR))
            setEditTextStrokeFocusedColor(screenColorManager.getColorByName(PaletteValues.ACTIVE))
            val attachmentDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_add_icon, null)
            // The enabled state takes the ACTIVE color and the disabled state the DISABLED color,
            // so the attachment icon follows the prompt's enabled flag that `handleConfiguration`
            // sets.
            val stateList = ColorStateList(
                arrayOf(
                    intArrayOf(
                        android.R.attr.state_enabled
                    ),
                    intArrayOf(
                        -android.R.attr.state_enabled
                    )
                ),
                intArrayOf(
                    screenColorManager.getColorByName(PaletteValues.ACTIVE),
                    screenColorManager.getColorByName(PaletteValues.DISABLED)
                )
            )
            attachmentDrawable?.setTintList(stateList)
            // The configuration is passed as a function reference, so the prompt reads
            // `messageRoomConfig` when it calls it. A configuration that `obtainConfiguration` or
            // a later response loads is still picked up.
            addAttachmentButton(
                ::presentUploadPhotoScreen,
                ::onFileChoosingError,
                attachmentDrawable,
                ::createPhotoHandlerConfiguration
            )
            setCustomSubmitButton(
                MessagingSendButton(
                    mainAct,
                    screenColorManager.getColorByName(PaletteValues.ACTIVE),
                    screenColorManager.getColorByName(PaletteValues.DISABLED)
                )
            )
        }
    }

    /**
     * With no room configuration, camera and library are both allowed and file types are passed as
     * null. The third flag is true in both branches.
     */
    private fun createPhotoHandlerConfiguration(): PhotoHandler.PhotoHandlerConfiguration {
        Logger.TDLogV(this, "Create configuration ")
        return messageRoomConfig?.let {
            PhotoHandler.PhotoHandlerConfiguration(
                it.isCameraAllowed,
                it.isPhotoLibraryAllowed,
                true,
                it.allowedFileTypes
            )
        } ?: PhotoHandler.PhotoHandlerConfiguration(true, true, true, null)
    }

    /**
     * Stops the popped screen from reacting to layout changes, and makes the progress bar
     * important for accessibility again after `setUpToolbar` made it not important.
     */
    override fun onStartPopTransition() {
        super.onStartPopTransition()
        rootView?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        footerGlobalLayoutListener?.let { listener ->
            footerItemsContainer?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
        }

        AccessibilityUtils.makeImportantForAccessibility(navigationController.progressBar)
    }

    /**
     * Sent params such as `body`, `attachment_id` and `message_type_cd` accumulate in
     * `urlRequest.params`; a fresh request keeps them out of the next action.
     */
    protected fun clearUrlRequest() {
        urlRequest = URLRequest()
    }

    /**
     * The screen's own header is hidden and the navigation progress bar area becomes the room's
     * title bar with a title, a subtitle and styled buttons.
     */
    private fun setUpToolbar() {
        header?.visibility = View.GONE

        navigationController.also {
            AccessibilityUtils.makeNotImportantForAccessibility(it.progressBar)
            // In a follow-up room the back button goes back to the message list instead of popping
            // this screen.
            if (isFollowUpFlow) {
                it.backButton.setOnClickListener {
                    backToMessageListAction()
                }
            }
            configureNavigationButtons()
            setToolbarTexts()
            it.progressBarTitle.let { titleView ->
                ViewCompat.setAccessibilityDelegate(titleView, HeaderAccessibilityDelegate(titleView))
            }
        }
    }

    private fun configureNavigationButtons() {
        // Both buttons become 21dp squares pushed down by the header offset. This is reapplied
        // after a pop and on configuration change. The casts require margin layout params on both
        // buttons.
        val imageViewSizePx = NumberUtils.dpToPx(21)
        val offset = ApiInstance.getContext()
            .resources.getDimensionPixelSize(R.dimen.gardafen_message_room_header_offset)
        navigationController.also {
            val arrowColor = headerColorManager.getColorByName(PaletteValues.ARROW)

            it.backButton.apply {
                setImageResource(R.drawable.ic_arrow_back)
                setColorFilter(arrowColor)
                (layoutParams as ViewGroup.MarginLayoutParams).also {
                    it.width = imageViewSizePx
                    it.height = imageViewSizePx
                    it.topMargin = offset
                }
            }

            it.closeButton.apply {
                setColorFilter(arrowColor)
                (layoutParams as ViewGroup.MarginLayoutParams).also {
                    it.width = imageViewSizePx
                    it.height = imageViewSizePx
                    it.topMargin = offset
                }
            }
        }
    }

    private fun setToolbarTexts() = navigationController?.also {
        // True when the title shown differs from this room's title, so the title and subtitle fade
        // in only when the title actually changes; returning to the same room shows them at once.
        val animHidden = it.progressBarTitle.text != screen?.title

        it.setTitleText(screen?.title, headerColorManager.getColorStringByName(PaletteValues.TEXT))
        it.showTitle(animHidden)

        createSubtitle(it.progressBar)
        showSubtitle(animHidden)
    }

    /**
     * Makes the subtitle visible; when `animated` is true it fades it in from alpha 0 over 250 ms.
     */
    private fun showSubtitle(animated: Boolean) {
        subTitleTV?.also {
            it.visibility = View.VISIBLE
            if (!animated) {
                return
            }
            it.alpha = 0f
            it.animate()
                .alpha(1f)
                .setDuration(250)
                .start()
        }
    }

    /**
     * Closes the modal and pops the parent navigation, then selects the inbox tab on every
     * `MessageCenterListViewController` left in the parent stack.
     */
    private fun backToMessageListAction() {
        navigationController.parentNavController.hideModalScreen()
        navigationController.parentNavController.popScreen(true, true, null)

        val controllers = navigationController.parentNavController.controllers
        selectInboxTab(controllers)
    }

    private fun selectInboxTab(stack: Stack<BaseViewController>) {
        stack.forEach {
            if (it is MessageCenterListViewController) {
                it.selectVPCInboxTab()
            }
        }
    }

    /**
     * Each value is kept only when it has the expected type; otherwise the field keeps its
     * default. Participants that `fromJson` cannot read are skipped. The `participants` and
     * `subtitle` values are read with hard casts, so a value of another type throws.
     */
    private fun obtainData() {
        val s = Misc.screenDataObject(screen, AUTO_RESPONSE_DISCLAIMER_KEY)
        if (s is String) {
            autoResponseText = s;
        }

        val b = Misc.screenDataObject(screen, "is_follow_up")
        if (b is Boolean) {
            isFollowUpFlow = b
        }

        val array = Misc.screenDataObject(screen, SCREEN_PARTICIPANTS_KEY) as JSONArray?
        array?.also {
            for (i in 0 until it.length()) {
                val json = it.getJSONObject(i)
                ChatParticipant.fromJson(json)?.apply {
                    participants += this;
                }
            }
        }

        val r = Misc.screenDataObject(screen, "room_id")
        if (r is Int) {
            roomId = r
        }
        subtitleText = Misc.screenDataObject(screen, SUBTITLE_KEY) as String?
    }

    /**
     * Applies the screen data `configuration` object to the chat prompt when `MessageRoomConfig`
     * can read it.
     */
    private fun obtainConfiguration() {
        val json = Misc.screenDataObject(screenData, "configuration").asDeserialized<JSONObject>()
        messageRoomConfig = json?.let { MessageRoomConfig.fromJsonOrNull(it) }?.also {
            handleConfiguration(it)
        }
    }

    /**
     * The prompt is shown only when writing is allowed and input is not hidden. Example:
     * `isWritingAllowed` false disables the prompt and sets it to GONE.
     */
    private fun handleConfiguration(config: MessageRoomConfig) {
        chatPrompt?.run {
            isEnabled = config.isWritingAllowed
            visibility = if (!config.isInputHidden && config.isWritingAllowed) View.VISIBLE else View.GONE
        }
    }

    private fun handleConfiguration(json: JSONObject) {
        // Assigned on every call: a response without `data.configuration` sets `messageRoomConfig`
        // to null without touching the prompt, and attachment settings then use the defaults in
        // `createPhotoHandlerConfiguration`.
        messageRoomConfig = responseData(json)
                ?.optJSONObject("configuration")
                ?.let { MessageRoomConfig.fromJsonOrNull(it) }
                ?.also {
                    handleConfiguration(it)
                }
    }

    private fun handleAutoResponseDisclaimer(json: JSONObject) {
        // `optString` gives an empty string when the key is missing, and `takeIf` turns that into
        // null, so a response without a disclaimer leaves the current one as it is.
        val val1 = responseData(json)
            ?.optString("auto_response_disclaimer")
            ?.takeIf { it.isNotEmpty() }
        val1?.let { updateAutoResponseDisclaimer(it) }
    }

    /**
     * Response payloads keep configuration, disclaimer, pagination and footer fields under `data`.
     */
    private fun responseData(json: JSONObject) = json.optJSONObject("data")

    /**
     * On the first start, bubbles, the scroll button and pagination are configured; on later
     * starts only the pagination scroll listener that `onPause` or `onStop` disposed is
     * reattached. Each layout listener is removed before it is added, so repeated starts never
     * register it twice.
     */
    override fun onStart(screenActivityType: ScreenActivityType, params: HashMap<ScreenTransitionDataKey, Any>?) {
        super.onStart(screenActivityType, params)
        configureToolbar(screenActivityType)
        if (!initialized) {
            configureMessageBubbles()
            configureScrollDownButton()
            if (isPaginationEnabled()) configurePagination()
            initialized = true;
        } else {
            paginationHelper?.attachScrollListener()
        }
        rootView?.viewTreeObserver?.run {
            removeOnGlobalLayoutListener(globalLayoutListener)
            addOnGlobalLayoutListener(globalLayoutListener)
        }
        footerGlobalLayoutListener?.let { footerObserver ->
            footerItemsContainer?.viewTreeObserver?.apply {
                removeOnGlobalLayoutListener(footerObserver)
                addOnGlobalLayoutListener(footerObserver)
            }
        }

        // Arriving from `BhIntakeViewController` triggers a fetch of the room's messages.
        if (params?.get(ScreenTransitionDataKey.FROM_CONTROLLER) is BhIntakeViewController) {
            handleFetchAction()
        }
    }

    /**
     * After a pop the shared navigation bar may show another screen's texts and buttons, so they
     * are set again before the bar background is applied and the title is focused.
     */
    private fun configureToolbar(screenActivityType: ScreenActivityType) {
        if (screenActivityType == ScreenActivityType.POP_SCREEN) {
            setToolbarTexts()
            configureNavigationButtons()
        }
        navigationController.let {
            it.progressBarShade.visibility = View.GONE
            it.setProgressBarBackground(headerColorManager.getColorByName(PaletteValues.BACKGROUND), null)

            focusAccessibilityView(it.progressBarTitle)
        }
    }

    /**
     * Header changes are reverted only when the top of the stack is not a message room, so opening
     * another room keeps the room styling.
     */
    override fun onPause() {
        if (navigationController.controllers.peek() !is MessageRoomViewController) {
            revertChanges()
            removeSubtitle()
        }
        paginationHelper?.dispose()
        super.onPause()
    }

    /**
     * The header is restored only when the controller below is not a message room. Layout
     * listeners, pagination and the PubNub subscription are released on every stop.
     */
    override fun onStop() {
        if (!isPreviousControllerMessageRoom()) {
            header?.visibility = View.VISIBLE
            removeSubtitle()
            revertChanges()
        }
        rootView?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        footerGlobalLayoutListener?.let { footerObserver ->
            footerItemsContainer?.viewTreeObserver?.removeOnGlobalLayoutListener(footerObserver)
        }
        paginationHelper?.dispose()
        AccessibilityUtils.makeImportantForAccessibility(navigationController.progressBar)

        unsubscribePubNubListener()
        super.onStop()
    }

    override fun onActivityDestroyed() {
        super.onActivityDestroyed()
        unsubscribePubNubListener()
    }

    /**
     * Fewer than two controllers means there is no previous one. Example: stack [list, room] has
     * lastIndex 1, so index 0, the list, is checked.
     */
    private fun isPreviousControllerMessageRoom(): Boolean{
        val index = navigationController.controllers.lastIndex
        return if (index < 1) {
            false
        } else {
            navigationController.controllers[index - 1] is MessageRoomViewController
        }
    }

    private fun isLastControllerMessageRoom(): Boolean {
        // `lastOrNull` with the identity check skips this controller, so the result reflects the
        // last other controller on the stack.
        return navigationController.controllers.lastOrNull { it !== this } is MessageRoomViewController
    }

    /**
     * A `title` or `subtitle` in a message's field data replaces the room's title or subtitle; a
     * missing key leaves it unchanged.
     */
    private fun updateToolbar(fieldData: JSONObject?) = fieldData?.also {
        val title = it.optTypedOrNull<String>(TITLE_KEY)
        title?.let { t -> setTitle(t) }

        val subtitle = it.optTypedOrNull<String>(SUBTITLE_KEY)
        subtitle?.let { st -> setSubtitle(st) }
    }

    private fun setTitle(title: String) {
        screen?.title = title
        navigationController.progressBarTitle.text = title
    }

    private fun setSubtitle(subtitle: String) {
        subtitleText = subtitle
        subTitleTV?.text = subtitle
    }

    /**
     * The subtitle view is built only when `subTitleTV` is null. An existing view with the
     * subtitle id in the layout is reused; otherwise one is created below the title, centered, and
     * added once. Text and color are applied on every call.
     */
    private fun createSubtitle(layout: RelativeLayout) {
        if (subTitleTV == null) {
            layout.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )

            subTitleTV = layout.findViewById<TDTextView>(R.id.gardafen_subtitle_view) ?: TDTextView(mainAct, null).apply {
                id = R.id.gardafen_subtitle_view
                visibility = View.GONE
                layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    addRule(RelativeLayout.BELOW, R.id.progress_bar_title)
                    bottomMargin = mainAct.resources.getDimensionPixelSize(R.dimen.gardafen_general_half_horizontal_margin)
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                }
                layout.addView(this)
                ViewCompat.setAccessibilityDelegate(this, HeaderAccessibilityDelegate(this))
                AccessibilityUtils.onInitializeAccessibilityNodeInfo(this) { _, info ->
                    info.setTraversalAfter(navigationController.progressBarTitle)
                }
            }
        }
        subTitleTV?.apply {
            text = subtitleText
            setTextColor(headerColorManager.getColorByName(PaletteValues.TEXT))
        }
    }

    /**
     * Clears and removes the subtitle view and sets `subTitleTV` to null, so the next
     * `createSubtitle` builds a fresh view. It also hides the title and shows the progress
     * indicator again.
     */
    private fun revertChanges() = navigationController.apply {
        revertChanges()
        hideTitle(true)
        ViewCompat.setAccessibilityDelegate(progressBarTitle, null)
        setProgressBarIndicatorVisibility(View.VISIBLE)

        progressBar.also {
            subTitleTV?.text = ""
            it.removeView(it.findViewById<View>(R.id.gardafen_subtitle_view))
            subTitleTV = null
        }
    }

    /**
     * Walks the children built by `super.setupScreenWithData`, registering every bubble. It then
     * adds an auto-response if one is due, and scrolls to the bottom unless an unread line was
     * placed, since that case scrolls to the line instead.
     */
    private fun configureMessageBubbles() {
        for (i in 0..screenItemsContainer.childCount - 1) {
            val child = screenItemsContainer.getChildAt(i)
            if (child is MessagingBubble) {
                configureMessageParticipant(child)
                configureMessagingBubble(child)
            }
        }

        handleAutoResponseMessage()
        if (!handleUnreadMessage()) {
            scrollDown()
        }
    }

    /**
     * Open for subclasses. User bubbles pass their field type to `bubbleFieldType`; other bubbles
     * get the avatar of the participant whose id matches the message's participant id.
     */
    protected open fun configureMessageParticipant(bubble: MessagingBubble) {
        if (checkIsUserMessage(bubble)) {
            copyUserMessageParameters(bubble)
        } else {
            bubble.setAvatarImage(getParticipantData(bubble))
        }
    }

    /**
     * Returns true whenever an auto-response is due, even when one is already shown and
     * `createAutoResponseMessage` adds nothing.
     */
    private fun handleAutoResponseMessage(): Boolean {
        return if (shouldShowAutoResponse(messages.lastOrNull())) {
            createAutoResponseMessage()
            true
        } else {
            false
        }
    }

    /**
     * A bubble whose message id is already in `messages` is neither tracked nor wired. Otherwise
     * text bubbles are shown, action buttons get click handling, and the bubble goes in at
     * `index`, or at the end for -1.
     */
    private fun configureMessagingBubble(bubble: MessagingBubble, index: Int = -1) {
        if (messages.find { m -> m.chatMessage.messageId == bubble.chatMessage.messageId } == null) {
            if (bubble is TextChatBubbleMessaging) {
                showTextChatBubble(bubble)
            }

            if (bubble is MessagingBubbleText) {
                bubble.setActionClick(MessagingBubbleActionButton.OnActionButtonClickListener { actionButton ->
                    actionButton.action?.run {
                        handleBubbleActionClick(this, bubble)
                        handleActionEvent(FieldActionEvent.ON_CLICK_EVENT, actionButton.actionEventStates)
                    }
                })
            }

            if (index != -1) {
                messages.add(index, bubble)
            } else messages.add(bubble)
        }
    }

    private fun showTextChatBubble(messaging: TextChatBubbleMessaging) {
        messaging.apply {
            setVerticalMargins(
                mainAct.resources.getDimensionPixelSize(
                    R.dimen.gardafen_general_half_horizontal_margin
                )
            )
            setDetailsText()
            // `show` is posted to the main thread handler, so it runs after the current pass, once
            // margins and details text are set.
            mainAct.handler.post {
                show(null)
            }
        }
    }

    /**
     * Open hook so subclasses can react to the bubble whose button was clicked; by default only
     * the action runs.
     */
    protected open fun handleBubbleActionClick(action: Action, messagingBubbleText: MessagingBubbleText) {
        handleAction(action)
    }

    /**
     * Open hook used by `setEnableActionById` when it disables a bubble's actions.
     */
    protected open fun disableActions(messagingBubbleText: MessagingBubbleText) {
        messagingBubbleText.disableActions()
    }

    protected fun removeSubtitle() {
        navigationController.progressBar.removeView(subTitleTV)
    }

    private fun getParticipantData(bubble: MessagingBubble): ChatParticipant? {
        return participants.find { p -> p.id == bubble.chatMessage.participantId }
    }

    /**
     * Inserts an unread line above the first bubble flagged as first unread and scrolls to it. It
     * returns false when no bubble has the flag or the line was already shown.
     */
    private fun handleUnreadMessage(): Boolean =
        messages.find { m -> m.chatMessage.data.isFirstUnread }?.let { unreadMsg ->
            if (unreadMsg is View && !isUnreadLineShown) {
                var index = screenItemsContainer.indexOfChild(unreadMsg as View)

                // insert line above delimiter if it is present
                screenItemsContainer.getChildAt(index - 1)?.run {
                    // A date delimiter directly above the unread bubble stays attached to it.
                    // Example: unread bubble at child 7 with a delimiter at 6 puts the line at 6,
                    // pushing the delimiter to 7.
                    if (this is DateDelimiterView) index--
                }

                createViewForField(
                    screenItemsContainer,
                    index,
                    UnreadMessageView.createDefaultField()
                )
                isUnreadLineShown = true
                // The scroll is posted so it runs after the new line has been laid out and its
                // bottom is known.
                mainAct.handler.post {
                    screenItemsContainer.getChildAt(index).also { unreadMsgView ->
                        rootScrollView.smoothScrollTo(0, unreadMsgView.bottom)
                    }
                }
                true
            } else {
                false
            }
        } ?: false

    /**
     * Stores the user bubble's field type, so the auto-response field generated later uses the
     * type of the last user bubble seen.
     */
    private fun copyUserMessageParameters(bubble: MessagingBubble) {
        val type = bubble.viewField.type
        bubbleFieldType = type
    }

    private fun checkIsUserMessage(bubble: MessagingBubble): Boolean {
        // A bubble counts as the user's when its participant id matches the `Member` participant
        // or when its field is right-aligned.
        val participantId = participants.find { p -> p.type == USER_PARTICIPANT_TYPE }?.id
        val hasRightParam = bubble.viewField.params?.contains("TDFieldOptionRight") == true
        return bubble.chatMessage.participantId == participantId || hasRightParam
    }

    /**
     * An auto-response is due only after a user bubble whose params exist and lack the messaging
     * system option; null params compare as not equal to false, so no auto-response follows such a
     * bubble.
     */
    @Suppress("MagicNumber")
    protected open fun shouldShowAutoResponse(bubble: MessagingBubble?) =
        bubble != null &&
        checkIsUserMessage(bubble) &&
        bubble.viewField?.params?.contains("TDFieldOptionMessagingSystem") == false

    override fun submitChatMessage(chatMessage: String?) {
        // Null or blank input is dropped, and no request is sent.
        if (chatMessage.isNullOrBlank()) {
            return
        }
        super.submitChatMessage(chatMessage)
    }

    override fun addParamsToSubmitMessage(message: String?) {
        super.addParamsToSubmitMessage(message)
        // The message text goes in `body` first. Entries from `create_message_params` are added
        // after it, so a `body` key there replaces the typed text.
        urlRequest.params[CREATE_MESSAGE_MESSAGE_KEY] = message

        (Misc.screenDataObject(screen, CREATE_MESSAGE_PARAMS_KEY) as? JSONObject)?.also {
            urlRequest.params.putAll(JSON.toMap(it))
        }
        // The chosen category goes with one message only and is then cleared.
        selectedCustomerServiceCategory?. also {
            urlRequest.params[MESSAGE_TYPE_CD_KEY] = it
            selectedCustomerServiceCategory = null
        }
    }

    /**
     * Adds the attachment id, then the regular message params, then sends the request.
     */
    private fun sendAttachmentMessage(attachmentId: String?, message: String?) {
        urlRequest.params[CREATE_MESSAGE_ATTACHMENT_ID_KEY] = attachmentId
        addParamsToSubmitMessage(message)
        screenActionRequested()
    }

    /**
     * Returns without effect when the photo modal screen is not defined. The photo and this
     * controller are stored in the modal's screen data, and the modal opens on the presented
     * controller's navigation when there is one, else on the main one.
     */
    private fun presentUploadPhotoScreen(photo: Photo?) {
        val screenData = ApiInstance.data.getScreenByName(PHOTO_MODAL_SCREEN_NAME) ?: return
        screenData.data["photo_data"] = photo
        screenData.data["photo_modal_action_data"] = this
        val photoModalScreen = PhotoModalViewController().apply {
            this.screenData = screenData
            photoUuid = photo?.uuid
            callingController = this@MessageRoomViewController
        }
        mainAct.navigationController.also {
            it.presentedViewController?.navigationController?.apply {
                showModalScreen(photoModalScreen, null)
            } ?: it.showModalScreen(photoModalScreen, null)
        }
    }

    private fun onFileChoosingError(error: PhotoHandler.OnError.FileChoosingError) {
        // Only unsupported file types show an error; every other file choosing error passes
        // silently.
        when(error) {
            PhotoHandler.OnError.FileChoosingError.UNSUPPORTED_FILE_TYPE ->
                mainAct?.showError(StringUtils.localized("Unsupported file type"))
            else -> { }
        }
    }

    /**
     * The uploaded file's `uuid` becomes `attachment_id` and its `description` becomes the message
     * body; `optString` gives empty strings for missing keys.
     */
    override fun onUploadComplete(responseJSON: JSONObject?) {
        navigationController.hideModalScreen()
        sendAttachmentMessage(responseJSON?.optString("uuid"), responseJSON?.optString("description"))
    }

    /**
     * Hides the keyboard unless told not to; `onLoadMore` passes false so that loading older
     * messages while scrolling keeps the keyboard open.
     */
    fun handleAction(action: Action?, shouldHideKeyboard: Boolean = true) {
        if (shouldHideKeyboard) {
            Misc.hideSoftKeyboard(activity)
        }
        super.handleAction(action, null)
    }

    /**
     * The request is cleared first. A pending page fetch whose response has a `messages` array is
     * handled as pagination. Otherwise the `message` object, or the whole response, is inserted
     * when its type is `messageRoomBubble`, and its field data may then enable or disable the
     * actions of other bubbles.
     */
    override fun actionSuccessCompletion(urlResponse: URLResponse?) {
        super.actionSuccessCompletion(urlResponse)
        val responseJSON = urlResponse?.responseJSON ?: return

        Logger.TDLogV(this, "Action success ")
        clearUrlRequest()

        // pagination
        if (isPaginationRequested && responseJSON.optJSONArray(MESSAGES_KEY) != null) {
            handlePaginationResponse(responseJSON)
        } else { // regular behaviour
            val responseField = responseJSON.optJSONObject("message") ?: responseJSON

            if (responseField.optString("type") == "messageRoomBubble") {
                ScreenParser.parseField(responseField, null, false, null, null).also {
                    insertUniqueMessages(listOf(it))
                    FieldUtils.getFieldData(it)?.let { fieldData ->
                        updateMessagesState(fieldData)
                    }
                }
            }
            // Configuration and disclaimer updates apply only on this non-pagination path.
            handleConfiguration(responseJSON)
            handleAutoResponseDisclaimer(responseJSON)
        }
    }

    override fun actionFailureCompletion(error: com.gardafen.members.sdk.api.Error?) {
        super.actionFailureCompletion(error)
        // The helper learns of the failure, and the flag is cleared so that `onLoadMore` can
        // request a page again.
        if (isPaginationRequested) {
            paginationHelper?.onLoadError()
            isPaginationRequested = false
        }
    }

    /**
     * Parses the page into fields and inserts them at the top. It then restores the scroll
     * position, measured from the bottom, on the next layout of the container.
     */
    private fun handlePaginationResponse(responseJSON: JSONObject) {
        paginationHelper?.onLoadSuccess(responseJSON.optJSONObject("pagination"))
        val messagesArray = responseJSON.getJSONArray(MESSAGES_KEY)
        val messages = mutableListOf<Field>()
        for (i in 0 until messagesArray.length()) {
            messages += ScreenParser.parseField(messagesArray.getJSONObject(i), null, false, screenData, null)
        }
        fun screenContentBottomOffset() = screenItemsContainer.height - rootScrollView.scrollY

        // pagination: since we are inserting items to the top of the list, we should keep
        // the view position relative to the bottom of the list
        var savedContentBottomOffset = screenContentBottomOffset()
        insertUniqueMessages(messages, true)
        screenItemsContainer.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                p0: View?, p1: Int, p2: Int, p3: Int, p4: Int, p5: Int, p6: Int, p7: Int, p8: Int
            ) {
                p0?.removeOnLayoutChangeListener(this)
                rootScrollView.scrollTo(0, p0?.height!! - savedContentBottomOffset)
            }
        })
        isPaginationRequested = false
    }

    /**
     * Disables the actions of all last-active-link messages except the newest one
     */
    private fun disableAllActionsExceptLast() = messages
        .filterIsInstance<MessagingBubbleText>()
        .filter { it.viewField?.params?.contains("TDFieldOptionMessagingLastActiveLink") == true }
        .asReversed()
        .drop(1)
        .forEach { it.disableActions() }


    /**
     * Unknown ids do nothing. Enabling calls the bubble directly; disabling goes through the
     * overridable `disableActions`.
     */
    private fun setEnableActionById(messageId: Int, enabled: Boolean) {
        messages.filterIsInstance<MessagingBubbleText>()
            .find { it.chatMessage.messageId == messageId }
            ?.also {
                if (enabled) it.enableActions() else disableActions(it)
            }
    }

    /**
     * Appends a bold `TODAY` delimiter at the end of the container unless the field registered as
     * `dateDelimiter` already has the localized today title.
     */
    protected open fun createTodayDelimiterField() {
        val todayString = ApiInstance.activityHelper.getLocalizedString("TODAY")

        if (!isTodayDelimiterExist(todayString)) {
            Field().apply {
                title = todayString
                type = "dateDelimiter"
                name = "dateDelimiter"
                params.add("TDFieldOptionBold")
            }.also {
                createViewForField(screenItemsContainer, -1, it)
            }
        }
    }

    private fun isTodayDelimiterExist(todayString: String): Boolean {
        val todayDelimiterView = fields["dateDelimiter"]
        return todayDelimiterView is FieldValueHandler && todayDelimiterView.field.title == todayString
    }

    /**
     * Builds the scroll-down button once and places it bottom-right in `rootView` when that is a
     * ViewGroup, above the footer. A click scrolls to the end and focuses the last message.
     */
    private fun configureScrollDownButton() {
        if (scrollDownButton != null) return;

        scrollDownButton = TDImageButton(mainAct).apply {
            setImageResource(R.drawable.ic_fast_scroll)
            setOnClickListener {
                scrollDown()
                focusLastMessage()
            }
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                mainAct.pixDimen(R.dimen.gardafen_scroll_down_image)
            ).run {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                bottomMargin = scrollButtonBottomMargin
                setMarginEnd(mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin))

                this
            }
            this@MessageRoomViewController.rootView?.run {
                (this as? ViewGroup)?.addView(this@apply)
            }
            background = ContextCompat.getDrawable(mainAct, R.drawable.gardafen_bg_circle_blue)
            backgroundTintList = ColorStateList.valueOf(screenColorManager.getColorByName(PaletteValues.FAST_SCROLL))
            contentDescription = StringUtils.localized("Back to the last message")
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            AccessibilityUtils.onInitializeAccessibilityNodeInfo(this) { _, info ->
                info.setTraversalAfter(subTitleTV)
            }

            // Without TalkBack the button starts moved out of the screen, below the footer
            if (!ApiInstance.isTalkbackEnabled()) {
                // The offset needs the button's height. A laid-out button moves at once; otherwise
                // the offset waits for its first layout. Example: height 48 and margin 120 give
                // translationY 168.
                if (isLaidOut && !isLayoutRequested) {
                    translationY = (height + scrollButtonBottomMargin).toFloat()
                } else {
                    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            p0: View?,
                            p1: Int,
                            p2: Int,
                            p3: Int,
                            p4: Int,
                            p5: Int,
                            p6: Int,
                            p7: Int,
                            p8: Int
                        ) {
                            p0?.removeOnLayoutChangeListener(this)
                            p0?.translationY = (height + scrollButtonBottomMargin).toFloat()
                        }
                    })
                }
            }
        }
        // Follows footer height changes. Layout params are assigned only when the margin differs,
        // because assigning them requests a layout that fires this listener again.
        footerGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            scrollDownButton?.also {
                (it.layoutParams as ViewGroup.MarginLayoutParams).takeIf { params ->
                    params.bottomMargin != scrollButtonBottomMargin
                }?.apply {
                    bottomMargin = scrollButtonBottomMargin
                }?.also { layoutParams ->
                    it.layoutParams = layoutParams
                }
            }
        }
    }

    /**
     * Recomputed on each read: the horizontal margin dimension plus the footer's current height.
     */
    private val scrollButtonBottomMargin: Int
        get() = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin) + footerItemsContainer.height

    /**
     * `true` slides the button below the footer and fades it out; `false` brings it back.
     * Focusability is updated only once the animation ends.
     */
    private fun animateScrollDown(scrollDown: Boolean) {
        val shortAnimTime = mainAct.resources.getInteger(android.R.integer.config_shortAnimTime)
        scrollDownButton?.also {
            it.animate()
                .translationY(
                    if (scrollDown) (it.height + scrollButtonBottomMargin).toFloat() else 0f
                )
                .alpha(if (scrollDown) 0f else 1f)
                .setDuration(shortAnimTime.toLong())
                .setStartDelay(100)
                .withEndAction {
                    it.isFocusable = !scrollDown
                }
        }
    }

    /**
     * While on-close-delete fields are present, back removes them instead of navigating, and
     * `completionAction` is not run.
     */
    override fun onBackButtonPressed(completionAction: Runnable?) {
        if (ScreenUtils.containsOnCloseDeleteField(screenData)) {
            cleanUpAttachmentDialog()
        } else {
            super.onBackButtonPressed(completionAction)
        }
    }

    /**
     * Same rule for system back: the fields are removed and navigation is refused for this press.
     */
    override fun backNavigationAllowed(): Boolean {
        return if (ScreenUtils.containsOnCloseDeleteField(screenData)) {
            cleanUpAttachmentDialog()
            false
        } else true
    }

    /**
     * In a follow-up room, modal back returns to the message list and reports the press as
     * handled.
     */
    override fun onBackPressedModalHandle() = when {
        isFollowUpFlow -> {
            backToMessageListAction()
            true
        }
        else -> {
            super.onBackPressedModalHandle()
        }
    }

    /**
     * Removes the on-close-delete views and restores the accessibility mode of the content and the
     * navigation progress bar.
     */
    protected fun cleanUpAttachmentDialog() {
        ScreenUtils.deleteOnBackPressedViews(screenData)
        AccessibilityUtils.restoreAccessibilityMode(rootView)
        AccessibilityUtils.restoreAccessibilityMode(navigationController.progressBar)
    }

    /**
     * Runs before every new message insert and every disclaimer change, so at most one
     * auto-response is shown, and only after the latest message.
     */
    private fun removeAutoResponseField() {
        autoResponseField?.also {
            removeField(it.name)
            autoResponseField = null
        }
    }

    /**
     * Appends the auto-response view at the end of the container without adding it to `messages`.
     * Its avatar is set only when a `SystemUser` participant exists.
     */
    private fun createAutoResponseMessage() {
        if (autoResponseField == null) {
            autoResponseField = generateAutoResponseField().also {
                createViewForField(screenItemsContainer, -1, it)
                (it.view as? MessagingBubble)?.let { bubble ->
                    bubble.setAvatarImage(getSystemUserParticipant(bubble))
                }
            }
        }
    }

    /**
     * Returns the `SystemUser` participant only for bubbles marked as auto-responses; any other
     * bubble, or a room without a system user, gets null.
     */
    private fun getSystemUserParticipant(bubble: MessagingBubble): ChatParticipant? {
        val systemUser = participants.find { p -> p.type == "SystemUser" }

        if (systemUser != null) {
            if (bubble.viewField.params.contains("TDFieldOptionMessagingAutoResponse")) {
                return systemUser
            }
        }
        return null
    }

    private fun getSystemUserParticipant(): ChatParticipant? {
        return participants.find { p -> p.type == "SystemUser" }
    }

    /**
     * Builds the auto-response field from the disclaimer text. The `systemMessage` palette id goes
     * into existing field data or into new field data, and the participant falls back to
     * `AUTO_RESPONSE_PARTICIPANT`.
     */
    private fun generateAutoResponseField(): Field {
        return Field().apply {
            name = AUTO_RESPONSE_FIELD_NAME
            title = autoResponseText
            text = autoResponseText
            type = bubbleFieldType
            params.add("TDFieldOptionMessagingAutoResponse")
            FieldUtils.getFieldData(this)
                ?.put("paletteId", "systemMessage")
                ?: run {
                    data["field_data"] = JSONObject().apply {
                        put("paletteId", "systemMessage")
                    }
                }
            data["participant"] = getSystemUserParticipant() ?: ChatParticipant.AUTO_RESPONSE_PARTICIPANT
        }
    }

    private fun addTechnicalField() {
        // Keeps a separator-high label at the top of an empty message list
        if (screenItemsContainer?.run { childCount == 0 } == true) {
            HeaderLabel(activity).also {
                it.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    mainAct.resources.getDimensionPixelSize(R.dimen.gardafen_general_separator)
                )
                screenItemsContainer?.addView(it, 0)
            }
        }
    }

    /**
     * PubNub is initialized only when the screen data holds settings; subscribing is attempted
     * either way and stops when there is no refresh action.
     */
    private fun configurePubNub() {
        PubNubHelper.obtainPubNubSettings(screenData)?.also {
            PubNubHelper.init(it)
        }
        subscribePubNubListener()
    }

    /**
     * Open for subclasses. No listener is created when `websocket_refresh_action` is missing from
     * the screen data.
     */
    protected open fun subscribePubNubListener() {
        if (pubNubListener != null)
            return

        val action =  PubNubHelper.obtainDecryptionAction(
            screenData,
            "websocket_refresh_action"
        ) ?: return

        pubNubListener = createPubNubListener(action)?.also {
            PubNubHelper.addListener(it)
        }
    }

    protected fun unsubscribePubNubListener() {
        pubNubListener?.let { PubNubHelper.removeListener(it) }
    }

    /**
     * The manager gets `getMessagingRefreshUrlParams` as a function reference, so each refresh
     * reads the current participants and last message.
     */
    private fun createPubNubListener(action: Action) = DecryptedPubNubListener(
            MessageDecryptManager(
            action,
            urlRequest,
            this::getMessagingRefreshUrlParams
        )
    )

    /**
     * Sends every participant id and, when any bubble is tracked, the id of the last one. Example:
     * an empty `messages` list sends only the participant ids.
     */
    open fun getMessagingRefreshUrlParams(): MutableMap<String, Any> = mutableMapOf<String, Any>().apply {
        put(PARTICIPANTS_IDS_KEY, participants.map { it.id })

        messages.lastOrNull()?.chatMessage?.messageId?.let {
            put(LAST_MESSAGE_ID_KEY, it)
        }
    }

    /**
     * Receives decrypted live updates. Payloads for other rooms are ignored; for this room,
     * pagination data, messages, configuration, footer fields and the disclaimer are applied in
     * that order.
     */
    private inner class DecryptedPubNubListener(
        decryptManager: MessageDecryptManager
    ) : BaseDecryptedPubNubListener(decryptManager) {

        override fun onDecryptedMessageReceived(response: JSONObject) {
            clearUrlRequest()
            if (isSameMessageRoom(response)) {
                handlePaginationData(response)
                handleMessages(response)
                handleConfiguration(response)
                handleFooterFields(response)
                handleAutoResponseDisclaimer(response)
            }
        }

        /**
         * Decryption errors go through the normal failure path, which also resets a pending
         * pagination request.
         */
        override fun onDecryptionError(error: com.gardafen.members.sdk.api.Error) {
            clearUrlRequest()
            actionFailureCompletion(error)
        }

        /**
         * Expects a `messages` array. Entries that do not parse into a field are skipped, and the
         * rest go through the same unique-insert path as action responses.
         */
        private fun handleMessages(json: JSONObject) {
            json.getJSONArray(MESSAGES_KEY)
                .run {
                    ArrayList<Field>().apply {
                        (0 until length()).forEach {
                            ScreenParser.parseField(optJSONObject(it), null, false, screenData, null)
                                ?.also {
                                    this@apply += it
                                }
                        }
                    }
                }?.also {
                    insertUniqueMessages(it)
                }
        }

        /**
         * A missing room id reads as -1 and never matches, and a null `roomId` matches nothing
         * either.
         */
        private fun isSameMessageRoom(json: JSONObject) =
            json.optInt(MESSAGE_ROOM_ID_KEY, -1)
                .run {
                    this != -1 && (roomId == this)
                }

        /**
         * Footer fields in `data.footer_fields` replace every footer view except the chat prompt.
         */
        private fun handleFooterFields(json: JSONObject) {
            responseData(json)
                ?.optJSONArray(FOOTER_FIELDS_KEY)
                ?.run {
                    JSONUtils.parseFields(this, true, screenData)
                }?.also {
                    updateFooterFields(it)
                }
        }
    }

    /**
     * Extra pagination data reaches the helper only when it carries a `record_id`.
     */
    private fun handlePaginationData(json: JSONObject) {
        responseData(json)
                ?.optJSONObject("pagination")
                ?.takeIf { it.has("record_id") }
                ?.also {
                    paginationHelper?.mergeAdditionalPaginationData(it)
                }
    }

    /**
     * Pagination pages go in at positions 0, 1, 2 and so on, keeping their order at the top, and
     * are followed by an auto-response check. Live messages are appended, and only the last one
     * updates scrolling, focus and announcements. Delimiters are rebuilt in both cases.
     */
    private fun insertUniqueMessages(list: List<Field>, isPagination: Boolean = false) {
        if (isPagination) {
            list.forEachIndexed { index, field ->
                insertUniqueMessage(field, index)
            }
            handleAutoResponseMessage()
        } else {
            list.forEachIndexed { index, field ->
                insertUniqueMessage(field, -1, index == list.size - 1)
            }
        }
        DateDelimiterHelper.updateDateDelimiterViews(this, screenItemsContainer)
    }

    protected fun insertUniqueMessage(
        message: Field,
        insertIndex: Int = -1,
        updateToolBar: Boolean = false,
    ) {
        // An existing id updates the text bubble in place. A new id removes the auto-response,
        // records whether the view was already at the bottom before the insert, then inserts the
        // message.
        val newMessage = ChatMessage.fromField(message)
        messages.find { it.chatMessage.messageId == newMessage.messageId }
            ?.run {
                updateExistingMessage(this, newMessage)
            } ?: run {
                removeAutoResponseField()
                // `canScrollVertically(1)` is false only at the bottom, so `scrollAtEnd` is true
                // when the user was reading the newest message.
                val scrollAtEnd = !rootScrollView.canScrollVertically(1)
                insertMessage(message, insertIndex)
                if (updateToolBar) handleLastMessage(scrollAtEnd)
            }

        message.params?.let {
            // A new last-active-link message disables the actions of every older message with that
            // option.
            if (it.contains("TDFieldOptionMessagingLastActiveLink")) {
            disableAllActionsExceptLast()
            }
        }
    }


    private fun updateExistingMessage(bubble: MessagingBubble, newMessage: ChatMessage) {
        if (bubble is MessagingBubbleText) {
            bubble.updateMessage(newMessage)
        }
    }

    /**
     * A new auto-response scrolls down and takes accessibility focus. Otherwise the view follows
     * the new message only when the user was at the bottom, and incoming, not right-aligned, room
     * bubbles are announced.
     */
    private fun handleLastMessage(scrollAtEnd: Boolean) {
        var shouldFocusAutoResponse = false
        if (handleAutoResponseMessage()) {
            shouldFocusAutoResponse = true
            scrollDown()
        } else if (scrollAtEnd){
            scrollDown()
        }
        val lastMessage = messages.lastOrNull()?.viewField
        if (shouldFocusAutoResponse) {
            focusLastMessage()
        } else if (lastMessage?.type == "messageRoomBubble"
                && lastMessage.params?.contains("TDFieldOptionRight") != true) {
            announceReceivedMessage(lastMessage)
        }
    }

    private fun augmentFieldsWithParticipant(fields: List<Field>) {
        fields.forEach {
            augmentFieldWithParticipant(it)
        }
    }

    /**
     * Fields whose participant id matches no known participant are left without one.
     */
    private fun augmentFieldWithParticipant(field: Field, chatMessage: ChatMessage = ChatMessage.fromField(field)) {
        participants.firstOrNull { it.id == chatMessage.participantId }
            ?.also {
                field.data["participant"] = it
            }
    }

    /**
     * Open for subclasses. A participant embedded in the field data is registered when its id is
     * new, so the bubble can find its avatar. The view and the `messages` entry use the same
     * index, and the field data may then retitle the room.
     */
    protected open fun insertMessage(message: Field, index: Int) {
        Misc.fieldDataObject(message, "participant").asDeserialized<JSONObject>()
            ?.let { ChatParticipant.fromJsonOrNull(it) }
            ?.also { participant ->
                if (participants.none { it.id == participant.id }) {
                    participants.add(participant)
                }
            }

        augmentFieldWithParticipant(message)
        createViewForField(screenItemsContainer, index, message)
        val bubble = message.view as? MessagingBubble
        bubble?.also {
            configureMessageParticipant(it)
            configureMessagingBubble(it, index)
        }

        updateToolbar(FieldUtils.getFieldData(message))
    }

    /**
     * Announces the room title and subtitle, for example "Support. Billing" when both are set; an
     * empty subtitle leaves only "Support. ".
     */
    private fun announceReceivedMessage(lastMessage: Field) {
        val titleText = navigationController.progressBarTitle.text
        val message = "$titleText. ${subTitleTV?.text?.takeIf { it.isNotEmpty() } ?: ""}"
        screenItemsContainer.announceForAccessibility(
            StringUtils.localized("You received new message now, for: %s", message)
        )
    }

    private fun updateFooterFields(list: List<Field>) {

        // The iterator removes every footer child except the chat prompt, so the prompt survives
        // each footer refresh.
        footerItemsContainer?.apply {
            val iterator = iterator()
            while (iterator.hasNext()) {
                val view = iterator.next()
                if (view !is ChatPrompt)
                    iterator.remove()
            }
        }

        // Fields carrying the ignore option are not shown in the footer.
        list.filter { it.params?.contains("TDFieldOptionIgnore") != true }.forEach {
            createViewForField(footerItemsContainer, null, it)
        }
    }

    /**
     * An unchanged text is ignored. A new text replaces the shown auto-response, which is created
     * again only when the last message still calls for one.
     */
    private fun updateAutoResponseDisclaimer(autoResponseText: String) {
        if (this.autoResponseText == autoResponseText) {
            return
        }
        removeAutoResponseField()
        this.autoResponseText = autoResponseText

        if (shouldShowAutoResponse(messages.lastOrNull())) {
            createAutoResponseMessage()
        }
    }

    /**
     * Focuses the best accessibility view inside the container's last child, which may be the
     * auto-response or a delimiter rather than a bubble.
     */
    private fun focusLastMessage() = screenItemsContainer.children.lastOrNull()?.also {
        val firstView = AccessibilityUtils.findBestAccessibilityView(it, true)
        firstView?.run {
            focusAccessibilityView(firstView)
        }
    }

    /**
     * Both ids may be present; enabling runs before disabling, so the same id in both keys ends up
     * disabled.
     */
    fun updateMessagesState(responseJSON: JSONObject) {
        responseJSON.optTypedOrNull<Int>(ENABLE_MESSAGE_ID_KEY)?.also {
            setEnableActionById(it, true)
        }
        responseJSON.optTypedOrNull<Int>(DISABLE_MESSAGE_ID_KEY)?.also {
            setEnableActionById(it, false)
        }
    }

    /**
     * Does nothing when the screen data has no `fetch_action`.
     */
    fun handleFetchAction(action: JSONObject? = null) {
        prepareFetchAction(action)
            ?.also {
                handleAction(it)
            }
    }

    /**
     * Copies the `requested_dates` and `message_id` arrays from the given JSON into the fetch
     * action's data. Values that are not arrays fail the read, are logged, and are left out.
     */
    private fun prepareFetchAction(action: JSONObject?): Action? {
        return getFetchMessagesAction()?.also {
            action?.apply {
                optTypedOrNull<JSONArray>(REQUESTED_DATES_KEY)?.also { requestedDates ->
                    it.data.put(REQUESTED_DATES_KEY, requestedDates)
                }
                optTypedOrNull<JSONArray>(MESSAGE_ID_KEY)?.also { messageIds ->
                    it.data.put(MESSAGE_ID_KEY, messageIds)
                }
            }
        }
    }

    private fun getFetchMessagesAction() = Misc.screenDataObject(screen, FETCH_ACTION_KEY)
        .asDeserialized<JSONObject>()
        ?.run {
            ScreenParser.parseAction(this)
        }

    /**
     * The helper is created only when the screen data has a `pagination` object, and it starts
     * from that JSON.
     */
    private fun configurePagination() {
        (Misc.screenDataObject(screenData, "pagination") as? JSONObject)?.also {
            paginationHelper = MessageRoomPaginationHelper(rootScrollView, this, screenItemsContainer, mainAct)
                .apply {
                    paginationJSON = it
                }
        }
    }

    /**
     * Ignored while a page is pending. The page action from `fetch_pagination_action` gets
     * `extraData` merged into its data and runs without hiding the keyboard. With no such action
     * the flag stays false.
     */
    override fun onLoadMore(extraData: JSONObject?) {
        if (isPaginationRequested) return
        (Misc.screenDataObject(screenData, "fetch_pagination_action") as? JSONObject)?.apply {
            ScreenParser.parseAction(this)
                .also {
                    JSONUtils.putAll(it.data, extraData)
                    handleAction(it, false)
                }
            isPaginationRequested = true
        }
    }

    /**
     * Choosing a category shows the prompt and hides the `ask_question` field; the category goes
     * out with the next message.
     */
    fun onCustomerServiceCategorySelected(categoryName: String) {
        selectedCustomerServiceCategory = categoryName
        chatPrompt.visibility = View.VISIBLE
        fields.entries.firstOrNull { it.key == ASK_QUESTION_FIELD_NAME }?.value?.apply {
            visibility = View.GONE
        }
    }

    /**
     * Reapplies content padding, the progress bar layout, the subtitle font and the button sizing
     * that a configuration change may reset.
     */
    override fun onConfigurationChanged() {
        super.onConfigurationChanged()
        configureScreenContent()
        navigationController.also {
            it.progressBar.apply {
                layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
            }
            it.progressBarShade.visibility = View.GONE
        }
        subTitleTV?.also {
            TDFont.setFont(it, TDFonts.regularFont())
        }
        configureNavigationButtons()
    }


    /**
     * Screen colors: a palette value comes first; otherwise ACTIVE and FAST_SCROLL use the tint,
     * DISABLED uses the messaging gray resource, and BACKGROUND is white.
     */
    private class MessageRoomScreenColorManager(
        colorSet: ColorSet,
        context: Context,
        @ColorInt private val tintColor: Int
    ) : DefaultColorManager(colorSet, context) {
        override fun getColorByName(colorName: PaletteValues): Int {
            return ColorManager.paletteColor(context, colorName, palette) ?: when (colorName) {
                PaletteValues.ACTIVE -> tintColor
                PaletteValues.DISABLED -> ContextCompat.getColor(context, R.color.messaging_gray)
                PaletteValues.BACKGROUND -> Color.WHITE
                PaletteValues.FAST_SCROLL -> tintColor
                else -> super.getColorByName(colorName)
            }
        }
    }

    /**
     * Header colors: a palette value comes first; otherwise TEXT is the messaging black resource
     * and the back and close arrows use the tint.
     */
    private class MessageRoomHeaderColorManager(
        colorSet: ColorSet,
        context: Context,
        @ColorInt private val tintColor: Int
    ) : DefaultColorManager(colorSet, context) {
        override fun getColorByName(colorName: PaletteValues): Int {
            return ColorManager.paletteColor(context, colorName, palette) ?: when (colorName) {
                PaletteValues.TEXT -> ContextCompat.getColor(context, R.color.messaging_black)
                PaletteValues.ARROW -> tintColor
                else -> super.getColorByName(colorName)
            }
        }

        /**
         * The string form is needed by `setTitleText`; without a palette value the text falls back
         * to the string "black".
         */
        override fun getColorStringByName(colorName: PaletteValues): String {
            return ColorManager.paletteColorString(colorName, palette) ?: when (colorName) {
                PaletteValues.TEXT -> "black"
                else -> super.getColorStringByName(colorName)
            }
        }
    }

    /**
     * Footer colors: a palette value comes first; otherwise input text is black, the outline and
     * separator share one fixed color, and the background is transparent.
     */
    private class MessageRoomFooterColorManager(colorSet: ColorSet, context: Context) : DefaultColorManager(colorSet, context) {
        override fun getColorByName(colorName: PaletteValues): Int {
            return ColorManager.paletteColor(context, colorName, palette) ?: when (colorName) {
                PaletteValues.TEXT_INPUT -> Color.BLACK
                PaletteValues.TEXT_INPUT_OUTLINE -> 0xFF979797.toInt()
                PaletteValues.BACKGROUND -> Color.TRANSPARENT
                PaletteValues.SEPARATOR -> 0xFF979797.toInt()
                else -> super.getColorByName(colorName)
            }
        }
    }

    /**
     * Shortcut that resolves a palette color against this controller's activity.
     */
    protected fun TDPalette.color(values: PaletteValues): Int = this.color(activity, values)

    /**
     * `tintColor` is read when each manager is created, so the manager keeps the tint from the
     * screen data of that moment.
     */
    override fun createHeaderColorManager(palette: TDPalette): ColorManager
        = ColorSet.create(activity, palette = palette).let { colorSet ->
        MessageRoomHeaderColorManager(colorSet, activity, tintColor)
    }

    override fun createScreenColorManager(palette: TDPalette): ColorManager
        = ColorSet.create(activity, palette = palette).let { colorSet ->
        MessageRoomScreenColorManager(colorSet, activity, tintColor)
    }

    override fun createFooterColorManager(palette: TDPalette): ColorManager
            = ColorSet.create(activity, palette = palette).let { colorSet ->
        MessageRoomFooterColorManager(colorSet, activity)
    }

    /**
     * Always reports system back as handled by this controller.
     */
    override fun onBackPressedHandle(): Boolean {
        return true
    }
}

/**
 * Resolves a screen or field data value to [T]. JSON objects go through the deserializer
 * registered for [T]; a missing deserializer is logged and the raw value is cast instead.
 */
private inline fun <reified T : Any> Any?.asDeserialized(): T? {
    if (this is JSONObject) {
        val json = this
        val deserializer = runCatching {
            JsonDeserializableContainer.jsonDeserializableMap[T::class]
                ?: throw IllegalStateException(
                    "No [${JsonDeserializable::class.simpleName}] found for class ${T::class}. " +
                        "It should be added manually to " +
                        "${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"
                )
        }.onFailure {
            Logger.TDLogE(JsonDeserializableContainer, it.message)
        }.getOrNull()
        // A JSON object with no deserializer for T is logged, then cast directly; a plain value is
        // only cast. Example: asking a JSON object for `String` logs the missing entry and gives
        // null.
        return (deserializer?.fromJsonOrNull(json) as T?) ?: (json as? T)
    }
    return this as? T
}

/**
 * Reads [key] as [T]; missing, null or unreadable values give null, and read errors are logged.
 */
private inline fun <reified T : Any> JSONObject.optTypedOrNull(key: String): T? {
    if (!has(key) || isNull(key)) {
        return null
    }
    return try {
        // `getInt` and the other getters coerce compatible values, so a numeric string "12" read
        // as Int gives 12; a non-numeric string throws `JSONException`, which is logged and gives
        // null.
        when (T::class) {
            Boolean::class -> getBoolean(key) as? T
            Double::class -> getDouble(key) as? T
            Int::class -> getInt(key) as? T
            Long::class -> getLong(key) as? T
            String::class -> getString(key) as? T
            JSONObject::class -> getJSONObject(key) as? T
            JSONArray::class -> getJSONArray(key) as? T
            else -> {
                Logger.TDLogE(this, "Unsupported JSON type [${T::class.qualifiedName}]")
                null
            }
        }
    } catch (e: Exception) {
        Logger.TDLogE(this, e.message)
        null
    }
}
