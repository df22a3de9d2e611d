/*
 * Builds a StateListDrawable that switches a field's fill and border among six looks, keyed by
 * custom pulse_state attributes. createPulseComponentStyle reads a PulseComponentStyle, makes one
 * GradientDrawable per state through createGradientDrawableStyle and registers them. Callers then
 * switch looks by assigning state, which hands the matching array to setState; reading state
 * compares the current array against each enum entry.
 */
package com.gardafen.members.sdk.utils

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable

import androidx.annotation.ColorInt
import androidx.compose.runtime.internal.StabilityInferred

import com.gardafen.members.sdk.R

import java.util.Arrays

@StabilityInferred(parameters = 0)
class PulseStateListDrawable : StateListDrawable() {
    /**
     * Each entry carries the exact array it is registered and set with; DEFAULT's empty array
     * matches any state in a StateListDrawable, which makes it the catch-all.
     */
    enum class DrawableStates(val value: IntArray) {
        DEFAULT(intArrayOf()),
        FOCUSED(intArrayOf(R.attr.pulse_state_focused)),
        DISABLED(intArrayOf(R.attr.pulse_state_disabled)),
        WARNING(intArrayOf(R.attr.pulse_state_warning)),
        ERROR(intArrayOf(R.attr.pulse_state_error)),
        LOCKED(intArrayOf(R.attr.pulse_state_locked));

        companion object {
            /**
             * Arrays.equals needs the same items in the same order, so an array holding two pulse
             * attributes, or any attribute not listed here, matches no entry and yields DEFAULT.
             */
            fun getValueBy(value: IntArray) =
                values().find { Arrays.equals(it.value, value) } ?: DEFAULT
        }
    }

    var state: DrawableStates
        get() = DrawableStates.getValueBy(getState())
        set(value) {
            // Each branch passes the chosen entry's own array, so setting X and reading state back
            // gives X; the Boolean from setState, telling whether the look changed, is dropped.
            when (value) {
                DrawableStates.DEFAULT -> setState(DrawableStates.DEFAULT.value)
                DrawableStates.FOCUSED -> setState(DrawableStates.FOCUSED.value)
                DrawableStates.DISABLED -> setState(DrawableStates.DISABLED.value)
                DrawableStates.WARNING -> setState(DrawableStates.WARNING.value)
                DrawableStates.ERROR -> setState(DrawableStates.ERROR.value)
                DrawableStates.LOCKED -> setState(DrawableStates.LOCKED.value)
            }
        }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun createPulseComponentStyle(style: PulseComponentStyle = PulseComponentStyle.createDefault()): PulseStateListDrawable {
            return PulseStateListDrawable().apply {
                // All six drawables share thickness and radius and differ only in their two
                // colors.
                val defaultStateDrawable = createGradientDrawableStyle(
                    backgroundColor = style.defaultBackgroundColor,
                    strokeColor = style.defaultStrokeColor,
                    thickness = style.thickness,
                    cornerRadius = style.radius
                )
                val focusedStateDrawable = createGradientDrawableStyle(
                    backgroundColor = style.focusedBackgroundColor,
                    strokeColor = style.focusedStrokeColor,
                    thickness = style.thickness,
                    cornerRadius = style.radius
                )
                val warningStateDrawable = createGradientDrawableStyle(
                    backgroundColor = style.warningBackgroundColor,
                    strokeColor = style.warningStrokeColor,
                    thickness = style.thickness,
                    cornerRadius = style.radius
                )
                val errorStateDrawable = createGradientDrawableStyle(
                    backgroundColor = style.errorBackgroundColor,
                    strokeColor = style.errorStrokeColor,
                    thickness = style.thickness,
                    cornerRadius = style.radius
                )
                val lockedStateDrawable = createGradientDrawableStyle(
                    backgroundColor = style.lockedBackgroundColor,
                    strokeColor = style.lockedStrokeColor,
                    thickness = style.thickness,
                    cornerRadius = style.radius
                )
                val disabledStateDrawable = createGradientDrawableStyle(
                    backgroundColor = style.disabledBackgroundColor,
                    strokeColor = style.disabledStrokeColor,
                    thickness = style.thickness,
                    cornerRadius = style.radius
                )
                // order is important
                addState(DrawableStates.WARNING.value, warningStateDrawable)
                // StateListDrawable picks the first entry whose attributes are all present, so
                // DEFAULT, matching everything, must stay last or entries after it are never
                // chosen. The others hold one attribute each, so their order only settles ties
                // when setState gets several at once: with warning and error both present, warning
                // wins.
                addState(DrawableStates.ERROR.value, errorStateDrawable)
                addState(DrawableStates.LOCKED.value, lockedStateDrawable)
                addState(DrawableStates.FOCUSED.value, focusedStateDrawable)
                addState(DrawableStates.DISABLED.value, disabledStateDrawable)
                addState(DrawableStates.DEFAULT.value, defaultStateDrawable)
            }
        }

        private fun createGradientDrawableStyle(
            @ColorInt backgroundColor: Int,
            @ColorInt strokeColor: Int,
            thickness: Int,
            cornerRadius: Float
        ): GradientDrawable {
            return GradientDrawable().apply {
                setColor(backgroundColor)
                // A radius of zero or less leaves the corners square.
                if (cornerRadius > 0) {
                    setCornerRadius(cornerRadius)
                }
                setStroke(thickness, strokeColor)
            }
        }
    }
}
