/*
 * Converts dp and sp to pixels with the system Resources' display metrics, so results follow the
 * device's density and font scale but not any Context-specific configuration. The Int forms round
 * to the nearest pixel and the Float forms do not, and the extension functions just forward to the
 * object.
 */
package com.gardafen.ui

import android.content.res.Resources
import android.util.TypedValue
import kotlin.math.roundToInt

/**
 * Unit conversions against the system display metrics, for code that has no Context at hand.
 */
object NumberUtils {

    // Rounds to the nearest pixel, e.g. density 2.625 times 10dp gives 26.
    @JvmStatic
    fun dpToPx(dps: Int): Int = (dps * Resources.getSystem().displayMetrics.density).roundToInt()

    @JvmStatic
    fun dpToPx(dps: Float): Float = dps * Resources.getSystem().displayMetrics.density

    @JvmStatic
    fun dpFloatToPxInt(dps: Float): Int = dpToPx(dps).roundToInt()

    @JvmStatic
    fun spToPx(sps: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sps, Resources.getSystem().displayMetrics)
}

fun Int.dpToPx(): Int = NumberUtils.dpToPx(this)

fun Float.dpToPx(): Float = NumberUtils.dpToPx(this)

fun Float.dpFloatToPxInt(): Int = NumberUtils.dpFloatToPxInt(this)
