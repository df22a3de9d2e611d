/*
 * Extends the checkbox cell delegate only to add a swipe-right hint after the inherited double-tap
 * action text.
 */
package com.gardafen.members.sdk.utils.accessibility.formcell

import android.view.View
import android.widget.TextView

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.FormCellWithCheckMultiple

/**
 * FormCellWithCheckMultiple accessibility delegate
 */
class FormCellWithCheckMultipleAccessibilityDelegate(
    view: FormCellWithCheckMultiple,
    field: Field?,
    label: TextView,
    checkButton: View
)
    : FormCellWithCheckAccessibilityDelegate(view, field, label, checkButton) {

    override fun getLocalizedRoleActionDescription(): String {
       // The two hints are joined with one space, giving "<inherited hint> Swipe right for
       // details.".
       return "${super.getLocalizedRoleActionDescription()} " +
               localized("Swipe right for details.")
    }

}
