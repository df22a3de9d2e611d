/*
 * Alignment names match exactly and case-sensitively, so "Left" or "centre" gives null.
 */
package com.gardafen.members.sdk.ui

/**
 * Text alignment values.
 */
enum class TextAlign(val value: String) {
    LEFT("left"),
    CENTER("center"),
    RIGHT("right");

    companion object {
        /**
         * Returns null for any string not listed.
         */
        @JvmStatic fun fromValue(value: String) = values().find { it.value == value }
    }
}
