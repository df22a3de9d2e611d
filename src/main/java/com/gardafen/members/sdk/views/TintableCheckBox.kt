/*
 * Tints a check box's button through a two-state colour list: one colour for the checked state and
 * one for every other state. Each constructor fixes the active and border colours and then calls
 * applyTint. Setting isErrorStatus calls applyTint again, which puts the error stroke colour in
 * both states until the flag is cleared.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.widget.CompoundButtonCompat
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.utils.PulseComponentStyle
import com.gardafen.members.sdk.utils.colormanager.ColorManager

/**
 * A check box tinted with the active colour when checked, the border colour when not, and the
 * error colour while [isErrorStatus] is set.
 */
open class TintableCheckBox : AppCompatCheckBox {
    private val activeColor: Int
    private val borderColor: Int

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        activeColor = ColorManager.DEFAULT_COLOR_VALUE
        borderColor = PulseComponentStyle.createDefault().defaultStrokeColor
        applyTint()
    }

    constructor(context: Context, colorManager: ColorManager, layout: Layout?) : super(context) {
        activeColor = colorManager.getColorByName(PaletteValues.ACTIVE)
        // A layout's own border colour takes precedence. The palette border colour is used only
        // when the layout is null or has no border colour.
        borderColor = layout?.borderColor ?: colorManager.getColorByName(PaletteValues.BORDER)
        applyTint()
    }

    var isErrorStatus = false
        set(value) {
            field = value
            applyTint()
        }

    private fun applyTint() {
        val errorColor = PulseComponentStyle.createDefault().errorStrokeColor
        // The empty state set matches every state, so it must come after state_checked or the
        // checked colour would never apply. For example, an unchecked box with isErrorStatus false
        // takes borderColor.
        CompoundButtonCompat.setButtonTintList(
            this, ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(if (isErrorStatus) errorColor else activeColor, if (isErrorStatus) errorColor else borderColor)
            )
        )
    }
}
