/*
 * Base for chat screens. After the base screen setup, it adds a ChatPrompt to the footer, and each
 * submitted message runs through submitChatMessage. That method hides the keyboard, lets
 * subclasses attach the message through the addParamsToSubmitMessage hook, requests the screen
 * action, then moves accessibility focus back to the prompt's text field.
 */
package com.gardafen.members.sdk.controllers.shared

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.views.ChatPrompt

@StabilityInferred(parameters = 0)
open class BaseChatViewController : BaseViewController() {
    protected lateinit var chatPrompt: ChatPrompt

    var lastUserMessage: Field? = null
    var bubbleFieldType = "chatBubble"

    /**
     * chatPrompt is lateinit and only assigned in setupChatPrompt. Any use of it before this call
     * throws UninitializedPropertyAccessException.
     */
    override fun setupScreenWithData(screen: Screen) {
        super.setupScreenWithData(screen)
        setupChatPrompt()
    }

    protected open fun setupChatPrompt() {
        // The hint comes from the screen's "chat_prompt_hint" value, falling back to the localized
        // "Type something".
        val chatPromptHint = Misc.screenDataObject(
            screen,
            "chat_prompt_hint"
        )?.toString() ?: ApiInstance.activityHelper.getLocalizedString("Type something")
        chatPrompt = ChatPrompt(mainAct, chatPromptHint, this)
        footerItemsContainer.addView(chatPrompt)
        chatPrompt.setOnSubmitListener { chatMessage ->
            submitChatMessage(chatMessage)
        }
    }

    protected open fun submitChatMessage(message: String?) {
        Misc.hideSoftKeyboard(mainAct)
        // The hook runs before screenActionRequested, so any parameters a subclass adds are in
        // place before the action is requested.
        addParamsToSubmitMessage(message)
        screenActionRequested()
        focusAccessibilityView(chatPrompt.editText)
    }

    /**
     * Empty by default; subclasses override it to add the message to the submitted data.
     */
    protected open fun addParamsToSubmitMessage(message: String?) {
    }

    protected fun focusAccessibilityView(accessibilityView: View) {
        // Waits 300 ms and sends the focus event only if the view is not already
        // accessibility-focused, which avoids a repeated announcement.
        screenItemsContainer.postDelayed({
            if (!accessibilityView.isAccessibilityFocused) {
                accessibilityView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }
        }, 300L)
    }

    open fun scrollDown() {
        // Posted to the activity handler, so the scroll runs later rather than inside the current
        // call.
        mainAct.handler.post {
            rootScrollView.fullScroll(View.FOCUS_DOWN)
        }
    }
}
