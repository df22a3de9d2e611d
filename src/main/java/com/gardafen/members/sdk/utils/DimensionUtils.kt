package com.gardafen.members.sdk.utils

import android.content.Context
import androidx.annotation.DimenRes
import kotlin.math.roundToInt

/**
 * Util class to handle dimensions
 */
object DimensionUtils {
    /**
     * Converts dp unit to pixel
     */
    @JvmStatic
    fun dpToPx(ctx: Context, dp: Float): Int {
        // The result is rounded to the nearest pixel, so 1.5dp at density 1.5 gives 2px, not 2.25.
        return (dp * ctx.resources.displayMetrics.density).roundToInt()
    }

    /**
     * Converts a resource with dp unit to pixel
     */
    @JvmStatic
    fun dpResToPx(ctx: Context, @DimenRes dpRes: Int): Int = ctx.resources.getDimensionPixelOffset(dpRes)
}

fun Context.dpToPx(dp: Int): Int = DimensionUtils.dpToPx(this, dp.toFloat())

fun Context.dpToPx(dp: Float): Int = DimensionUtils.dpToPx(this, dp)

fun Context.dpResToPx(@DimenRes dpRes: Int): Int = DimensionUtils.dpResToPx(this, dpRes)
