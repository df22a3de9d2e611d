/*
 * Resolves a color int for a PaletteValues entry. It first asks the palette through ColorManager's
 * shared helper, then falls back to a ColorSet color or a brand color from the context, and
 * finally to DEFAULT_COLOR_VALUE. String lookups use only the palette.
 */
package com.gardafen.members.sdk.utils.colormanager

import android.content.Context
import androidx.annotation.ColorInt
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.extensions.colorOrNull

open class DefaultColorManager (
    protected val colorSet: ColorSet,
    protected val context: Context
): ColorManager
{
    protected val palette: TDPalette by lazy { colorSet.palette }

    @ColorInt
    override fun getColorByName(colorName: PaletteValues): Int {
        // This is null when the palette is empty, which sends every component to the fallback
        // chain below.
        val paletteColor = ColorManager.paletteColor(context, colorName, palette)

        return if (paletteColor != null) {
            paletteColor
        } else {
            // This when is an expression with no else, so it must list every PaletteValues
            // constant. Adding a constant requires a branch here before the code compiles.
            val fallbackColor = when (colorName) {
                // Text-like components prefer the field text color. Example: with fieldTextColor
                // null and fieldColor set, TEXT resolves to fieldColor.
                PaletteValues.TIMESTAMP,
                PaletteValues.TEXT,
                PaletteValues.ACTION_TEXT,
                PaletteValues.ACTION_DISABLE_TEXT,
                PaletteValues.TEXT_INPUT,
                PaletteValues.AVATAR_TEXT -> colorSet.fieldTextColor?.colorOrNull() ?: colorSet.fieldColor

                // Brand colors from ColorUtils are tried before fieldColor, so fieldColor is used
                // only when colorOrNull rejects the brand color.
                PaletteValues.PRIMARY -> ColorUtils.brandPrimaryColor(context).colorOrNull() ?: colorSet.fieldColor
                PaletteValues.SECONDARY -> ColorUtils.lightGreenColor(context).colorOrNull() ?: colorSet.fieldColor
                PaletteValues.TERTIARY -> ColorUtils.lightBlueColor(context).colorOrNull() ?: colorSet.fieldColor

                PaletteValues.BORDER,
                PaletteValues.SELECTED_BORDER -> colorSet.layoutBorderColor?.colorOrNull() ?: colorSet.fieldColor

                PaletteValues.BACKGROUND,
                PaletteValues.SELECTED_BACKGROUND,
                PaletteValues.AVATAR_BACKGROUND -> colorSet.layoutBackgroundColor?.colorOrNull() ?: colorSet.fieldColor
                PaletteValues.SEPARATOR,
                PaletteValues.ACTIVE,
                PaletteValues.DISABLED,
                PaletteValues.DEFAULT,
                PaletteValues.OUTLINE,
                PaletteValues.TEXT_INPUT_OUTLINE,
                PaletteValues.FAST_SCROLL,
                PaletteValues.ARROW,
                PaletteValues.NEW_MESSAGE -> colorSet.fieldColor

            }
            // When no branch yields a color, for example BORDER with both layoutBorderColor and
            // fieldColor null, the default brand color is returned, so the method never returns
            // null.
            fallbackColor?.colorOrNull() ?: ColorManager.DEFAULT_COLOR_VALUE
        }

    }

    override fun getColorStringByName(colorName: PaletteValues): String {
        // There is no fallback chain here, so an empty palette gives "".
        return ColorManager.paletteColorString(colorName, palette) ?: ""
    }
}
