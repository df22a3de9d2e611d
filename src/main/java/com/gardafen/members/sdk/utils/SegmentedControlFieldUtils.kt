/*
 * Builds text colors and a background for segments of a segmented control: a thin bottom bar when
 * selected, a rounded fill when focused, and both stacked when both states hold.
 */
package com.gardafen.members.sdk.utils

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity

import androidx.annotation.ColorInt

import com.gardafen.ui.NumberUtils

/**
 * ColorStateList takes the first matching spec, so selected beats focused and the empty last spec
 * catches every other state; colors pair with states by index.
 */
fun createControlSegmentTextColorStateList(): ColorStateList {
    val states = arrayOf(
        intArrayOf(android.R.attr.state_selected),
        intArrayOf(android.R.attr.state_focused),
        intArrayOf()
    )
    val colors = intArrayOf(-15197927, -16752388, -11118761)
    return ColorStateList(states, colors)
}

fun createControlSegmentBackgroundDrawable(@ColorInt selectedColor: Int, @ColorInt focusedColor: Int): Drawable {
    val selectedDrawable = createSelectedDrawable(selectedColor)
    val focusedDrawable = createFocusedDrawable(focusedColor)
    // LayerDrawable draws in array order, so the focused fill goes underneath and the selected bar
    // on top.
    val layerDrawable = LayerDrawable(arrayOf(focusedDrawable, selectedDrawable))
    return StateListDrawable().apply {
        // This combined entry must come first, since the selected-only entry would also match and
        // hide the focus fill; no entry matches an unselected, unfocused segment, so it draws no
        // background.
        addState(intArrayOf(android.R.attr.state_selected, android.R.attr.state_focused), layerDrawable)
        addState(intArrayOf(android.R.attr.state_selected), selectedDrawable)
        addState(intArrayOf(android.R.attr.state_focused), focusedDrawable)
    }
}

private fun createSelectedDrawable(@ColorInt color: Int): Drawable {
    val colorDrawable = GradientDrawable().apply {
        setColor(color)
    }
    return LayerDrawable(arrayOf<Drawable>(colorDrawable)).apply {
        // Layer 0 gets a 4 dp height pinned to the bottom, so the color fills a strip along the
        // lower edge instead of the whole bounds.
        setLayerHeight(0, NumberUtils.dpToPx(4))
        setLayerGravity(0, Gravity.BOTTOM)
    }
}

private fun createFocusedDrawable(@ColorInt color: Int): Drawable {
    return GradientDrawable().apply {
        setColor(color)
        cornerRadius = NumberUtils.dpToPx(4f)
    }
}
