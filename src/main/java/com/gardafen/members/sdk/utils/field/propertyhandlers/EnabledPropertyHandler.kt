package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler
import org.json.JSONObject

/**
 * This class handles the 'OnUpdateEnabled' action for a field.
 *
 * It is responsible for updating a field to be either enabled or disabled. If a field is disabled, the user should not
 * be able to interact with it.
 *
 * The expected format for the action is as follows:
 *
 * ```
 * action: {
 *     type: OnUpdateEnabled,
 *     param: false,
 *     fields: (...),
 *     mutations:
 *       (...)
 * }
 * ```
 */
class EnabledPropertyHandler : IPropertyDefaultHandler {

    override val type: FieldProperty.Type
        get() = FieldProperty.Type.IS_ENABLED

    override fun handle(
        view: View,
        newValue: String?,
        dictionary: JSONObject?
    ) {

        // String.toBoolean is true only for "true" ignoring case; null, "yes", "1" or any other
        // text disables the view.
        view.isEnabled = newValue.toBoolean()
    }
}
