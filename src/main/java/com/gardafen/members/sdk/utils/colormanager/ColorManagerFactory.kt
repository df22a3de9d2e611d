/*
 * Declares two ways to build a ColorManager: one from a Field, whose palette defaults to the one
 * PaletteUtil resolves for that field when the call is made, and one from separate optional colors
 * plus a palette.
 */
package com.gardafen.members.sdk.utils.colormanager

import android.content.Context
import androidx.annotation.ColorInt
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.palette.PaletteUtil

interface ColorManagerFactory {
    fun createColorManager(context: Context,
                           field: Field,
                           palette: TDPalette = PaletteUtil.getPalette(field)
    ): ColorManager

    /**
     * The palette has no default and comes after the defaulted colors, so Kotlin callers that skip
     * any color must pass palette by name.
     */
    fun createColorManager(context: Context,
                           @ColorInt fieldColor: Int? = null,
                           @ColorInt fieldTextColor: Int? = null,
                           @ColorInt layoutBackgroundColor: Int? = null,
                           @ColorInt layoutBorderColor: Int? = null,
                           palette: TDPalette): ColorManager

}
