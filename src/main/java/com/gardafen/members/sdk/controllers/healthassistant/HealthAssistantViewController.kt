/*
 * Extends the message room screen for a conversational health assistant that can hand the chat
 * over to a live agent. A LiveAgentHandler is rebuilt on each setupScreenWithData and tracks
 * whether a live session exists. Its callback and each inserted message re-evaluate the PubNub
 * subscription, the attachment button and which bubble actions stay enabled.
 * actionSuccessCompletion routes action responses: a pending fulfillment action runs first and
 * skips UI changes, right-side option replies are resent with the from_health_assistant flag, and
 * system service messages sync live agent state. Leaving the screen posts a close-session request
 * carrying the room id, then unsubscribes.
 */
package com.gardafen.members.sdk.controllers.healthassistant

import android.graphics.Color
import android.view.View
import android.widget.RelativeLayout
import androidx.annotation.VisibleForTesting
import androidx.core.view.children
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.api.Error
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.controllers.MessageRoomViewController
import com.gardafen.members.sdk.controllers.shared.NavigationController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.nav.ScreenActivityType
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.extensions.ScreenUtils
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.views.TDImageButton
import com.gardafen.members.sdk.views.chat.MessagingBubble
import com.gardafen.members.sdk.views.chat.MessagingBubbleText
import com.gardafen.ui.NumberUtils
import org.json.JSONObject

/**
 * Conversational Health Assistant
 */
class HealthAssistantViewController : MessageRoomViewController() {
    private var isPaginationEnabled = false
    override fun isPaginationEnabled() = isPaginationEnabled
    /**
     * Assigned only in setupScreenWithData, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var liveAgentHandler: LiveAgentHandler
    /**
     * Bubble action held back while its fulfillment log request is in flight; success and failure
     * completions both run it once and then clear it.
     */
    private var loggedAction: Action? = null

    override fun setupScreenWithData(screen: Screen) {
        // Built before super.setupScreenWithData so that the insertMessage override, which reads
        // this handler, has it ready if the base setup inserts messages; a refresh replaces it and
        // drops the previous status.
        liveAgentHandler = LiveAgentHandler(mainAct) { onLiveAgentStatusChanged() }
        super.setupScreenWithData(screen)
        liveAgentHandler.updateLiveSessionStatus(screen)
        setupRoomId(screen)
        setAttachmentsVisibility()

        chatPrompt.setEditTextBackgroundColor(Color.WHITE)
    }

    override fun onStart(
        activityType: ScreenActivityType,
        map: HashMap<ScreenTransitionDataKey, Any>?,
    ) {
        super.onStart(activityType, map)
        // Earlier steps disable actions on older bubbles, so only the newest bubble is re-enabled
        // here.
        enableLastMessageBubbleActions()
        setNavigationBar()
    }

    override fun onStartPopTransition() {
        super.onStartPopTransition()
        // The close request uses the roomId read in setupRoomId and is sent before the PubNub
        // listener is dropped.
        requestCloseHealthAssistantSession()
        unsubscribePubNubListener()
    }

    @VisibleForTesting
    internal fun onLiveAgentStatusChanged() {
        // Invoked by the LiveAgentHandler callback whenever the session status changes.
        if (liveAgentHandler.isLiveSessionCreated) subscribePubNubListener() else unsubscribePubNubListener()
    }

    override fun subscribePubNubListener() {
        // Every subscribe path, including any base-class call, is ignored until a live session
        // exists.
        if (liveAgentHandler.isLiveSessionCreated) super.subscribePubNubListener()
    }

    override fun getMessagingRefreshUrlParams(): MutableMap<String, Any> {
        val messagingRefreshUrlParams = super.getMessagingRefreshUrlParams()
        // Every refresh request carries the health assistant flag.
        messagingRefreshUrlParams[FROM_HEALTH_ASSISTANT] = true
        return messagingRefreshUrlParams
    }

    override fun submitChatMessage(message: String?) {
        clearUrlRequest()
        super.submitChatMessage(message)
    }

