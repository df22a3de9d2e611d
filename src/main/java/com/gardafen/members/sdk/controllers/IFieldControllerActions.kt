/*
 * Defines what a field-owning controller offers its fields: the shared field value map, the
 * current screen and a time zone. It also covers action handling, with an optional URL override,
 * URL opening and accessibility focus. Key and next-action handling for text-field containers
 * complete the set, and the interface extends both field state handler interfaces.
 */
package com.gardafen.members.sdk.controllers

import android.view.KeyEvent
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.field.IFieldActionEventStatesHandler
import com.gardafen.members.sdk.utils.field.IFieldStateHandler
import com.gardafen.members.sdk.views.FormTextFieldContainer

interface IFieldControllerActions : IFieldActionEventStatesHandler, IFieldStateHandler {
    val fieldValues: HashMap<String, Any>
    val screen: Screen
    val timeZone: String

    fun focusBestAccessibilityView()
    fun handleAction(action: Action?, field: Field?)
    fun handleAction(action: Action?, field: Field?, useActionUrlOverride: Boolean)
    fun onFieldKeyEvent(container: FormTextFieldContainer, event: KeyEvent): Boolean
    fun onFieldNextAction(container: FormTextFieldContainer)
    fun openUrl(
        url: String?
    )
    fun openUrl(url: String?, field: Field)

}
