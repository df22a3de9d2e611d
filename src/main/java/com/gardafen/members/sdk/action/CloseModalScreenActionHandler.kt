/*
 * Hides the modal screen through the navigation controller's parent when one exists. If the parent
 * is null, or its call yields null, it hides the modal through the main activity's navigation
 * controller instead.
 */
package com.gardafen.members.sdk.action

import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider

@StabilityInferred(parameters = 0)
class CloseModalScreenActionHandler(
    private val vcDataProvider: IVCDataProvider
) : IActionHandler {

    private val mainAct
        get() = vcDataProvider.mainAct
    private val navigationController
        get() = vcDataProvider.navigationController

    override fun handleAction() {
        navigationController.parentNavController?.hideModalScreen() ?: run {
            mainAct.navigationController.hideModalScreen()
        }
    }
}
