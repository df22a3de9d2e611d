/*
 * Default applier for one property type, given the view plus the property's value and data.
 */
package com.gardafen.members.sdk.utils.field

import android.view.View
import com.gardafen.members.sdk.data.field.FieldProperty
import org.json.JSONObject

interface IPropertyDefaultHandler {

    val type: FieldProperty.Type

    fun handle(view: View, value: String?, data: JSONObject?)

}
