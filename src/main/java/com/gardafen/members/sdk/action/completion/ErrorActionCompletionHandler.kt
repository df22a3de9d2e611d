/*
 * Handles a response that reports an error. It passes the first response error to the base
 * controller's failure path, then stops the activity indicator tied to this response. It always
 * reports the completion as handled.
 */
package com.gardafen.members.sdk.action.completion

import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider

@StabilityInferred(parameters = 0)
class ErrorActionCompletionHandler(
    private val response: URLResponse,
    private val vcDataProvider: IVCDataProvider
) : IActionCompletionHandler {
    /**
     * Evaluated once at construction. It is null when the response has no error, and then only the
     * indicator is stopped.
     */
    private val error = response.takeIf { it.hasError() }?.responseErrors?.get(0)

    private val baseController
        get() = vcDataProvider.baseController

    override fun handleActionCompletion(): Boolean {
        error?.let { error ->
            baseController.actionFailureCompletion(error)
        }
        BaseViewController.stopActivityIndicatorView(response)
        return true
    }
}