    /**
     * The base completion always runs first; the rest of this method only adds health assistant
     * handling on top of it.
     */
    override fun actionSuccessCompletion(response: URLResponse?) {
        super.actionSuccessCompletion(response)
        // A response without JSON ends here, after any pending logged action has been run.
        val responseJSON = response?.responseJSON ?: run {
            loggedAction?.let {
                handleAction(it)
                loggedAction = null
            }
            return
        }
        val actionParams = responseJSON.optString("params")
        // A plain substring test on the raw params text, so any params string containing
        // TDFieldOptionRight counts as a right-side sender.
        val isRightSender = actionParams.contains("TDFieldOptionRight")
        val actionType = responseJSON.optString("type")

        // A pending fulfillment action takes priority: it runs, is cleared, and the right-side and
        // system message branches below are skipped for this response.
        loggedAction?.let {
            handleAction(it)
            loggedAction = null
            return // do not update UI when both logging and UI actions are done from action response
        }
        // Right-side option message while no live agent session exists
        if (isRightSender && !liveAgentHandler.isLiveSessionCreated) {
            disablePreviousMessageActions()
            val message = responseJSON.optString("text")
            // Passing only the text means a response with no text key sends an empty message
            // rather than nothing.
            sendWithHealthAssistantKey(message)
        } else if (actionType == "systemServiceMessage") {
            // Sync live agent data and show the system service message
            val systemServiceMessageField =
                ScreenParser.parseField(responseJSON, null, false, null, null)
            // The parsed field's data map is checked for a field_data JSON object to update the
            // live session status.
            val systemServiceMessageData = systemServiceMessageField.data
            updateLiveAgentData(systemServiceMessageData)

            insertUniqueMessage(systemServiceMessageField, -1)
            scrollDown()
            // Once a live agent is connected, every text bubble goes through disableActionsSafeFor
            // with webview, openUrl and call; otherwise only the bubble before the newest is
            // disabled.
            if (liveAgentHandler.isLiveSessionCreated) {
                disableHealthAssistantActions()
            } else {
                disablePreviousMessageActions()
            }
        }
    }

    override fun actionFailureCompletion(error: Error?) {
        // Failure still runs the deferred bubble action, so a failed log request does not swallow
        // the user's tap.
        super.actionFailureCompletion(error)
        loggedAction?.let {
            handleAction(it)
            loggedAction = null
        }
    }

    override fun configureMessageParticipant(bubble: MessagingBubble) {
        val image = bubble.viewField.image
        // A non-blank image on the message field becomes the avatar; a null or blank one falls
        // back to the base participant setup.
        if (!image.isNullOrBlank()) bubble.setAvatarImage(image)
        else super.configureMessageParticipant(bubble)
    }

    override fun handleBubbleActionClick(
        action: Action,
        messagingBubbleText: MessagingBubbleText,
    ) {
        val actionData = action.data
        // Actions whose data holds a fulfillment key are deferred: the log request goes out first
        // and the original action runs from its completion.
        if (actionData != null && actionData.has(FULFILLMENT_KEY)) {
            loggedAction = action
            logFulfillment(actionData)
        } else super.handleBubbleActionClick(action, messagingBubbleText)
    }

    override fun onCloseButtonPressed(runnable: Runnable?) {
        // With no dialog to show, the close button takes the base back-button path.
        if (liveAgentHandler.canShowCloseSessionDialog) showCloseSessionDialog(runnable)
        else super.onBackButtonPressed(runnable)
    }

    override fun shouldShowAutoResponse(messagingBubble: MessagingBubble?) = false

    override fun createTodayDelimiterField() {/* no op */
    }

    override fun disableActions(messagingBubbleText: MessagingBubbleText) {
        // Disables only the actions marked by their data flag instead of the base behaviour.
        messagingBubbleText.disableActionByDataFlag()
    }

    override fun insertMessage(messageField: Field, index: Int) {
        super.insertMessage(messageField, index)
        // Each inserted message can change the live session status, end the session and toggle the
        // attachment button, in that order.
        liveAgentHandler.updateLiveSessionStatus(messageField.data)
        processEndedSession(FieldUtils.getFieldData(messageField))
        setAttachmentsVisibility()
    }

    override fun onBackButtonPressed(runnable: Runnable?) {
        // A screen with an on-close delete field cleans up the attachment dialog instead of
        // leaving or showing the session dialog.
        if (ScreenUtils.containsOnCloseDeleteField(screenData)) cleanUpAttachmentDialog()
        else {
            if (liveAgentHandler.canShowCloseSessionDialog) showCloseSessionDialog(runnable)
            else super.onBackButtonPressed(runnable)
        }
    }

