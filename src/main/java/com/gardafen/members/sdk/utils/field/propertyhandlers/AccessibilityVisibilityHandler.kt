package com.gardafen.members.sdk.utils.field.propertyhandlers

import android.view.View
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.extensions.AccessibilityUtils
import com.gardafen.members.sdk.utils.field.IPropertyDefaultHandler
import org.json.JSONObject

/**
 * This class handles the 'OnUpdateAccessibilityVisibility' action for a field.
 *
 * It is responsible for updating the accessibility visibility of a field ("visible" restores the
 * accessibility mode, "hide" hides the descendants from accessibility).
 *
 * The expected format for the action is as follows:
 *
 * ```
 * action: {
 *     type: OnUpdateAccessibilityVisibility,
 *     param: hide
 *     fields: (...),
 *     mutations:
 *       (...)
 * }
 * ```
 */
class AccessibilityVisibilityHandler : IPropertyDefaultHandler {

    override val type = FieldProperty.Type.ACCESSIBILITY_VISIBILITY

    /**
     * Matching is exact and case-sensitive, so "Hide" or "VISIBLE" falls to the warning branch. A
     * null param also lands there and only logs; the view is left unchanged.
     */
    override fun handle(view: View, newValue: String?, dictionary: JSONObject?) {
        when (newValue) {
            "visible" -> AccessibilityUtils.restoreAccessibilityMode(view)

            "hide" -> AccessibilityUtils.hideDescendantsFromAccessibility(view)

            else -> Logger.TDLogW(this, "Unknown accessibility visibility param: $newValue")
        }
    }

}
