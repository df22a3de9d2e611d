/*
 * Turns a TextTypography into a TDFont. The extension function forwards to the static method, so
 * Kotlin and Java callers get the same result.
 */
package com.gardafen.members.sdk.ui

import android.util.TypedValue
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.TDFont

object StylingUtils {

    /**
     * The typography's font at its size in pixels (the size is in sp).
     */
    @JvmStatic
    fun toTDFont(typography: TextTypography): TDFont {
        // Scales by density and the user's font scale: 16 sp at density 2 and font scale 1 gives
        // 32 px.
        val size = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, typography.textSize, ApiInstance.getContext().resources.displayMetrics
        )
        return TDFont(typography.font.toTypeface(), size)
    }
}

fun TextTypography.toTDFont(): TDFont = StylingUtils.toTDFont(this)
