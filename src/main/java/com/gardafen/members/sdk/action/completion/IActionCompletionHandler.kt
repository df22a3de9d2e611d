/*
 * Contract for reacting to an action's response, returning a Boolean outcome to the caller.
 */
package com.gardafen.members.sdk.action.completion

interface IActionCompletionHandler {
    fun handleActionCompletion(): Boolean
}
