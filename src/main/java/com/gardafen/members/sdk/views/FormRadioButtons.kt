/*
 * Radio-button form of the checkbox container, in which at most one option is checked. The
 * selected option is not stored. Instead it is found by scanning field.options for the first
 * option whose view is a checked CheckBoxFieldButton. When a box is tapped, didSelectCheckbox
 * reports the choice through the controller and unchecks the others. It then runs the parent
 * handling and notifies the selection listener.
 */
package com.gardafen.members.sdk.views

import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.field.FieldActionEvent
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.extensions.FieldActionEventUtil

class FormRadioButtons(
    context: MainActivity,
    controller: IFieldControllerActions,
    field: Field
) : FormCheckboxContainer(context, field, controller) {
    var selectionChangeListener: RadioSelectionChangeListener? = null

    /**
     * Name of the checked option, or null when nothing is checked.
     */
    val selectedFieldName: String? get() {
        val selectedFieldOption = getSelectedFieldOption()
        return selectedFieldOption?.name
    }

    override fun getCheckboxMode(): CheckBoxFieldButton.Mode {
        return CheckBoxFieldButton.Mode.MODE_RADIOBUTTON
    }

    override fun getFieldValue(): String? {
        val selectedFieldOption = getSelectedFieldOption()
        return if (selectedFieldOption != null) selectedFieldOption.value else null
    }

    /**
     * Valid only when an option is checked and that option has a non-null value.
     */
    override fun isValid(): Boolean {
        return getFieldValue() != null
    }

    /**
     * The tapped box sends an "onItemSelect" event carrying its option name and the field's
     * current states. Every other checked box is cleared. Options whose view is not a
     * CheckBoxFieldButton are skipped.
     */
    override fun didSelectCheckbox(checkbox: CheckBoxFieldButton?) {
        for (fieldOption in field.options) {
            val view: View? = fieldOption.view
            if (view is CheckBoxFieldButton) {
                val checkBoxFieldButton = view
                if (checkBoxFieldButton == checkbox) {
                    controller.handleActionEvent(
                        FieldActionEvent("onItemSelect", fieldOption.name),
                        FieldActionEventUtil.getActionEventStates(field)
                    )
                } else if (checkBoxFieldButton.isChecked) {
                    checkBoxFieldButton.isChecked = false
                }
            }
        }
        super.didSelectCheckbox(checkbox)
        // The listener runs after the others are cleared and the parent has handled the tap, so
        // selectedFieldName is read after that pass.
        if (selectionChangeListener != null) {
            selectionChangeListener!!.onSelectionChanged()
        }
    }

    /**
     * Scans in options order and returns the first checked option, or null.
     */
    private fun getSelectedFieldOption(): FieldOption? {
        for (fieldOption in field.options) {
            val view: View? = fieldOption.view
            if ((view is CheckBoxFieldButton) && view.isChecked) {
                return fieldOption
            }
        }
        return null
    }

    companion object {
        var TYPE: String = "formRadioButtons"

        fun create(
            context: MainActivity,
            root: ViewGroup,
            field: Field,
            position: Int,
            controllerActions: IFieldControllerActions
        ): Boolean {
            val formRadioButtons = FormRadioButtons(context, controllerActions, field)
            UIFactory.Helpers.addToRootView(formRadioButtons, root, position)
            // Field layout params are applied only when the parent is a ConstraintLayout.
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }
}
