/*
 * Exposes the spinner and arrow views of a drop-down form container together with its listeners.
 * Callers use them to close, select in and update the list. The container also has the progress
 * calls of ProgressFormContainer.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.widget.ImageView
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.views.DropDownSelectedListener
import com.gardafen.members.sdk.views.PulseFullWidthSpinner

/**
 * A form container whose value is picked from a drop-down list of the field's options.
 */
interface DropDownFormContainer : FormContainer, ProgressFormContainer {
    val dropDown: PulseFullWidthSpinner
    val downArrow: ImageView
    var spinnerEventListener: PulseFullWidthSpinner.OnSpinnerEventsListener?
    var dropDownSelectedListener: DropDownSelectedListener?

    fun closeDropDown()
    fun setDropdownSelection(selectedOption: Int)

    /**
     * Applies a changed field property (such as new options) to the list.
     */
    fun updateDropDown(property: FieldProperty)

    /**
     * Told when a container's value changes.
     */
    fun interface ItemChangedListener {
        fun onItemChanged()
    }
}
