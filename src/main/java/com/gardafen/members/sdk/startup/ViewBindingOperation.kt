/*
 * Binds the activity's root, main container, auth overlay and error view from the layout by id and
 * wires up the error view's listeners, as one Operation step. It reports SUCCESS or FAILED.
 */
package com.gardafen.members.sdk.startup

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.operations.Operation
import com.gardafen.members.sdk.utils.operations.OperationStatus

internal class ViewBindingOperation(val mainActivity: MainActivity): Operation() {

    override fun work(): OperationStatus = try {
        mainActivity.activityRoot = mainActivity.findViewById(R.id.gardafen_activity_root)
        mainActivity.mainLayoutContainer = mainActivity.findViewById(R.id.gardafen_main_layout_container)
        mainActivity.overlayContainer = mainActivity.findViewById(R.id.gardafen_auth_overlay)
        mainActivity.errorView = mainActivity.findViewById(R.id.gardafen_error_view)
        mainActivity.errorView.setOnClickListener {
            mainActivity.hideError()
        }
        // Refreshes the error view after every layout change, whatever its old and new bounds are.
        mainActivity.errorView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> mainActivity.refreshErrorView() }

        //UI Test passage
        if(ApiInstance.isAutomatedTesting) {
            // The error view gets a content description only under automated testing, so tests can
            // find it.
            mainActivity.errorView.setContentDescription(mainActivity.getString(R.string.testing_error_view))
        }

        //Success!
        OperationStatus.SUCCESS
    } catch (e: Exception) {
        //Failure
        Logger.TDLogE(
            this,
            "Failed to load initial views, error: ${e.message}"
        )
        OperationStatus.FAILED
    }
}
