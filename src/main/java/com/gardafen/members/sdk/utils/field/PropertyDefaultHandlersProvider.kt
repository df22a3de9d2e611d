/*
 * Maps a property to its default handler by comparing the property's type with each handler's
 * type. The Factory builds the standard provider from fourteen handler instances. Because the
 * class is internal, callers only receive the IPropertyDefaultHandlersProvider interface.
 */
package com.gardafen.members.sdk.utils.field

import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.utils.field.propertyhandlers.AccessibilityVisibilityHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.ClearInputHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.EnabledPropertyHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.ErrorStatusPropertyHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.FocusAccessibilityHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.ResetActionEventStatePropertyHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.ResetLayoutPropertyHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.TextColorPropertyHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.TextPropertyHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.UpdateAccessibilityHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.UpdateActionEventStatePropertyHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.UpdateActionPropertyHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.UpdateLayoutPropertyHandler
import com.gardafen.members.sdk.utils.field.propertyhandlers.VisibilityPropertyHandler

internal class PropertyDefaultHandlersProvider(
    private val handlers: List<IPropertyDefaultHandler>,
    ) : IPropertyDefaultHandlersProvider {
    companion object Factory {
        /**
         * Each call creates fresh handler instances. List order matters only when two handlers
         * report the same type, because the lookup takes the first match.
         */
        fun create(): IPropertyDefaultHandlersProvider = PropertyDefaultHandlersProvider(
            handlers = listOf(
                EnabledPropertyHandler(),
                VisibilityPropertyHandler(),
                TextPropertyHandler(),
                TextColorPropertyHandler(),
                AccessibilityVisibilityHandler(),
                FocusAccessibilityHandler(),
                ErrorStatusPropertyHandler(),
                UpdateAccessibilityHandler(),
                UpdateActionPropertyHandler(),
                UpdateActionEventStatePropertyHandler(),
                ResetActionEventStatePropertyHandler(),
                UpdateLayoutPropertyHandler(),
                ResetLayoutPropertyHandler(),
                ClearInputHandler(),
            )
        )
    }

    override fun getHandler(property: FieldProperty): IPropertyDefaultHandler? {
        // Linear scan in list order: the first handler with an equal type wins. Null is returned
        // when none matches, and FieldStateHandler then logs a warning and skips the property.
        return handlers.firstOrNull { property.type == it.type }
    }
}
