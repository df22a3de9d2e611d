package com.gardafen.members.sdk.ui

/**
 * X-axis alignment values in relation to the parent.
 */
enum class AlignXParent(val value: String) {
    /**
     * fromValue matches these strings exactly and case-sensitively; renaming one changes which
     * input it accepts.
     */
    LEFT("left"),
    CENTER("center"),
    RIGHT("right");

    companion object {
        /**
         * @return the alignment corresponding to the provided string value, or null if it doesn't exist
         */
        @JvmStatic fun fromValue(value: String) = values().find { it.value == value }
    }
}
