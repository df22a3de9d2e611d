/*
 * Single-method callback, usable as a lambda, for a changed radio selection.
 */
package com.gardafen.members.sdk.views

/**
 * Told when the selected option of a radio group changes.
 */
fun interface RadioSelectionChangeListener {
    fun onSelectionChanged()
}
