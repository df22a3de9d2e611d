package com.gardafen.members.sdk.data.palette

import android.content.Context
import androidx.annotation.ColorInt
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.palette.PaletteManager

data class TDPalette constructor(
    val paletteId: String = DEFAULT_PALETTE_ID,
    val properties: Map<String, String>
) {
    /**
     * Convenience method for returning the color with the given [value].
     *
     * If no value is found in the configuration, then the default error color will be used instead.
     *
     * @param value The name of the color.
     * @return The color int.
     */
    @ColorInt
    fun color(context: Context, value: PaletteValues): Int {
        val colorString = colorString(value)
        return ColorUtils.colorForColorString(context, colorString)
    }

    /**
     * @return The color as a string
     */
    fun colorString(paletteValues: PaletteValues): String = colorString(paletteValues.string)

    private fun colorString(name: String): String {
        // We check to see if we have an actual value, nulls and empty strings are treated the same
        val value = properties.get(name)?.let { parse(it) }?.takeIf { !it.isBlank() }
        if (value == null) {
            // Bail on the value and return the default error color
            Logger.TDLogI(this, "No property found with key=[${name}] in palette [$paletteId]. Available keys=${properties.keys}")
        }
        return value ?: DEFAULT_ERROR_COLOR
    }

    private fun parse(value: String): String {
        // This might be a reference to another palette
        if (!value.contains(PALETTE_REFERENCE_SEPARATOR)) {
            return value
        }

        // We're going to try and get a palette
        val components = value.split(PALETTE_REFERENCE_SEPARATOR)
        // A reference like "otherPalette.primary" resolves through PaletteManager; only the first
        // two dot-separated parts are used, and the target palette may itself hold further
        // references.
        val paletteId = components[0]
        val key = components[1]
        val palette = PaletteManager.getPalette(paletteId)
        return palette.colorString(key)
    }

    companion object {
        private const val DEFAULT_PALETTE_ID = "defaultPalette"
        /**
         * Returned as the fallback whenever a key is missing or blank, so an unknown color shows
         * up visibly instead of failing.
         */
        const val DEFAULT_ERROR_COLOR = "0x77F300"
        private const val PALETTE_REFERENCE_SEPARATOR = "."

        /**
         * Has no properties, so every lookup on it yields the error color.
         */
        @JvmField
        val DEFAULT = TDPalette(properties = emptyMap())
    }
}
