/*
 * Presents a form cell with a check control as a checkbox: the node class is CheckBox, the role is
 * "checkbox", and the state is read from the check view each time a description is requested.
 */
package com.gardafen.members.sdk.utils.accessibility.formcell

import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.FormCellWithCheck

import kotlin.reflect.KClass

/**
 * FormCellWithCheck accessibility delegate
 */
open class FormCellWithCheckAccessibilityDelegate constructor(
    view: FormCellWithCheck,
    field: Field?,
    label: TextView,
    private val checkButton: View
)
    : FormCellBaseAccessibilityDelegate<FormCellWithCheck>(view, field, label) {

    override val clazz: KClass<*>
        get() = CheckBox::class

    override fun getLocalizedRoleName(): String? {
        return localized("checkbox")
    }

    override fun getLocalizedDescription(): String? {
        // Reads isSelected rather than a checked state, so checkButton can be any View.
        return checkButton
                .takeIf { it.isSelected }
                ?.let { localized("selected") }
            ?: localized("not selected")
    }

}
