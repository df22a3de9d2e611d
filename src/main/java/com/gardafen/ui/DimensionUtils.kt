/*
 * Static helpers converting density-independent sizes into whole pixel counts for the current
 * display.
 */
package com.gardafen.ui

import android.content.Context
import android.util.DisplayMetrics
import androidx.annotation.DimenRes
import kotlin.math.roundToInt

object DimensionUtils {

    @JvmStatic
    fun dpResToPx(context: Context, @DimenRes id: Int): Int {
        // getDimensionPixelOffset truncates the converted value toward zero.
        return context.resources.getDimensionPixelOffset(id)
    }

    @JvmStatic
    fun dpToPx(context: Context, dps: Float): Int {
        val displayMetrics: DisplayMetrics = context.resources.displayMetrics
        // Rounds to nearest: with density 2.625, 10 dp gives 26.25 and then 26 px.
        return (displayMetrics.density * dps).roundToInt()
    }

}
