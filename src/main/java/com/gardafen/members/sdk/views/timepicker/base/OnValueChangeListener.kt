/*
 * Callback contract receiving the wheel together with its previous and new value as text.
 */
package com.gardafen.members.sdk.views.timepicker.base

interface OnValueChangeListener {

    fun onValueChange(view: BaseWheel, oldValue: String, newValue: String)

}
