/*
 * Maps an Action's type string to a newly built handler. "screen" yields a ScreenActionHandler
 * wired with the three injected helpers, and "close_modal_screen" yields a
 * CloseModalScreenActionHandler. Any other type yields null.
 */
package com.gardafen.members.sdk.action.factory

import com.gardafen.members.sdk.action.CloseModalScreenActionHandler
import com.gardafen.members.sdk.action.IActionHandler
import com.gardafen.members.sdk.action.ScreenActionHandler
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider
import com.gardafen.members.sdk.utils.vchelper.PreNavigationHandler
import com.gardafen.members.sdk.utils.vchelper.UrlRequestBuilder

internal class ActionHandlerFactory(
    private val vcDataProvider: IVCDataProvider,
    private val urlRequestBuilder: UrlRequestBuilder,
    private val preNavigationHandler: PreNavigationHandler
) :
    IActionHandlerFactory {
    /**
     * The field argument is not read. Each call builds a fresh handler instance.
     */
    override fun getActionHandler(action: Action, field: Field?): IActionHandler? {
        return when (action.type) {
            "screen" -> ScreenActionHandler(action, vcDataProvider, urlRequestBuilder, preNavigationHandler)
            "close_modal_screen" -> CloseModalScreenActionHandler(vcDataProvider)
            else -> null
        }
    }
}
