package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.extensions.setActionEventStates
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler
import org.json.JSONObject

/**
 * Handles the updating of the ActionEventState enum values on a field.
 *
 * The expected format for the action is as follows:
 *
 * ```
 * mutations: [
 *     {
 *         propertyType: UPDATE_ACTION_EVENT_STATES,
 *         actionEventStates: [Complete, Failed]
 *     }
 * ]
 * ```
 */
class UpdateActionEventStatePropertyHandler : IPropertyDefaultHandler {

    override val type: FieldProperty.Type
        get() = FieldProperty.Type.UPDATE_ACTION_EVENT_STATES

    override fun handle(view: View, newValue: String?, dictionary: JSONObject?) {
        if (view !is FieldValueHandler) { return }
        // A missing key skips the update, but a key present with a non-array value passes null
        // from optJSONArray into setActionEventStates.
        if (dictionary == null || !dictionary.has("actionEventStates")) { return }
        val rawEvents = dictionary.optJSONArray("actionEventStates")

        view.field?.setActionEventStates(rawEvents)
    }

}
