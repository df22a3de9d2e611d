/*
 * Backs a View property with a stored value and an optional onSet callback, which runs once with
 * the initial value at construction and again on every assignment.
 */
package com.gardafen.members.sdk.utils.view

import android.view.View
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class ViewPropertyDelegate<V: Any?>(
    value: V,
    private val onSet: ((V) -> Unit)? = null
) : ReadWriteProperty<View, V> {
    private var value: V = value
        set(value) {
            field = value
            onSet?.invoke(value)
        }

    init {
        onSet?.invoke(value)
    }

    override fun getValue(thisRef: View, property: KProperty<*>): V = value

    /**
     * After the value is stored, the owning View is invalidated so that it redraws.
     */
    override fun setValue(thisRef: View, property: KProperty<*>, value: V) {
        this.value = value
        thisRef.invalidate()
    }

}
