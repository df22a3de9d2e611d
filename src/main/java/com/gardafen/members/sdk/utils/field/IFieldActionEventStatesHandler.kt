/*
 * Entry point for turning an action event, with optional event states, into field updates.
 */
package com.gardafen.members.sdk.utils.field

import com.gardafen.members.sdk.data.field.FieldActionEvent
import com.gardafen.members.sdk.data.field.FieldActionEventState

interface IFieldActionEventStatesHandler {
    fun handleActionEvent(event: FieldActionEvent, states: List<FieldActionEventState>? = null)
}
