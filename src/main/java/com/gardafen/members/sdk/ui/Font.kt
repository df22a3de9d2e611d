/*
 * Looks fonts up by their exact, case-sensitive name, without trimming, so "Effra-Bold" or "
 * effra-bold" gives null. toTypeface returns whatever ApiInstance currently holds for that style.
 */
package com.gardafen.members.sdk.ui

import android.graphics.Typeface
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.Field

/**
 * Font styles a layout can name; each maps to one of the typefaces ApiInstance loads.
 */
enum class Font(val value: String) {
    EFFRA_REGULAR("effra-regular"),
    EFFRA_MEDIUM("effra-medium"),
    EFFRA_BOLD("effra-bold");

    /**
     * The when covers all three constants, so a new constant needs a new branch here.
     */
    fun toTypeface(): Typeface? = when (this) {
        EFFRA_REGULAR -> ApiInstance.EFFRA_REGULAR
        EFFRA_MEDIUM -> ApiInstance.EFFRA_MEDIUM
        EFFRA_BOLD -> ApiInstance.EFFRA_BOLD
    }

    companion object {
        /**
         * Returns null for any string not listed.
         */
        @JvmStatic fun fromValue(value: String) = values().find { it.value == value }

        /**
         * True when the field's layout names its own font, so the view takes its styling from the
         * layout.
         */
        @JvmStatic fun isExternalFontStyle(field: Field): Boolean = field.layout?.font != null
    }
}
