package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler
import org.json.JSONObject

/**
 * This class handles the 'OnFocusAccessibility' action for a field.
 *
 * It is responsible for focusing accessibility on an element. This should generally only be used as a follow on to some
 * other action creating something that accessibility needs to be made aware of.
 *
 * The expected format for the action is as follows:
 *
 * ```
 * action: {
 *     type: OnFocusAccessibility,
 *     fields: (...),
 *     mutations:
 *       (...)
 * }
 * ```
 */
class FocusAccessibilityHandler : IPropertyDefaultHandler {

    override val type: FieldProperty.Type
        get() = FieldProperty.Type.FOCUS_ACCESSIBILITY

    override fun handle(view: View, newValue: String?, dictionary: JSONObject?) {
        // The param and dictionary are ignored; the action carries no value and only moves
        // accessibility focus to this view.
        AccessibilityUtils.focusAccessibility(view)
    }
}
