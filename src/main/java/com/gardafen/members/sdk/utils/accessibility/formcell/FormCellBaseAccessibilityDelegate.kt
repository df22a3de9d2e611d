/*
 * Supplies the shared accessibility behaviour for form cells: the node's class name comes from
 * each subclass's clazz, the title from the field's accessibility label or else the label view's
 * text, and every cell gets the same double-tap action hint. Subclasses add role names and state
 * descriptions on top of these hooks.
 */
package com.gardafen.members.sdk.utils.accessibility.formcell

import android.view.View
import android.widget.TextView

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.views.FormCellBase

import kotlin.reflect.KClass

/**
 * Base form cell accessibility delegate
 */
abstract class FormCellBaseAccessibilityDelegate<V : FormCellBase>
    constructor(
        view: V,
        private val field: Field?,
        private val label: TextView
    )
    : BaseAccessibilityDelegate<V>(
        view,
        defaultStringResource(),
        {
            ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting
        }
    ) {

    override fun notifyInitializeAccessibilityNodeInfoListeners(host: View, info: AccessibilityNodeInfoCompat) {
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)
        // Set after the base listeners run, so this class name is the one left on the node.
        info.className = clazz.qualifiedName
    }

    protected abstract val clazz: KClass<*>

    // A null or blank accessibilityLabel falls back to the label's text, so a label of "  " is
    // never read out.
    override fun getTitlePrefix(): String? {
        return field
            ?.takeIf { it.accessibilityLabel.isNullOrBlank() == false }
            ?.accessibilityLabel
            ?: label.text?.toString()
    }

    override fun getLocalizedRoleActionDescription(): String? {
        return localized("Double tap to activate.")
    }

}
