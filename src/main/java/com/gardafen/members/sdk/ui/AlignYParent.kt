package com.gardafen.members.sdk.ui

/**
 * Y-axis alignment values in relation to the parent.
 */
enum class AlignYParent(val value: String) {
    /**
     * fromValue matches these strings exactly and case-sensitively; renaming one changes which
     * input it accepts.
     */
    TOP("top"),
    CENTER("center"),
    BOTTOM("bottom");

    companion object {
        /**
         * @return the alignment corresponding to the provided string value, or null if it doesn't exist
         */
        @JvmStatic fun fromValue(value: String) = values().find { it.value == value }
    }
}
