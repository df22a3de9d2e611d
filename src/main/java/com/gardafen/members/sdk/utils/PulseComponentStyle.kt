/*
 * Holds the look of a bordered field: one stroke thickness, one corner radius, and a background
 * and stroke color for each of six states (default, focused, warning, error, locked, disabled).
 * createDefault fills it with fixed values, and PulseStateListDrawable turns each color pair into
 * one GradientDrawable per state.
 */
package com.gardafen.members.sdk.utils

import androidx.annotation.ColorInt
import androidx.compose.runtime.internal.StabilityInferred

import com.gardafen.members.sdk.ui.Styling
import com.gardafen.ui.NumberUtils

@StabilityInferred(parameters = 0)
data class PulseComponentStyle(
    val thickness: Int,
    val radius: Float,
    @ColorInt val defaultBackgroundColor: Int,
    @ColorInt val defaultStrokeColor: Int,
    @ColorInt val focusedBackgroundColor: Int,
    @ColorInt val focusedStrokeColor: Int,
    @ColorInt val warningBackgroundColor: Int,
    @ColorInt val warningStrokeColor: Int,
    @ColorInt val errorBackgroundColor: Int,
    @ColorInt val errorStrokeColor: Int,
    @ColorInt val lockedBackgroundColor: Int,
    @ColorInt val lockedStrokeColor: Int,
    @ColorInt val disabledBackgroundColor: Int,
    @ColorInt val disabledStrokeColor: Int,
) {
    companion object {
        @JvmStatic
        fun createDefault(): PulseComponentStyle {
            return PulseComponentStyle(
                thickness = NumberUtils.dpToPx(1),
                radius = Styling.Dimen.INPUT_FIELD_BORDER_RADIUS,
                defaultBackgroundColor = -1,
                defaultStrokeColor = -7236717,
                focusedBackgroundColor = -1,
                focusedStrokeColor = -16752388,
                warningBackgroundColor = -1,
                warningStrokeColor = -5605883,
                errorBackgroundColor = -1,
                errorStrokeColor = -3591910,
                lockedBackgroundColor = -525831,
                lockedStrokeColor = -7236717,
                disabledBackgroundColor = -1709848,
                disabledStrokeColor = -7236717,
            )
        }
    }
}
