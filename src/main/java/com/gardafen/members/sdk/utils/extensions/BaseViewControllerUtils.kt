/*
 * Applies the screen actions that add or remove a field at runtime, using the controller and the
 * action's JSON data. createField parses the new field against the screen's fields and records it
 * in screenData. It then builds the field's view after a named field, or in the items container.
 */
package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import org.json.JSONObject

/**
 * The "createField" and "deleteField" actions of a screen.
 */
object BaseViewControllerUtils {

    /**
     * Adds the field described by the action data's "field" to the screen, after the field named by
     * "after", or at the end when there is no such field.
     */
    @JvmStatic
    fun createField(controller: BaseViewController, data: JSONObject?) {
        // Null data or a missing field object ends the action with no change.
        val fieldJson = data?.optJSONObject("field") ?: return
        val screen = controller.screenData
        val field = fieldJson.parseField(screen.fields, false, screen)
        // This lookup runs before the new field joins screen.fields.
        val after = Field.getFieldByName(screen.fields, data.optString("after", null))
        screen.fields.add(field)
        if (after != null) {
            controller.insertField(field, after)
        } else {
            controller.createViewForField(controller.screenItemsContainer, null, field)
        }
    }

    /** Removes the field named by the action data's "field_name" from the screen. */
    @JvmStatic
    fun deleteField(controller: BaseViewController, data: JSONObject?) {
        // A missing field_name removes nothing.
        data?.optString("field_name", null)?.let(controller::removeField)
    }
}
