package com.gardafen.members.sdk.data

/**
 * The direction of navigation.
 */
enum class NavigationDirection {
    /**
     * Forward navigation.
     */
    FORWARD,

    /**
     * Backward navigation.
     */
    BACKWARD,
}
