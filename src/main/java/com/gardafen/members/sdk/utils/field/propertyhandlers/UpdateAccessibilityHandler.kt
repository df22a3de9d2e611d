package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler
import org.json.JSONObject

/**
 * This class handles the 'OnUpdateAccessibility' action for a field.
 *
 * It is responsible for updating the accessibility label of a field.
 *
 * The expected format for the action is as follows:
 *
 * ```
 * action: {
 *     type: OnUpdateAccessibility,
 *     param: {
 *         label: "Something awesome!"
 *     },
 *     fields: (...),
 *     mutations:
 *       (...)
 * }
 * ```
 *
 * @property type The type of FieldProperty this is handling.
 */
class UpdateAccessibilityHandler : IPropertyDefaultHandler {

    override val type = FieldProperty.Type.UPDATE_ACCESSIBILITY

    override fun handle(view: View, newValue: String?, dictionary: JSONObject?) {
        // Both a field-backed view and a parameter dictionary are required; either missing leaves
        // the label unchanged.
        val field = view as? FieldValueHandler ?: return
        val parameters = dictionary ?: return

        // optString returns an empty string when "label" is absent, so a dictionary without it
        // clears the label instead of keeping the old one.
        field.field.accessibilityLabel = parameters.optString("label")
    }

}
