package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.content.Context
import android.view.View
import android.widget.TextView
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.form.text.label.FormTextLabel
import org.json.JSONObject

/**
 * This class handles the 'OnUpdateTextColor' action for a field.
 *
 * It is responsible for updating a field to have the text color specified.
 *
 * The expected format for the action is as follows:
 *
 * ```
 * action: {
 *     type: OnUpdateTextColor,
 *     param: "#FFFF0000"
 *     fields: (...),
 *     mutations:
 *       (...)
 * }
 * ```
 */
internal class TextColorPropertyHandler: IPropertyDefaultHandler {

    override val type = FieldProperty.Type.TEXT_COLOR

    override fun handle(
        view: View,
        newValue: String?,
        dictionary: JSONObject?
    ) {

        // A null or blank param returns before any lookup, so the current color stays in place.
        if ((newValue == null) || newValue.isBlank()){
            return
        }

        // Composite views are recolored through their inner label; other view types are ignored.
        val textView = when (view) {
            is TextView -> view
            is FormTextLabel -> view.label
            is CallToActionButton -> view.label
            else -> return
        }
        val colorString = newValue

        // Color parsing needs a Context to resolve the string, so it runs only after a target view
        // is found.
        val context: Context = view.context ?: return

        val color = ColorUtils.colorForColorString(context, colorString)

        textView.setTextColor(color)
    }
}