    private fun getViewBeforeLastMessage(): MessagingBubbleText? {
        // Second-to-last child: with 5 children this is index 3; with fewer than 2 the index is
        // out of range, getChildAt returns null and the result is null.
        val messageIndex = screenItemsContainer.childCount - 2
        return screenItemsContainer.getChildAt(messageIndex) as? MessagingBubbleText
    }

    fun refreshMessages(screen: Screen) {
        // screenData is replaced before the fade so later code sees the new screen; the teardown
        // and rebuild run only in the fade-out end action.
        screenData = screen
        fadeOutChatMessages {
            screenItemsContainer.removeAllViews()
            footerItemsContainer.removeAllViews()
            unsubscribePubNubListener()
            clearMessagesAndParticipants()
            setupScreenWithData(screen)
            // Cleared after setup and before onStart is called directly, so the start sequence
            // runs again for the new screen.
            initialized = false
            onStart(activityType = ScreenActivityType.OTHER, map = null)
            fadeInChatMessages()
        }
    }

    private fun setAttachmentsVisibility() {
        // The attachment button shows only while the live agent status is IS_ACTIVE; any other
        // status hides it.
        if (liveAgentHandler.liveAgentStatus == LiveAgentHandler.LiveAgentStatus.IS_ACTIVE) chatPrompt.showAttachmentButton()
        else chatPrompt.hideAttachmentButton()
    }

    @Suppress("DEPRECATION")
    private fun disableHealthAssistantActions() {
        val actionTypes = arrayOf("webview", "openUrl", "call")
        messages.filterIsInstance<MessagingBubbleText>().forEach { it.disableActionsSafeFor(actionTypes) }
    }

    private fun fadeInChatMessages() {
        // Fades back in over 300 ms; the fade-out uses the default animation duration.
        screenItemsContainer.animate().alpha(1f).setDuration(300L).start()
    }

    private fun fadeOutChatMessages(runnable: Runnable) {
        screenItemsContainer.animate().alpha(0f).withEndAction(runnable).start()
    }

    private fun setNavigationBar() {
        setNavigationBarButtons()
        setNavControllerProgressBarTitle()
    }

    /**
     * Styles the navigation bar close button
     */
    private fun setNavigationBarButtons(): NavigationController {
        return navigationController.also {
            val closeButtonType2: TDImageButton = it.closeButtonType2
            // Colors the close button with the header palette's ARROW color; its accessibility
            // label comes from the right button config, falling back to a localized default.
            closeButtonType2.setButtonColor(headerColorManager.getColorByName(PaletteValues.ARROW))

            val closeButtonA11yLabel: String? =
                it.navigationBarConfig?.rightButtonConfig?.accessibilityLabel
                    ?: StringUtils.localized("Close Health Assistant")

            closeButtonType2.contentDescription = closeButtonA11yLabel

            val params = closeButtonType2.layoutParams
            // Margins and vertical centering apply only when the button sits in a RelativeLayout;
            // the params are reassigned either way.
            if (params is RelativeLayout.LayoutParams) {
                params.marginEnd = NumberUtils.dpToPx(2)
                params.addRule(RelativeLayout.CENTER_VERTICAL)
            }
            closeButtonType2.layoutParams = params
        }
    }

    /**
     * Styles the navigation bar progress title
     */
    private fun setNavControllerProgressBarTitle(): NavigationController {
        return navigationController.also {
            // Start and end margins come from the message room title dimension; the bottom margin
            // is a fixed 12 dp and the top margin is zero.
            val margin: Int = it.mainAct
                .resources
                .getDimensionPixelSize(R.dimen.gardafen_message_room_title_margins)
            val asyncNavigationProgressBarTitle = it.progressBarTitle
            asyncNavigationProgressBarTitle.isAllCaps = false
            val params = asyncNavigationProgressBarTitle.layoutParams
            if (params is RelativeLayout.LayoutParams) {
                params.marginStart = margin
                params.marginEnd = margin
                params.topMargin = 0
                params.bottomMargin = NumberUtils.dpToPx(12)
                params.addRule(RelativeLayout.CENTER_VERTICAL)
            }
            asyncNavigationProgressBarTitle.layoutParams = params
        }
    }

