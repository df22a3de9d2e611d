/*
 * All four public setters end in one setUp routine. The day and AM/PM setters show the labels in
 * place of the raw choices only when both arrays have the same length. setUp resets the picker's
 * range to the list, turns off wrapping and typing, positions the wheel, recolours the divider and
 * registers the callback, then returns the same picker.
 */
package com.gardafen.members.sdk.views.form.text.utils

import android.graphics.drawable.ColorDrawable
import android.widget.NumberPicker
import androidx.annotation.ColorInt
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.views.ObservableNumberPicker

/**
 * Sets up the day, hour, minute and AM/PM wheels of the date picker dialog: each shows its
 * choices (or their labels), starts at the selected index (the first when out of range) and calls
 * back once a new value has settled.
 */
object DateTimeSpinnerUtils {

    /**
     * For example, three choices with three labels show the labels, while three choices with two
     * labels show the choices.
     */
    fun setUpDaySpinner(picker: ObservableNumberPicker, choices: Array<String>, labels: Array<String>, selectedIndex: Int,
                        @ColorInt dividerColor: Int, onSelected: () -> Unit) =
        setUp(picker, labels.takeIf { it.size == choices.size } ?: choices, selectedIndex, dividerColor, onSelected)

    fun setUpHourSpinner(picker: ObservableNumberPicker, choices: Array<String>, selectedIndex: Int,
                         @ColorInt dividerColor: Int, onSelected: () -> Unit) =
        setUp(picker, choices, selectedIndex, dividerColor, onSelected)

    fun setUpMinuteSpinner(picker: ObservableNumberPicker, choices: Array<String>, selectedIndex: Int,
                           @ColorInt dividerColor: Int, onSelected: () -> Unit) =
        setUp(picker, choices, selectedIndex, dividerColor, onSelected)

    fun setUpAmPmSpinner(picker: ObservableNumberPicker, choices: Array<String>, labels: Array<String>, selectedIndex: Int,
                         @ColorInt dividerColor: Int, onSelected: () -> Unit) =
        setUp(picker, labels.takeIf { it.size == choices.size } ?: choices, selectedIndex, dividerColor, onSelected)

    private fun setUp(picker: ObservableNumberPicker, values: Array<String>, selectedIndex: Int,
                      @ColorInt dividerColor: Int, onSelected: () -> Unit): ObservableNumberPicker {
        // The displayed values are cleared first, since NumberPicker checks them against the range.
        picker.displayedValues = null
        picker.minValue = 0
        // The range is 0 to size − 1, so each value index maps directly to one displayed string.
        picker.maxValue = values.size - 1
        picker.displayedValues = values
        picker.wrapSelectorWheel = false
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so a
        // value can only be scrolled to, not typed.
        picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        // An out-of-range index starts the wheel at index 0. For example, index 5 in a list of 3
        // starts at 0.
        picker.setPosition(if (selectedIndex in values.indices) selectedIndex else 0)
        setDividerColor(picker, dividerColor)
        // The listener's arguments are dropped, because onSelected takes none.
        picker.setOnNumberPickerActionListener { onSelected() }
        return picker
    }

    /**
     * NumberPicker has no public setter for its divider, so the private drawable is replaced.
     */
    private fun setDividerColor(picker: NumberPicker, @ColorInt color: Int) {
        try {
            // The field is looked up on NumberPicker itself, because getDeclaredField sees only
            // fields declared by that exact class and not by subclasses.
            val divider = NumberPicker::class.java.getDeclaredField("mSelectionDivider")
            divider.isAccessible = true
            divider.set(picker, ColorDrawable(color))
        } catch (e: Exception) {
            Logger.TDLogE(this, e.message)
        }
    }
}
