package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler
import com.gardafen.members.sdk.utils.layout.ILayoutAware
import org.json.JSONObject

/**
 * This class handles the 'OnUpdateLayout' action for a field.
 *
 * It is responsible for updating a field's layout to a new layout.
 *
 * The expected format for the action is as follows:
 *
 * ```
 * action: {
 *     type: OnUpdateLayout,
 *     fields: (...),
 *     mutations:
 *       (...)
 * }
 * ```
 *
 * @property type The type of FieldProperty this is handling.
 */
class UpdateLayoutPropertyHandler : IPropertyDefaultHandler {

    override val type = FieldProperty.Type.UPDATE_LAYOUT
    
    override fun handle(
        view: View,
        newValue: String?,
        dictionary: JSONObject?
    ) {
        
        when(view) {
            is ILayoutAware -> {
                
                // Each return here exits handle, so a null dictionary or an unparsable layout
                // leaves the view's layout unchanged.
                val layout = dictionary?.let {
                    
                    ScreenParser.parseLayout(
                        it,
                        null,
                        null
                    ) ?: return
                    
                } ?: return
    
                // The true flag separates this update from ResetLayoutPropertyHandler, which
                // passes only the layout.
                view.applyLayout(layout, true)
            }
            else -> return
        }
            
    }
    
}
