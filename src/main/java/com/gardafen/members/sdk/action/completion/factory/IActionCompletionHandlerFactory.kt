/*
 * Maps a URL response to the completion handler that should process it, or null when none applies.
 */
package com.gardafen.members.sdk.action.completion.factory

import com.gardafen.members.sdk.action.completion.IActionCompletionHandler
import com.gardafen.members.sdk.api.URLResponse

interface IActionCompletionHandlerFactory {
    fun getActionCompletionHandler(response: URLResponse): IActionCompletionHandler?
}
