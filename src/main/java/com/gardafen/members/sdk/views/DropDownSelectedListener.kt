/*
 * Single-method callback for a drop-down choice, usable as a Kotlin lambda.
 */
package com.gardafen.members.sdk.views

/**
 * Told the position of the item picked in a drop-down.
 */
fun interface DropDownSelectedListener {
    fun onItemSelected(position: Int)
}
