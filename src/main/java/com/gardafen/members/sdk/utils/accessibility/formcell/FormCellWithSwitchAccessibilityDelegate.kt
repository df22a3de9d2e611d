/*
 * Presents a form cell holding a TDSwitch as a switch: the node class is Button, the role name is
 * "switch", and the state text is read from the switch's isChecked each time it is requested.
 */
package com.gardafen.members.sdk.utils.accessibility.formcell

import android.annotation.SuppressLint
import android.widget.Button
import android.widget.TextView

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.FormCellWithSwitch
import com.gardafen.members.sdk.views.TDSwitch

import kotlin.reflect.KClass

/**
 * FormCellWithSwitch accessibility delegate
 */
@SuppressLint("UseSwitchCompatOrMaterialCode")
class FormCellWithSwitchAccessibilityDelegate constructor(
    view: FormCellWithSwitch,
    field: Field?,
    label: TextView,
    private val tdSwitch: TDSwitch
)
    : FormCellBaseAccessibilityDelegate<FormCellWithSwitch>(view, field, label) {

    override val clazz: KClass<*>
        get() = Button::class

    override fun getLocalizedRoleName(): String? {
        return localized("switch")
    }

    /**
     * Checked maps to "selected" and unchecked to "not selected", the same wording as the checkbox
     * cell.
     */
    override fun getLocalizedDescription(): String? {
        return tdSwitch
                .takeIf { it.isChecked }
                ?.let { localized("selected") }
            ?: localized("not selected")
    }

}
