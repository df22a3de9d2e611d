/*
 * Contract for an error status flag, where setting a message does nothing by default.
 */
package com.gardafen.members.sdk.utils

interface IErrorHandler {

    fun setErrorMessage(message: String?) {}

    fun isErrorStatus(): Boolean

    fun setErrorStatus(status: Boolean)
}
