/*
 * Contract for running one action, with no arguments and no result.
 */
package com.gardafen.members.sdk.action

interface IActionHandler {
    fun handleAction()
}
