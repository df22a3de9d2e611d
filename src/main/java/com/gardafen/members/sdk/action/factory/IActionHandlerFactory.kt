package com.gardafen.members.sdk.action.factory

import com.gardafen.members.sdk.action.IActionHandler
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field

/**
 * Factory interface responsible for configuring [IActionHandler] instances to handle actions.
 */
internal interface IActionHandlerFactory {

    /**
     * @return an [IActionHandler] instance responsible for handling the given action and field.
     */
    fun getActionHandler(action: Action, field: Field?): IActionHandler?
}
