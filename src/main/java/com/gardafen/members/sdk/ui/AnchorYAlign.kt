package com.gardafen.members.sdk.ui

/**
 * Values for top and bottom alignment of the object in relation to the anchor object.
 */
enum class AnchorYAlign(val value: String) {
    /**
     * fromValue matches these lowercase strings exactly; an unknown or differently cased string
     * yields null rather than a default.
     */
    ABOVE("above"),
    TOP("top"),
    CENTER("center"),
    BASELINE("baseline"),
    BOTTOM("bottom"),
    BELOW("below");

    companion object {
        /**
         * @return the alignment corresponding to the provided string value, or null if it doesn't exist
         */
        @JvmStatic fun fromValue(value: String) = values().find { it.value == value }
    }
}
