/*
 * Runs the steps an Action lists in preNavigation before the caller navigates: closing the
 * parent's modal screen, or fetching geolocation into the pending request. handlePreNavigation
 * returns true when it takes over, and the caller must then leave navigation to it; false means
 * the caller proceeds. Once the modal is hidden, handlePostNavigation pushes the next controller
 * or runs the runnable.
 */
package com.gardafen.members.sdk.utils.vchelper

import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.controllers.shared.NavigationController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.LocationHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.extensions.addLocationData

class PreNavigationHandler(private val vcDataProvider: IVCDataProvider) {

    // region Properties
    private val urlRequest: URLRequest?
        get() = vcDataProvider.urlRequest

    private val mainAct: MainActivity
        get() = vcDataProvider.mainAct

    private val baseController: BaseViewController
        get() = vcDataProvider.baseController

    private val navigationController: NavigationController
        get() = vcDataProvider.navigationController
    // endregion

    // region SDK Methods
    fun handlePreNavigation(action: Action, controller: BaseViewController?, runnable: Runnable?): Boolean {
        action.preNavigation?.let { preNav ->
            if (preNav.isEmpty()) return@let

            if (action.preNavigation.contains("TDActionNavCloseModalScreen")) {
                // Handle close modal screen pre-navigation
                navigationController.parentNavController?.let { parent ->
                    parent.hideModalScreen(true) {
                        handlePostNavigation(action, controller, runnable)
                    }
                    // Returning here skips the geolocation check, so an action listing both
                    // markers only closes the modal. Without a parent, the geolocation check still
                    // runs.
                    return true
                }
            }
            if (action.preNavigation.contains("TDActionNavGetGeolocation")) {
                // Handle store geolocation pre-navigation
                if (LocationHandler.locationPermissionGranted(mainAct)) {
                    Logger.TDLogI(this, "Fetching geolocation")
                    handlePreNavigationGeoLocation(runnable)
                    return true
                }
            }
        }
        // Reached when preNavigation is null or empty, or no step applied (no parent, or no
        // location permission).
        return false
    }

    private fun handlePostNavigation(action: Action, nextViewController: BaseViewController?, completion: Runnable?) {
        action.postNavigation?.let { postNav ->
            if (postNav.isNotEmpty() && action.postNavigation.contains("TDActionNavPushViewController")) {
                // Handle push a new view controller post-navigation
                nextViewController?.let { nextVC ->
                    val parent = navigationController.parentNavController
                    // After a modal closes, the push goes to the parent's stack, which is now
                    // showing; otherwise it goes to this controller's own stack.
                    if (action.preNavigation.contains("TDActionNavCloseModalScreen") && parent != null) {
                        parent.pushViewController(nextVC, true)
                    } else {
                        navigationController.pushViewController(nextVC, true)
                    }
                } ?: run {
                    // With no controller to push, the completion runs instead; the return below
                    // keeps it from running twice.
                    completion?.run()
                }
                return
            }
        }
        // Reached when postNavigation is null, empty or lacks the push marker.
        completion?.run()
    }

    private fun handlePreNavigationGeoLocation(completion: Runnable?) {
        // The first callback logs a failure and the trailing one reads the location. Both run
        // completion, so the caller continues with or without a location.
        mainAct.locationHandler.getLastLocation(baseController, {
            Logger.TDLogI(this, "Failed to get geolocation")
            completion?.run()
        }, {
        }) {
            // Get location and update the request params
            mainAct.locationHandler.lastFetchedLocation?.let { l ->
                Logger.TDLogI(this, "Successfully retrieved geolocation")
                // If no location was fetched, the request is left unchanged, but completion still
                // runs.
                urlRequest.addLocationData(l)
            }
            completion?.run()
        }
    }
    // endregion
}
