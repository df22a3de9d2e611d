package com.gardafen.members.sdk.ui

/**
 * Values for left and right alignment of the object in relation to the anchor object.
 */
enum class AnchorXAlign(val value: String) {
    /**
     * fromValue matches these lowercase strings exactly; an unknown or differently cased string
     * yields null rather than a default.
     */
    LEFTWARD("leftward"),
    LEFT("left"),
    CENTER("center"),
    RIGHT("right"),
    RIGHTWARD("rightward");

    companion object {
        /**
         * @return the alignment corresponding to the provided string value, or null if it doesn't exist
         */
        @JvmStatic fun fromValue(value: String) = values().find { it.value == value }
    }
}
