/*
 * Fixed text-style presets grouped by use (body, button, input, heading and data), each a
 * TextTypography built from a font, a text size and a line height. @JvmField exposes every preset
 * as a plain static field, so Java callers read it without a getter. The presets are single shared
 * instances.
 */
package com.gardafen.members.sdk.ui

object Typography {

    object Body {
        @JvmField
        val DEFAULT = TextTypography(font = Font.EFFRA_REGULAR, textSize = 18f, lineHeight = 24)

        @JvmField
        val SMALL = TextTypography(font = Font.EFFRA_REGULAR, textSize = 15f, lineHeight = 20)

        @JvmField
        val SMALL_LINK = TextTypography(font = Font.EFFRA_MEDIUM, textSize = 15f, lineHeight = 20)

        @JvmField
        val STRONG = TextTypography(font = Font.EFFRA_BOLD, textSize = 18f, lineHeight = 24)

        @JvmField
        val TEXT_LINK = TextTypography(font = Font.EFFRA_MEDIUM, textSize = 18f, lineHeight = 24)
    }

    object Button {
        @JvmField
        val BOLD = TextTypography(font = Font.EFFRA_BOLD, textSize = 18f, lineHeight = 20)

        @JvmField
        val MEDIUM = TextTypography(font = Font.EFFRA_MEDIUM, textSize = 18f, lineHeight = 20)

        /**
         * Holds the same values as MEDIUM, so the two compare equal as data class instances.
         */
        @JvmField
        val TERTIARY_HOVER = TextTypography(font = Font.EFFRA_MEDIUM, textSize = 18f, lineHeight = 20)
    }

    object Input {
        @JvmField
        val DEFAULT = TextTypography(font = Font.EFFRA_REGULAR, textSize = 18f, lineHeight = 20)

        @JvmField
        val TEXT_LINK = TextTypography(font = Font.EFFRA_MEDIUM, textSize = 18f, lineHeight = 20)

        /**
         * Holds the same values as TEXT_LINK above and compares equal to it.
         */
        @JvmField
        val STRONG = TextTypography(font = Font.EFFRA_MEDIUM, textSize = 18f, lineHeight = 20)
    }

    /**
     * Heading sizes fall from 36 to 20, and the font steps from bold for the three largest to
     * medium and then regular.
     */
    object Heading {
        @JvmField
        val XL = TextTypography(font = Font.EFFRA_BOLD, textSize = 36f, lineHeight = 40)

        @JvmField
        val LG = TextTypography(font = Font.EFFRA_BOLD, textSize = 32f, lineHeight = 36)

        @JvmField
        val MD = TextTypography(font = Font.EFFRA_BOLD, textSize = 24f, lineHeight = 28)

        @JvmField
        val SM = TextTypography(font = Font.EFFRA_MEDIUM, textSize = 22f, lineHeight = 24)

        @JvmField
        val XS = TextTypography(font = Font.EFFRA_REGULAR, textSize = 20f, lineHeight = 24)
    }

    /**
     * Data presets run from 54 down to 12. All but the smallest use the bold font.
     */
    object Data {
        @JvmField
        val LG = TextTypography(font = Font.EFFRA_BOLD, textSize = 54f, lineHeight = 56)

        @JvmField
        val MD = TextTypography(font = Font.EFFRA_BOLD, textSize = 42f, lineHeight = 44)

        @JvmField
        val SM = TextTypography(font = Font.EFFRA_BOLD, textSize = 24f, lineHeight = 28)

        /**
         * This is the only preset whose line height equals its text size.
         */
        @JvmField
        val XS = TextTypography(font = Font.EFFRA_MEDIUM, textSize = 12f, lineHeight = 12)
    }
}
