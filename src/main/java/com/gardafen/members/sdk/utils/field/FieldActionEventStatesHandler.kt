/*
 * Turns an action event into field updates: it keeps the event states whose stored event matches
 * the incoming one, joins their field states in list order and passes them to the
 * IFieldStateHandler in a single call.
 */
package com.gardafen.members.sdk.utils.field

import com.gardafen.members.sdk.data.field.FieldActionEvent
import com.gardafen.members.sdk.data.field.FieldActionEventState
import com.gardafen.members.sdk.data.field.FieldState
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.extensions.StringUtils

class FieldActionEventStatesHandler(
    private val fieldStateHandler: IFieldStateHandler,
) : IFieldActionEventStatesHandler {
    override fun handleActionEvent(event: FieldActionEvent, states: List<FieldActionEventState>?) {
        Logger.TDLogD(this, "Called handleActionEvent.")
        Logger.TDLogD(this, "Filtering states by event: $event. Event states size: ${states?.size}.")
        // A null list does nothing at all, while a list with no matches still calls handleStates,
        // with an empty list.
        states?.let { eventStates ->
            val filteredStates = eventStates.filter { satisfies(it.event, event) }

            val fieldStates = mutableListOf<FieldState>()
            filteredStates.forEach {
                fieldStates.addAll(it.states)
            }
            fieldStateHandler.handleStates(fieldStates)
        }
    }

    /**
     * Matches on exact equality, or on type alone when hasNoNullText returns false for the stored
     * event's value.
     */
    private fun satisfies(eventState: FieldActionEvent, event: FieldActionEvent) =
        eventState == event || (eventState.type == event.type && !StringUtils.hasNoNullText(eventState.value))
}
