package com.gardafen.members.sdk.utils.colormanager

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.palette.PaletteUtil

interface ColorManager {
    /**
     * Returns a color int value for the requested UI component.
     * Mapping is done in the following order:
     * If a color for the requested component type is available in the Palette, that color is returned.
     * If a color of this type is not available in the Palette, a fallback color (a brand color or a color
     * from the color set, falling back to the Field color) is returned, if one is available.
     * If neither of the above is available the default brand color is returned.
     * @param colorName the [PaletteValues] of the UI component for which a color is needed
     * @return an Int representation of the color mapped to this component.
     */
    @ColorInt
    fun getColorByName(colorName: PaletteValues): Int

    /**
     * Returns a color string for the requested UI component.
     * Mapping is done in the following order:
     * If a color for the requested component type is available in the Palette, that color is returned.
     * If a color of this type is not available in the Palette an empty string is returned.
     * @param colorName the [PaletteValues] of the UI component for which a color is needed
     * @return a String representation of the color mapped to this component.
     */
    fun getColorStringByName(colorName: PaletteValues): String

    /**
     * Shared helpers return null instead of a color when the palette is empty, so each caller
     * picks its own fallback.
     */
    companion object {
        @ColorInt val DEFAULT_ERROR_COLOR_VALUE = ColorUtils.colorFromHex("0x77F300", Color.WHITE)
        /**
         * Last resort for getColorByName when neither the palette nor the color set gives a color;
         * Color.WHITE is used only if this hex string fails to parse.
         */
        @ColorInt val DEFAULT_COLOR_VALUE = ColorUtils.colorFromHex("#5B2F91", Color.WHITE)

        @JvmStatic
        @ColorInt
        fun paletteColor(context: Context, colorName: PaletteValues, palette: TDPalette): Int? {
            // An empty palette gives null here; a non-empty palette may still give null if it has
            // no entry for this value.
            return if (PaletteUtil.isNotEmpty(palette))
                palette.color(context, colorName)
            else null
        }

        @JvmStatic
        fun paletteColorString(colorName: PaletteValues, palette: TDPalette): String? {
            // Same null rule as paletteColor; the string form needs no Context.
            return if (PaletteUtil.isNotEmpty(palette))
                palette.colorString(colorName)
            else null
        }
    }
}