    private fun showCloseSessionDialog(runnable: Runnable?) {
        // The dialog's cancel text comes from the tint_color screen value: a JSON object is
        // deserialized to a String, a String is used as is, and anything else gives null.
        val cancelString =
            when (val object1 = Misc.screenDataObject(screenData, "tint_color")) {
                is JSONObject -> {
                    JsonDeserializableContainer.fromJsonOrNull<String>(jsonObject = object1)
                }
                is String -> {
                    object1
                }
                else -> null
            }

        // The callback dismisses the alert and then runs the given runnable, if any.
        liveAgentHandler.showLiveChatExitAlertView(cancelString as? String?) { exit ->
            mainAct.dismissAlertView(true)
            runnable?.run()
        }
    }

    private fun processEndedSession(data: JSONObject?) {
        // Missing data or a missing key counts as an open session.
        val isSessionClosed = data?.optBoolean(CHAT_SESSION_CLOSED_KEY) ?: false
        if (isSessionClosed) {
            chatPrompt.visibility = View.GONE
            disableHealthAssistantActions()
            // After the session-wide disable, only the last message keeps its actions.
            messages.lastOrNull()
                .let { it as? MessagingBubbleText }?.enableActions()
        }
    }

    private fun setupRoomId(screen: Screen) {
        val roomParam = when (val object1 = Misc.screenDataObject(screen, "create_message_params")) {
            is JSONObject -> {
                // If deserialization yields null, the original JSON object is kept.
                JsonDeserializableContainer.fromJsonOrNull<JSONObject>(jsonObject = object1) ?: object1
            }
            else -> {
                object1
            }
        }
        // A non-JSON value yields a null roomId; a JSON object without message_room_id yields 0
        // from optInt.
        roomId = (roomParam as? JSONObject)?.optInt("message_room_id")
    }

    private fun logFulfillment(actionData: JSONObject) {
        // The log request is a url action whose value comes from log_recommendation_url and whose
        // data is the fulfillment payload; its completion releases loggedAction.
        val logAction = Action()
        logAction.type = "url"
        logAction.value = when (val object1 = Misc.screenDataObject(screenData, LOG_RECOMMENDATION_URL)) {
            is JSONObject -> {
                JsonDeserializableContainer.fromJsonOrNull<String>(jsonObject = object1)
            }
            is String -> {
                object1
            }
            else -> null
        }.let { it as? String }
        logAction.data = actionData
        handleAction(logAction)
    }

    /**
     * Keeps the live agent session status in sync with the message field data
     */
    private fun updateLiveAgentData(data: HashMap<String, Any>) {
        val fieldData = data["field_data"]
        // Any field_data value that is not a JSONObject is ignored.
        if (fieldData is JSONObject) liveAgentHandler.updateLiveSessionStatus(fieldData)
    }

    private fun disablePreviousMessageActions() {
        val previousBubble = getViewBeforeLastMessage()
        previousBubble?.run {
            disableActions(this)
        }
    }

    private fun enableLastMessageBubbleActions() {
        screenItemsContainer.children.lastOrNull()
            .let { it as? MessagingBubbleText }?.enableActions()
    }

    private fun sendWithHealthAssistantKey(message: String?) {
        // A null message sends nothing and leaves the request params untouched.
        message ?: return
        val actionParameters = urlRequest.params
        // The flag is written into the shared urlRequest params in place, before the message
        // params are added and the request fires.
        actionParameters[FROM_HEALTH_ASSISTANT] = true
        addParamsToSubmitMessage(message)
        screenActionRequested()
    }

    private fun requestCloseHealthAssistantSession() {
        val closeAction = Action()
        closeAction.type = "url"
        closeAction.value =
            when (val object1 = Misc.screenDataObject(screenData, CLOSE_CHAT_SESSION_URL)) {
                is JSONObject -> {
                    JsonDeserializableContainer.fromJsonOrNull<String>(jsonObject = object1)
                }
                is String -> {
                    object1
                }
                else -> null
            }.let { it as? String }
        // With a null roomId, JSONObject.put removes the key, so the close request carries no
        // message_room_id.
        val messageRoomJson = JSONObject().apply { put("message_room_id", roomId) }
        closeAction.data = messageRoomJson
        handleAction(closeAction)
    }

    companion object {
        const val NAME = "HealthAssistantViewController"
        private const val CHAT_SESSION_CLOSED_KEY = "chatSessionIsClosed"
        private const val FROM_HEALTH_ASSISTANT = "from_health_assistant"
        private const val CLOSE_CHAT_SESSION_URL = "close_chat_session_url"
        private const val LOG_RECOMMENDATION_URL = "log_recommendation_url"
        private const val FULFILLMENT_KEY = "fulfillment"
    }
}
