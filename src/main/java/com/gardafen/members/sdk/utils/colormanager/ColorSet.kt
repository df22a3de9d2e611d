/*
 * Holds a field's optional fallback colors together with its palette, and builds them from a
 * Field's color strings. DefaultColorManager reads these values when the palette has no color for
 * a component.
 */
package com.gardafen.members.sdk.utils.colormanager

import android.content.Context
import androidx.annotation.ColorInt
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.extensions.colorOrNull
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.palette.PaletteManager
import com.gardafen.members.sdk.utils.palette.PaletteUtil

data class ColorSet(
    @ColorInt val fieldColor: Int? = null,
    @ColorInt val fieldTextColor: Int? = null,
    @ColorInt val layoutBackgroundColor: Int? = null,
    @ColorInt val layoutBorderColor: Int? = null,
    val palette: TDPalette)

{
    companion object {

        /**
         * JvmOverloads gives Java callers overloads that leave out field and palette. The default
         * palette is looked up from the field's palette id at call time.
         */
        @JvmOverloads
        fun create(context: Context,
                   field: Field? = null,
                   palette: TDPalette = PaletteManager.getPalette(field?.let { PaletteUtil.getPaletteId(it) } ?: "")
        ): ColorSet {
            // A null field yields a ColorSet with all four colors null, so only the palette and
            // the fixed defaults can supply colors.
            return if (field != null) {
                ColorSet(
                    fieldColor = StringUtils.colorOrNull(field.color, context),
                    fieldTextColor = StringUtils.colorOrNull(field.textColor, context),
                    layoutBackgroundColor = field.layout?.backgroundColor?.let { StringUtils.colorOrNull(it, context)},
                    layoutBorderColor = field.layout?.borderColor?.let { it.colorOrNull() },
                    palette = palette)
            } else {
                ColorSet(palette = palette)
            }
        }
    }
}
