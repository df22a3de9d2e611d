/*
 * Applies a message-room response to the MessageRoomViewController found in the main activity's
 * navigation stack. That controller updates its messages from the response and runs the response's
 * fetch action. The modal is then closed unless the response opts out. The result is whether the
 * modal was closed, and false when no such controller is on the stack.
 */
package com.gardafen.members.sdk.action.completion

import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.members.sdk.controllers.MessageRoomViewController
import com.gardafen.members.sdk.utils.extensions.findInstanceOrNull
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider
import org.json.JSONObject

@StabilityInferred(parameters = 0)
class MessageRoomActionCompletionHandler(
    private val responseJSON: JSONObject,
    private val vcDataProvider: IVCDataProvider
) : IActionCompletionHandler {

    private val mainAct
        get() = vcDataProvider.mainAct

    companion object {
        private const val CLOSE_MODAL_KEY = "close_modal"
    }

    override fun handleActionCompletion(): Boolean {
        mainAct.navigationController.controllers.findInstanceOrNull(MessageRoomViewController::class.java)
            ?.apply {
                updateMessagesState(responseJSON)
                handleFetchAction(responseJSON)
                // close_modal defaults to true, so a response without the key closes the modal.
                // For example, {"close_modal": false} keeps it open and makes the method return
                // false.
                val closeModal = responseJSON.optBoolean(CLOSE_MODAL_KEY, true)
                if (closeModal) {
                    mainAct.navigationController.hideModalScreen()
                }
                // done with response.
                return closeModal
            }
        return false
    }
}
