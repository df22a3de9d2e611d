/*
 * Applies either a single field state or a batch of them to views.
 */
package com.gardafen.members.sdk.utils.field

import com.gardafen.members.sdk.data.field.FieldState

interface IFieldStateHandler {
    fun handleState(state: FieldState)
    fun handleStates(states: List<FieldState>)
}
