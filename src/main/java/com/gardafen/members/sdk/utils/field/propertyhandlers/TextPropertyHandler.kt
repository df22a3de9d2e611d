package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View
import android.widget.TextView
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler
import org.json.JSONObject

/**
 * This class handles the 'OnUpdateText' action for a field.
 *
 * It is responsible for updating a field to have the correct text.
 *
 * The expected format for the action is as follows:
 *
 * ```
 * action: {
 *     type: OnUpdateText,
 *     param: "Something Fantastic!",
 *     fields: (...),
 *     mutations:
 *       (...)
 * }
 * ```
 */
class TextPropertyHandler : IPropertyDefaultHandler {

    override val type: FieldProperty.Type
        get() = FieldProperty.Type.TEXT

    override fun handle(view: View, newValue: String?, dictionary: JSONObject?) {
        // A null param reaches setText, which clears the view rather than skipping the update.
        when (view) {
            is TextView -> view.setText(newValue)
            else -> return
        }
    }

}
