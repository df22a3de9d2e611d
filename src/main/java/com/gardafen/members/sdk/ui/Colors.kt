/*
 * Defines a fixed palette of packed ARGB color ints as compile-time constants, so any code
 * expecting an Int color can use them directly.
 */
package com.gardafen.members.sdk.ui

import androidx.annotation.ColorInt

object Colors {
    /**
     * Hex literals with the top alpha byte set exceed Int.MAX_VALUE and are typed Long; toInt()
     * keeps the low 32 bits, giving the negative Int Android uses, e.g. 0xFF5B2F91 is 4284166033
     * and becomes -10801263.
     */
    @ColorInt const val PRIMARY = 0xFF5B2F91.toInt()
    /**
     * Each hue group pairs its base with a darker shade and a lighter tint.
     */
    @ColorInt const val PRIMARY_SHADE = 0xFF3E267F.toInt()
    @ColorInt const val PRIMARY_TINT = 0xFFF0E6F4.toInt()

    @ColorInt const val SECONDARY = 0xFF0060FC.toInt()
    @ColorInt const val SECONDARY_SHADE = 0xFF253ADD.toInt()
    @ColorInt const val SECONDARY_TINT = 0xFFE2F3FF.toInt()

    @ColorInt const val HIGHLIGHT = 0xFF0078BC.toInt()
    @ColorInt const val HIGHLIGHT_SHADE = 0xFF00498A.toInt()
    @ColorInt const val HIGHLIGHT_TINT = 0xFFA7DFF2.toInt()

    @ColorInt const val WARNING = 0xFFFFDE48.toInt()
    @ColorInt const val WARNING_SHADE = 0xFFAA7605.toInt()
    @ColorInt const val WARNING_TINT = 0xFFFFF3C0.toInt()

    @ColorInt const val SUCCESS = 0xFF46944B.toInt()
    @ColorInt const val SUCCESS_SHADE = 0xFF2C632F.toInt()
    @ColorInt const val SUCCESS_TINT = 0xFF8ACC8F.toInt()

    @ColorInt const val CRITICAL = 0xFFFF4D2D.toInt()
    @ColorInt const val CRITICAL_SHADE = 0xFFC9311A.toInt()
    @ColorInt const val CRITICAL_TINT = 0xFFFF8A6E.toInt()

    /**
     * Greys run from darkest at 900 to lightest at 050.
     */
    @ColorInt const val BASE_900 = 0xFF181919.toInt()
    @ColorInt const val BASE_800 = 0xFF373939.toInt()
    @ColorInt const val BASE_700 = 0xFF565757.toInt()
    @ColorInt const val BASE_600 = 0xFF696B6B.toInt()
    @ColorInt const val BASE_500 = 0xFF919393.toInt()
    @ColorInt const val BASE_400 = 0xFFB1B3B3.toInt()
    @ColorInt const val BASE_300 = 0xFFD5D7D7.toInt()
    @ColorInt const val BASE_200 = 0xFFE5E8E8.toInt()
    @ColorInt const val BASE_100 = 0xFFEFF1F1.toInt()
    @ColorInt const val BASE_050 = 0xFFF7F9F9.toInt()

    @ColorInt const val TEXT_COLOR = 0xFF000000.toInt()
}
