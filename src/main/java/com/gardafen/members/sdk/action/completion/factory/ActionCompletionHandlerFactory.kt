/*
 * Chooses the completion handler for a response. A response with an error always gets the error
 * handler. A successful response that MessageRoomViewController recognizes as coming from the
 * message room gets the message-room handler. Any other successful response yields null, so the
 * caller has no completion handler to run.
 */
package com.gardafen.members.sdk.action.completion.factory

import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.members.sdk.action.completion.ErrorActionCompletionHandler
import com.gardafen.members.sdk.action.completion.IActionCompletionHandler
import com.gardafen.members.sdk.action.completion.MessageRoomActionCompletionHandler
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.controllers.MessageRoomViewController
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider

@StabilityInferred(parameters = 0)
class ActionCompletionHandlerFactory(
    private val vcDataProvider: IVCDataProvider
) : IActionCompletionHandlerFactory {

    override fun getActionCompletionHandler(response: URLResponse): IActionCompletionHandler? {
        // The error check comes first, so an errored response is never routed to the message-room
        // handler.
        return if (response.hasError()) {
            ErrorActionCompletionHandler(response, vcDataProvider)
        } else {
            val responseJSON = response.responseJSON
            if (MessageRoomViewController.isFromMessageRoom(responseJSON)) {
                MessageRoomActionCompletionHandler(responseJSON, vcDataProvider)
            } else {
                null
            }
        }
    }
}
