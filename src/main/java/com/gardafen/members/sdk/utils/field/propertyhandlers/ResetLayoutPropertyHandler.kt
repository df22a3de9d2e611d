/*
 * Re-applies the layout already stored on a field to its view. This happens only when the view is
 * both a FieldValueHandler and ILayoutAware; any other view is left unchanged.
 */
package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler
import com.gardafen.members.sdk.utils.layout.ILayoutAware
import org.json.JSONObject

class ResetLayoutPropertyHandler: IPropertyDefaultHandler {

    override val type: FieldProperty.Type
        get() = FieldProperty.Type.RESET_LAYOUT

    override fun handle(
        view: View,
        newValue: String?,
        dictionary: JSONObject?
    )
    {
        when
        {
            view is FieldValueHandler && view is ILayoutAware ->
            {
                // Nothing is applied when field.layout is null, and the newValue and dictionary
                // arguments are never read.
                view.field.layout?.also {
                    (view as ILayoutAware).applyLayout(it)
                }
            }
            else -> {
                return
            }
        }

    }
}
