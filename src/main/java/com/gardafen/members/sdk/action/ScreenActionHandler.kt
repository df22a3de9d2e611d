/*
 * Resolves the screen named by an action and navigates to it. The handler first optionally
 * validates the shared fields, then clears shown errors. It loads the screen controller from a
 * fresh URL request, the current response and the action's data. A pre-navigation hook gets the
 * first chance to handle it; otherwise it either dismisses a showing modal or pushes the
 * controller with any forwarded request params.
 */
package com.gardafen.members.sdk.action

import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.JSON
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider
import com.gardafen.members.sdk.utils.vchelper.PreNavigationHandler
import com.gardafen.members.sdk.utils.vchelper.UrlRequestBuilder
import java.util.HashMap

@StabilityInferred(parameters = 0)
class ScreenActionHandler(
    private val action: Action,
    private val vcDataProvider: IVCDataProvider,
    private val urlRequestBuilder: UrlRequestBuilder,
    private val preNavigationHandler: PreNavigationHandler
) : IActionHandler {

    /**
     * These provider-backed properties are getters, so each access reads the provider's current
     * value rather than one captured at construction.
     */
    private val urlResponse
        get() = vcDataProvider.urlResponse

    private val mainAct
        get() = vcDataProvider.mainAct

    private val activity
        get() = vcDataProvider.activity

    private val baseController
        get() = vcDataProvider.baseController

    private val navigationController
        get() = vcDataProvider.navigationController

    override fun handleAction() {
        // Computed before validation. It stays null unless the action opts in to forwarding and
        // its data carries url_request_data.
        val forwardedFormParams = getForwardedParams(action)

        // Perform validation on the shared field values (if necessary).
        if (action.needsValidation && !baseController.validateFieldCompletion()) {
            // Returning here happens before hideError, so a failed validation loads no screen and
            // leaves any visible error messages in place.
            return
        }

        // Dismiss any visible error messages.
        val action = this.action
        mainAct.hideError()

        // Instantiate the screen controller by its identifier.
        val newController = Screen.loadScreenByIdentifier(
            activity,
            action.value,
            urlRequestBuilder.buildURLRequest(),
            urlResponse,
            action.data
        )

        // A null controller means no screen matched action.value, and that case only logs an
        // error.
        newController?.let { controller ->
            Logger.TDLogI(
                this,
                " found screen for identifier: ${action.value}, name: ${controller.screenData.name}, progress: ${controller.screenData.progress}, controller: ${controller.screenData.osController}"
            )
            // check pre navigation action
            if (preNavigationHandler.handlePreNavigation(action, controller, null)) {
                // When the pre-navigation handler reports the action handled, neither the modal
                // dismissal nor the push below happens.
                Logger.TDLogI(
                    this,
                    " screen action pre-navigation handled: ${action.preNavigation}"
                )
            } else if (controller.screenData.progress == 0 && mainAct.navigationController.showingModalScreen()) {
                // A loaded screen with progress 0 while a modal is showing only dismisses that
                // modal on the main activity's controller; the loaded controller is not pushed.
                mainAct.navigationController.hideModalScreen()
            } else {
                // The push goes to the provider's navigation controller, not mainAct's. It carries
                // the forwarded params, which are null when forwarding did not apply.
                navigationController.pushViewController(
                    controller,
                    true,
                    null,
                    forwardedFormParams
                )
            }
        } ?: kotlin.run {
            Logger.TDLogE(this, " ERROR: no screen found for identifier: ${action.value}")
        }
    }

    /**
     * Extract data to forward if needed
     */
    private fun getForwardedParams(action: Action): HashMap<String, Any>? {
        // Forwarding applies only when preNavigation contains this marker, and the action data
        // must also hold a url_request_data entry.
        if (action.preNavigation.contains("TDActionNavForwardUrlRequestParams")) {
            action.data?.let { data ->
                if (data.has("url_request_data")) {
                    try {
                        // Any exception from reading or converting the entry is logged, and
                        // execution falls through to the final null.
                        val jsonObject = action.data.optJSONObject("url_request_data")
                        val map = JSON.toMap(jsonObject)
                        return map
                    } catch (e: Exception) {
                        Logger.TDLogE(
                            this,
                            "getForwardedParams error: ${e.message}"
                        )
                    }
                }
            }
        }
        return null
    }
}
