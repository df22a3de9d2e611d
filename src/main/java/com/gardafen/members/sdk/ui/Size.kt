/*
 * Parses and prints layout sizes. fromValue trims the text, checks the two keywords, then a
 * trailing percent sign, then a bare number. PARENT and CONTENT always carry 0.
 */
package com.gardafen.members.sdk.ui

/**
 * A layout width or height: "parent", "content", a percentage such as "50%", or a number of dp.
 */
data class Size(val type: SizeType, val value: Float) {

    /**
     * The string form that [fromValue] reads back.
     */
    fun stringValue(): String = when (type) {
        SizeType.PARENT -> PARENT
        SizeType.CONTENT -> CONTENT
        // Float text keeps a decimal: 50 prints as "50.0%", which fromValue reads back as 50.
        SizeType.PERCENT -> "$value%"
        SizeType.DP -> value.toString()
    }

    companion object {
        private const val PARENT = "parent"
        private const val CONTENT = "content"

        /**
         * Returns null for an empty or unreadable value.
         */
        @JvmStatic
        fun fromValue(value: String?): Size? {
            val trimmed = value?.trim() ?: return null
            // Keywords match exactly: "Parent" falls through, is not a number, and gives null. ""
            // and "abc%" also give null.
            return when {
                trimmed == PARENT -> Size(SizeType.PARENT, 0f)
                trimmed == CONTENT -> Size(SizeType.CONTENT, 0f)
                trimmed.endsWith("%") -> trimmed.dropLast(1).toFloatOrNull()?.let { Size(SizeType.PERCENT, it) }
                else -> trimmed.toFloatOrNull()?.let { Size(SizeType.DP, it) }
            }
        }
    }
}
