package com.gardafen.graphics

import androidx.annotation.FloatRange
import androidx.core.graphics.ColorUtils

/**
 * Produce a highlight variant of [color].
 *
 * Works on [color]'s HSL lightness: above 0.5 it is scaled by [factor],
 * otherwise it is raised by a fixed increment (larger for darker colors).
 * @param color ARGB Int
 * @param factor [Float] between 0.0 and 1.0, default 0.5
 */
@JvmOverloads
internal fun highlightColor(color: Int, @FloatRange(from = 0.0, to = 1.0) factor: Float = 0.5f): Int {

    val hslFloatArray = FloatArray(3)
    ColorUtils.colorToHSL(color, hslFloatArray)
    val l = hslFloatArray[2]

    hslFloatArray[2] = when {
        // Lightness above 0.5 is scaled down by factor, e.g. 0.8 with the default 0.5 becomes 0.4.
        l > 0.5f -> l * factor
        // Lightness 0.25..0.5 gains 0.35 (0.4 becomes 0.75); darker colors gain 0.65 instead.
        l > 0.25f -> l + 0.35f
        else -> l + 0.65f
    }

    return ColorUtils.HSLToColor(hslFloatArray)
}
