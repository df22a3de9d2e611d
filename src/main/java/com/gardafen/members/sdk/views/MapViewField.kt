/*
 * Form field that shows a Google Maps MapView filling its parent and holds no editable value. It
 * ignores setFieldValue and reports the field's text, or null when that text is empty, as its
 * value. The companion create adds the view only when Google Maps and a geo API key are both
 * available, and returns false otherwise. The init block registers the view on its field.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.gms.maps.MapView
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.Misc

@SuppressLint("ViewConstructor")
class MapViewField(context: Context, private val field: Field) : MapView(context), FieldValueHandler {

    override fun getFieldValue(): Any? {
        // Empty text becomes null, so "" and missing text report the same value.
        return field.text?.let { if (it.isNotEmpty()) it else null }
    }

    override fun setFieldValue(value: Any) {
        // The value is ignored
    }

    override fun getField(): Field {
        return field
    }

    // Map has no bottom margin
    override fun getBottomMargin(): Int {
        return 0
    }

    override fun conditionalFieldAction() {
    }

    override fun onConfigurationChanged() {
    }

    init {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        field.view = this
    }

    companion object {
        const val TYPE = "mapViewField"

        @JvmStatic
        fun create(context: Context, root: ViewGroup, field: Field, index: Int): Boolean {

            // Google Maps or the geo API key is not available
            if (!Misc.doesHaveGoogleMaps() || !Misc.doesHaveGeoApiKey(context)) {
                // False means no MapViewField is created or added for this field.
                return false
            }

            val mapView = MapViewField(context, field)
            UIFactory.Helpers.addToRootView(mapView, root, index)
            UIFactory.Helpers.applyFieldLayoutParams(context, field)
            return true
        }
    }
}
