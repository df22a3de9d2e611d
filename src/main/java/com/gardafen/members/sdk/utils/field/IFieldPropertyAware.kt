/*
 * Lets a view apply a property itself, returning false to ask for default handling.
 */
package com.gardafen.members.sdk.utils.field

import com.gardafen.members.sdk.data.field.FieldProperty

interface IFieldPropertyAware {
    fun applyProperty(property: FieldProperty): Boolean
}
