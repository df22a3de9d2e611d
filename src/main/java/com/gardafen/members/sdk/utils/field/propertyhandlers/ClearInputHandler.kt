package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View
import android.widget.EditText
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler
import com.gardafen.members.sdk.views.PulseFullWidthSpinner
import org.json.JSONObject

/**
 * This class handles the 'OnUpdateClearInput' action for a field.
 *
 * It is responsible for updating a field to have the 'ClearInput' state. This state should cause a field to have all
 * user-entered values cleared.
 *
 * The expected format for the action is as follows:
 *
 * ```
 * action: {
 *     type: OnUpdateClearInput,
 *     param: true,
 *     fields: (...),
 *     mutations:
 *       (...)
 * }
 * ```
 *
 * @property type The type of FieldProperty this is handling.
 */
class ClearInputHandler : IPropertyDefaultHandler {

    override val type = FieldProperty.Type.CLEAR_INPUT

    override fun handle(view: View, newValue: String?, dictionary: JSONObject?) {

        // Only EditText and PulseFullWidthSpinner are cleared; any other view type is silently
        // ignored. The spinner is reset to position 0 rather than emptied, so the first entry
        // becomes the selection.
        when(view){
            is EditText -> view.setText("")
            is PulseFullWidthSpinner -> view.setSelection(0)
        }

    }

}
