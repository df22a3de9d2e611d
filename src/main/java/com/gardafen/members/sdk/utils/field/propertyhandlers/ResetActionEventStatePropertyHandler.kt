package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.extensions.resetActionEventStates
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler
import org.json.JSONObject

/**
 * Handles the resetting of the ActionEventState enum values on a field.
 *
 * The expected format for the action is as follows:
 *
 * ```
 * mutations: [
 *     {
 *         propertyType: RESET_ACTION_EVENT_STATES
 *     }
 * ]
 * ```
 */
class ResetActionEventStatePropertyHandler : IPropertyDefaultHandler {

    override val type: FieldProperty.Type
        get() = FieldProperty.Type.RESET_ACTION_EVENT_STATES

    override fun handle(view: View, newValue: String?, dictionary: JSONObject?) {
        // Views that do not carry a field model are skipped without error.
        if (view !is FieldValueHandler) { return }

        view.field?.let { field ->
            field.resetActionEventStates()
        }
    }

}
