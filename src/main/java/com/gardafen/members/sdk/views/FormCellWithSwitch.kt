package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.ui.UIFactory.Helpers
import com.gardafen.members.sdk.utils.accessibility.formcell.FormCellWithSwitchAccessibilityDelegate
import com.gardafen.members.sdk.utils.extensions.setTypography
import com.gardafen.ui.NumberUtils

@SuppressLint("ViewConstructor")
class FormCellWithSwitch(mainAct: MainActivity, field: Field) : FormCellBase(mainAct, field) {

    private var onCheckedChangeListener: TDSwitch.OnCheckedChangeListener? = null

    private val tdSwitch = TDSwitch(mainAct).also { tdSwitch ->

        setLayoutParams()
        // The title colour is fixed and not read from the field.
        addTitleLabel(0xFF565757.toInt())
        val fieldTitle = field.title
        if (fieldTitle.isNotEmpty()) {
            titleLabel.text = field.title
            this.setLabelFor(titleLabel.id)
        }

        tdSwitch.id = R.id.cell_check_switch
        // Focus is disabled on the switch and the label so the cell
        // is read as a single item
        tdSwitch.isFocusable = false
        titleLabel.isFocusable = false
        // Under automated tests the switch stays focusable by accessibility and the cell click is
        // not forwarded, so tests can reach the switch directly.
        if (!ApiInstance.isAutomatedTesting) {
            // Hide the switch from accessibility services,
            // except when running automated tests
            tdSwitch.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            this.setLabelFor(tdSwitch.id)

            // delegate clicks on the cell to the switch
            this.setOnClickListener {
                tdSwitch.performClick()
            }
        }
        tdSwitch.setOnCheckedChangeListener(object : TDSwitch.OnCheckedChangeListener {

            override fun onCheckedChanged(view: TDSwitch, selected: Boolean) {
                // The stored text is the value of the option named "Y" or "N" (the name itself when
                // no such option exists), and every option's selected flag is set to the same state.
                val switchName = if (selected) "Y" else "N"
                val fieldValue = field.options.firstOrNull { it.name == switchName }?.value ?: switchName
                field.options.forEach {
                    it.selected = selected
                }
                field.text = fieldValue

                // The external listener is called after the field is updated, so it sees the new
                // text.
                onCheckedChangeListener?.onCheckedChanged(view, selected)
            }
        })
        // Initial state is checked only when an option named "Y" has a value equal to the field
        // text; no match leaves the switch off.
        tdSwitch.isChecked = field.options
            .any { it.value == field.text && it.name == "Y" }

        (titleLabel.layoutParams as RelativeLayout.LayoutParams).also {
            // The title stops left of the switch so a long title wraps rather than running under
            // it.
            it.addRule(LEFT_OF, tdSwitch.id)
            it.addRule(ALIGN_PARENT_LEFT)
        }
        RelativeLayout.LayoutParams(-2, -2)
            .also {
                it.addRule(ALIGN_PARENT_RIGHT)
                it.addRule(CENTER_VERTICAL)
                it.marginEnd = NumberUtils.dpToPx(8)
            }
            .also { layoutParam ->
                tdSwitch.layoutParams = layoutParam
            }

        addView(tdSwitch)
        addTopBorder()
        addBottomBorder()

        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setAccessibilityDelegate(
            this,
            FormCellWithSwitchAccessibilityDelegate(this, field, titleLabel, tdSwitch)
        )
    }

    override fun setTextSize() {
        titleLabel.setTypography(Typography.Input.STRONG)
    }

    override fun getFieldValue(): String {
        val switchValue = if (tdSwitch.isChecked) "Y" else "N"

        // Returns the value of the option named after the switch state, or an empty string when no
        // such option exists.
        return field.options.firstOrNull { it.name == switchValue }?.value ?: ""
    }

    override fun setFieldValue(value: Any?) {
        // A value matching no option changes nothing: the switch, the option flags and the field
        // text keep their state.
        field.options.firstOrNull {
            it.value == value
        }?.let { option ->
            val isChecked = option.name == "Y"
            tdSwitch.isChecked = isChecked
            option.selected = isChecked
            // Setting isChecked may also fire the switch listener, which rewrites the text and
            // flags; this line leaves the text as the option value.
            field.text = option.value
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        tdSwitch.isEnabled = enabled
    }

    /**
     * Set the checked status of the switch.
     *
     * @param checked whether the switch is checked
     */
    fun setChecked(checked: Boolean) {
        // This goes through the switch, so the field text and the external listener are updated
        // through the switch's change handler.
        tdSwitch.isChecked = checked
    }

    /**
     * Return whether the switch is checked or not
     *
     * @return The checked status
     */
    fun isChecked(): Boolean {
        return tdSwitch.isChecked
    }

    /**
     * Register a callback to be invoked when the checked state of this button
     * changes.
     *
     * @param listener the callback to call on checked state change
     */
    fun setOnCheckedChangeListener(listener: TDSwitch.OnCheckedChangeListener?) {
        onCheckedChangeListener = listener
    }

    /**
     * Get the listener for checked state change
     *
     * @return the listener set to this button
     */
    fun getCheckedChangeListener(): TDSwitch.OnCheckedChangeListener? {
        return onCheckedChangeListener
    }

    override fun conditionalFieldAction() {
        // No conditional field action for this cell
    }

    companion object {
        var TYPE = "cellWithSwitch"

        /**
         * Create a custom view cell with switch that can be added to a root layout
         *
         * @param context the available [MainActivity]
         * @param root the root view that will hold the new cell
         * @param field the field that the cell will be visible from
         * @param insertAfterIndex the position at which the field will be added
         * @return **true** once the cell was added to the root layout
         */
        fun create(
            context: MainActivity,
            root: ViewGroup,
            field: Field,
            insertAfterIndex: Int
        ): Boolean {
            val formCell = FormCellWithSwitch(context, field)
            Helpers.addToRootView(formCell, root, insertAfterIndex)
            // field layout params are only applied inside a ConstraintLayout
            if (root is ConstraintLayout) {
                Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }
}
