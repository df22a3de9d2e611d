/*
 * Presents a form cell with a subtitle as a button whose title joins the label, the field's text
 * and the chosen option. A mutable flag can turn off the action hint.
 */
package com.gardafen.members.sdk.utils.accessibility.formcell

import android.annotation.SuppressLint
import android.widget.Button
import android.widget.TextView

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.FormCellWithSubtitle

import kotlin.reflect.KClass

/**
 * FormCellWithSubtitle accessibility delegate
 */
@SuppressLint("UseSwitchCompatOrMaterialCode")
class FormCellWithSubtitleAccessibilityDelegate constructor(
    view: FormCellWithSubtitle,
    private val field: Field?,
    label: TextView,
    var shouldAnnounceActionDescription: Boolean = true
)
    : FormCellBaseAccessibilityDelegate<FormCellWithSubtitle>(view, field, label) {

    /**
     * Set by the owner to the option to read out; when it is null, nothing follows the line break.
     */
    var currentOption: String? = null

    override val clazz: KClass<*>
        get() = Button::class

    override fun getLocalizedRoleActionDescription(): String? {
        return if (shouldAnnounceActionDescription)
            super.getLocalizedRoleActionDescription()
        else
            null
    }

    /**
     * The field's text is added only when accessibilityLabel is non-blank. For example, label
     * "Plan", text "Gold" and option "Monthly" give "Plan Gold\nMonthly".
     */
    override fun getTitlePrefix(): String {
        return StringBuilder()
            .append(super.getTitlePrefix())
            .append(' ')
            .append(
                field
                    ?.takeIf { it.accessibilityLabel.isNullOrBlank() == false }
                    ?.text
                    ?: ""
            )
            .append('\n')
            .append(currentOption ?: "")
            .toString()
    }

}
