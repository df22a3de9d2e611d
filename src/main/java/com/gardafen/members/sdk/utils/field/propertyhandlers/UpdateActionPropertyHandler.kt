package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler
import org.json.JSONObject

/**
 * This class handles the 'onClick' action for a field.
 *
 * It is responsible for updating a field's action to a new action.
 *
 * The expected format for the action is as follows:
 *
 * ```
 * action: {
 *     type: OnClick,
 *     param: "snacks_count"
 *     fields: (...),
 *     mutations:
 *       (...)
 * }
 * ```
 *
 * @property type The type of FieldProperty this is handling.
 */
class UpdateActionPropertyHandler: IPropertyDefaultHandler {

    companion object {
        @Deprecated("Added to support Gardafen form, will be move to shape")
        private const val ACTION_KEY = "action"
    }

    override val type = FieldProperty.Type.UPDATE_ACTION

    override fun handle(
        view: View,
        newValue: String?,
        dictionary: JSONObject?
    ) {
        // Both the field-backed view and the dictionary must be present before the action is
        // touched.
        val field = view as? FieldValueHandler ?: return
        val parameters = dictionary ?: return
        // The has check separates an absent key, which keeps the current action, from a present
        // key that is not an object, which sets the action to null.
        if (!parameters.has(ACTION_KEY)) return

        field.field?.action = parameters.optJSONObject(ACTION_KEY)?.let {

            ScreenParser.parseAction(it)
        }
    }

}
