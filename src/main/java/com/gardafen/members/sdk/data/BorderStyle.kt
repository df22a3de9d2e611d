package com.gardafen.members.sdk.data

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.Px
import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.ui.NumberUtils
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

@StabilityInferred(parameters = 0)
class BorderStyle(
    /**
     * Border thickness in pixels.
     */
    @param:Px val thickness: Int,
    /**
     * Border color.
     *
     *
     * May contain alpha.
     */
    @param:ColorInt val color: Int
) {
    companion object {
        @JvmStatic
        fun fromLayoutOrNull(layout: Layout): BorderStyle? {
            val borderThickness = layout.borderThickness
            return if (borderThickness == null) {
                null // No border.
            } else {
                // Rounds after converting from dp, so a thickness that rounds to 0 pixels on this
                // screen hides the border.
                val px = NumberUtils.dpToPx(borderThickness).roundToInt()
                if (px <= 0) {
                    null // Hide the border if it's no more than 0 pixels in thickness.
                } else {
                    val borderColor = layout.borderColor
                    // A missing color or a fully transparent one hides the border rather than
                    // drawing an invisible one.
                    if (borderColor == null || Color.alpha(borderColor) == 0) {
                        null // Hide the border if it's invisible (alpha == 0).
                    } else {
                        BorderStyle(px, borderColor)
                    }
                }
            }
        }
    }
}
